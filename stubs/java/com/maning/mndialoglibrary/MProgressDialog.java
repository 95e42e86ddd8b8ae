// Stand-in for the unserved library "MNProgressHUD" (com.maning.mndialoglibrary): a small working
// replacement on android.app.Dialog, written from this app's calls.
package com.maning.mndialoglibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** One shared spinner dialog with a message; a new showProgress replaces the shown one. */
public final class MProgressDialog {
    private static Dialog mDialog;

    private MProgressDialog() {}

    public static void showProgress(Context context, String msg) {
        dismissProgress();
        LinearLayout box = panel(context);
        box.addView(new ProgressBar(context));
        box.addView(label(context, msg));
        mDialog = dialog(context, box);
        mDialog.show();
    }

    public static void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDialog = null;
    }

    /** A dark rounded vertical panel, centred content. */
    static LinearLayout panel(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (20 * density);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth((int) (120 * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(0xCC, 0, 0, 0));
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        return box;
    }

    static TextView label(Context context, String msg) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, (int) (10 * context.getResources().getDisplayMetrics().density), 0, 0);
        setMessage(text, msg);
        return text;
    }

    /** An empty message hides the label. */
    static void setMessage(TextView text, String msg) {
        text.setText(msg);
        text.setVisibility(msg == null || msg.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Not cancelable by default; the callers opt in. */
    static Dialog dialog(Context context, View content) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
