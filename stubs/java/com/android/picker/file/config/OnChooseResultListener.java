// Stand-in for the unserved library "AndroidFilePicker" (com.android.picker.file.config): a small working
// replacement on the system document picker, written from this app's calls.
package com.android.picker.file.config;

import java.util.List;

public interface OnChooseResultListener {
    void onCancel();

    /** Local paths of the chosen files. */
    void onResult(List<String> files);
}
