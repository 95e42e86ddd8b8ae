// Stand-in for the unserved library "SpiderMan" (com.simple.spiderman): a small working
// replacement, written from this app's calls.
package com.simple.spiderman;

import android.util.Log;

/** A captured crash, as handed to the listener. */
public class CrashModel {
    public final String fullException;

    CrashModel(Throwable ex) {
        fullException = Log.getStackTraceString(ex);
    }
}
