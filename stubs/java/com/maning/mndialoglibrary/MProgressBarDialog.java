// Stand-in for the unserved library "MNProgressHUD" (com.maning.mndialoglibrary): a small working
// replacement on android.app.Dialog and ProgressBar, written from this app's calls.
package com.maning.mndialoglibrary;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A progress dialog (0-100, with a secondary progress) and a message, updated in place. */
public class MProgressBarDialog {
    /** Style 1 is a horizontal bar; any other style is a spinner that only updates the message. */
    private static final int STYLE_HORIZONTAL = 1;

    private final Dialog mDialog;
    private final ProgressBar bar;
    private final TextView text;

    private MProgressBarDialog(Context context, int style) {
        LinearLayout box = MProgressDialog.panel(context);
        bar = new ProgressBar(context, null, style == STYLE_HORIZONTAL
                ? android.R.attr.progressBarStyleHorizontal : android.R.attr.progressBarStyle);
        bar.setMax(100);
        float density = context.getResources().getDisplayMetrics().density;
        box.addView(bar, new LinearLayout.LayoutParams((int) (200 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
        text = MProgressDialog.label(context, null);
        box.addView(text);
        mDialog = MProgressDialog.dialog(context, box);
    }

    public void showProgress(int progress, String msg) {
        showProgress(progress, 0, msg);
    }

    public void showProgress(int progress, int secondProgress, String msg) {
        bar.setProgress(progress);
        bar.setSecondaryProgress(secondProgress);
        MProgressDialog.setMessage(text, msg);
        if (!mDialog.isShowing()) mDialog.show();
    }

    public void dismiss() {
        if (mDialog.isShowing()) mDialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private int style = STYLE_HORIZONTAL;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public MProgressBarDialog build() {
            return new MProgressBarDialog(context, style);
        }
    }
}
