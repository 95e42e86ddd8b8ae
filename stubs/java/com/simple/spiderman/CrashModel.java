// Stand-in for the unserved library "SpiderMan" (com.simple.spiderman): a small working
// replacement, written from this app's calls.
package com.simple.spiderman;

import android.util.Log;

/** What a captured crash was: the throwable, its first stack frame and the time it happened. */
public class CrashModel {
    public final Throwable ex;
    public final String exceptionType;
    public final String exceptionMsg;
    public final String className;
    public final String methodName;
    public final int lineNumber;
    public final String fullException;
    public final long time;

    public CrashModel(Throwable ex) {
        this.ex = ex;
        exceptionType = ex.getClass().getName();
        exceptionMsg = ex.getMessage();
        StackTraceElement[] trace = ex.getStackTrace();
        StackTraceElement top = trace.length > 0 ? trace[0] : null;
        className = top != null ? top.getClassName() : null;
        methodName = top != null ? top.getMethodName() : null;
        lineNumber = top != null ? top.getLineNumber() : -1;
        fullException = Log.getStackTraceString(ex);
        time = System.currentTimeMillis();
    }
}
