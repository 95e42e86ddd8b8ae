/*
 * Renders an array of file actions as centered single-line text rows in the sheet's list and turns
 * a tap into a Message for the caller's callback. Each row holder comes from the sheet's inflater
 * and is bound to the item at its adapter position. Clicking a row dismisses the sheet's dialog if
 * it is showing, then sends a message whose what is the item's type and whose obj is the item
 * itself.
 */
package bottomsheet;

import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.miniapp.R;
import com.valnerix.miniapp.chrome.FileActionItem;

public class ActionItemAdapter extends RecyclerView.Adapter {

    public final ActionSheetController sheet;
    public final FileActionItem[] items;
    public final Handler.Callback callback;

    public ActionItemAdapter(ActionSheetController sheet, FileActionItem[] items, Handler.Callback callback) {
        this.sheet = sheet;
        this.items = items;
        this.callback = callback;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActionSheetController.ItemViewHolder(this.sheet.inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ActionSheetController.ItemViewHolder) holder);
    }

    public void bindItem(final ActionSheetController.ItemViewHolder holder) {
        // Indexes by the holder's adapter position rather than a passed position, so items must
        // hold one entry per row reported by getItemCount.
        final FileActionItem item = items[holder.getAdapterPosition()];

        final TypedValue value = new TypedValue();
        // Resolving selectableItemBackground with resolveRefs true yields a drawable resource id,
        // giving each row the theme's touch feedback.
        sheet.activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        holder.label.setBackgroundResource(value.resourceId);
        holder.label.setText(item.getTitle());
        holder.label.setTextColor(ContextCompat.getColor(sheet.activity, R.color.colorGray33));
        holder.label.setGravity(Gravity.CENTER);
        holder.label.setOnClickListener(view -> ActionItemAdapter.this.onItemClicked(item, callback, view));
    }

    private void onItemClicked(final FileActionItem item, final Handler.Callback callback, final View view) {
        // The sheet is closed before the callback runs, so the handler never sees the dialog still
        // on screen.
        if (this.sheet.dialog != null && this.sheet.dialog.isShowing()) {
            this.sheet.dialog.dismiss();
        }

        Message message = Message.obtain();
        message.what = item.getType();
        message.obj = item;
        // The callback is invoked directly and synchronously on the click, not posted through a
        // Handler queue.
        callback.handleMessage(message);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }
}
