/*
 * Holds a callback only through a weak reference, so the sender alone does not keep it reachable.
 * It delivers a file path to the callback as a Message with a fixed what code.
 */
package bottomsheet;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackSender {

    public WeakReference<Handler.Callback> callbackRef = null;

    public WeakCallbackSender(Handler.Callback callback) {
        this.callbackRef = new WeakReference<Handler.Callback>(callback);
    }

    public static WeakCallbackSender create(Handler.Callback callback) {
        return new WeakCallbackSender(callback);
    }

    public void sendMessage(String filePath) {
        // If the callback has been collected, the path is dropped without notice.
        Handler.Callback callback = null == callbackRef ? null : callbackRef.get();
        if (null != callback) {
            callback.handleMessage(Message.obtain(null, 2077613503, filePath));
        }
    }
}
