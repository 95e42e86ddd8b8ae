// Stand-in for the unserved library "UpdateAppUtils" (com.vector.update_app): a small working replacement
// (update check through the caller's HttpManager, apk download and install), written from this app's calls.
package com.vector.update_app;

import android.net.Uri;

import java.util.Map;

/** The network side an app plugs into UpdateAppManager. */
public interface HttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callback);

    void asyncPost(String url, Map<String, String> params, Callback callback);

    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        void onBefore();

        /** progress is a fraction from 0 to 1 of total bytes. */
        void onProgress(float progress, long total);

        /**
         * Gets a Uri in this stub, where UpdateAppUtils's own FileCallback hands over a File.
         */
        void onResponse(Uri file);

        void onError(String error);
    }
}
