// Stand-in for the unserved library "XXPermissions" (com.hjq.permissions): a small working
// replacement, written from this app's calls.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Some or all of the requested permissions are granted; all tells which. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions were refused; never is true when one of them can no longer be asked for. */
    default void onDenied(List<String> permissions, boolean never) {}
}
