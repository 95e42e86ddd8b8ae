// Stand-in for the unserved library "SpiderMan" (com.simple.spiderman): a small working
// replacement on Thread.UncaughtExceptionHandler, written from this app's calls.
package com.simple.spiderman;

import android.app.Application;
import android.util.Log;

/** When enabled, reports uncaught exceptions, then hands them on to the previous handler. */
public class SpiderMan implements Thread.UncaughtExceptionHandler {
    public interface OnCrashListener {
        void onCrash(Thread t, Throwable ex, CrashModel model);
    }

    private static final SpiderMan INSTANCE = new SpiderMan();

    private Thread.UncaughtExceptionHandler previous;
    private boolean enable = true;
    private boolean showCrashMessage = true;
    private OnCrashListener listener;

    public static SpiderMan getInstance() {
        return INSTANCE;
    }

    public SpiderMan init(Application app) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        return this;
    }

    public SpiderMan setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public SpiderMan showCrashMessage(boolean show) {
        this.showCrashMessage = show;
        return this;
    }

    public SpiderMan setOnCrashListener(OnCrashListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        if (enable) {
            CrashModel model = new CrashModel(ex);
            // With showCrashMessage on, this stub only writes the trace to the log, while
            // SpiderMan itself opens a screen showing the crash details.
            if (showCrashMessage) Log.e("SpiderMan", "crash in " + t.getName() + "\n" + model.fullException);
            if (listener != null) listener.onCrash(t, ex, model);
        }
        if (previous != null) previous.uncaughtException(t, ex);
    }
}
