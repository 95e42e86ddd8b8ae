/*
 * Shows a bottom-sheet dialog listing file actions for an activity and reports the choice or a
 * cancellation through a Handler.Callback. The dialog and its RecyclerView are built on the first
 * show and reused afterwards. Each show installs a new ActionItemAdapter with the given items and
 * callback; that adapter reads this controller's activity, inflater and dialog. A tap is reported
 * by the adapter, while cancelling sends a message with what -1.
 */
package bottomsheet;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.valnerix.miniapp.chrome.FileActionItem;

public class ActionSheetController {

    public Activity activity = null;
    public final LayoutInflater inflater;
    public BottomSheetDialog dialog;

    public ActionSheetController(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public void show(final FileActionItem[] items, final Handler.Callback callback) {
        // Nothing is shown and no callback message is sent when the activity is missing, finishing
        // or destroyed.
        if (null == activity || activity.isFinishing()) {
            return;
        }

        if (activity.isDestroyed()) {
            return;
        }

        if (dialog == null) {
            dialog = new BottomSheetDialog(activity);
            RecyclerView recyclerView = new RecyclerView(activity);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            // The fixed id 4097 lets later calls find the same list inside the reused dialog.
            recyclerView.setId(4097);
            dialog.setContentView(recyclerView);
        }

        // If the lookup returns null, the previous adapter stays in place, so the old items would
        // be shown.
        RecyclerView recyclerView = dialog.getDelegate().findViewById(4097);
        if (recyclerView != null) {
            ActionItemAdapter adapter = new ActionItemAdapter(this, items, callback);
            recyclerView.setAdapter(adapter);
        }

        // The listener is replaced on every show, so a cancel reports to the latest callback as a
        // message with what -1 and no obj.
        dialog.setOnCancelListener(dialogInterface -> {
            if (callback != null) {
                Message m = Message.obtain(null, -1);
                callback.handleMessage(m);
            }
        });

        dialog.show();
    }

    /**
     * Holds one simple_list_item_1 row, whose text1 view is kept as the label.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView label;

        public ItemViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(android.R.id.text1);
        }
    }
}
