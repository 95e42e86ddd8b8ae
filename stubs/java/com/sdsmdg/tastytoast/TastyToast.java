// Stand-in for the unserved library "TastyToast" (com.sdsmdg.tastytoast): a small working
// replacement on android.widget.Toast, written from this app's calls.
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public final class TastyToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;
    public static final int DEFAULT = 5;
    public static final int CONFUSING = 6;

    private TastyToast() {}

    private static int color(int type) {
        switch (type) {
            case SUCCESS: return Color.rgb(0x5C, 0xB8, 0x5C);
            case WARNING: return Color.rgb(0xF0, 0xAD, 0x4E);
            case ERROR: return Color.rgb(0xD9, 0x53, 0x4F);
            case INFO: return Color.rgb(0x5B, 0xC0, 0xDE);
            case CONFUSING: return Color.rgb(0xFE, 0x98, 0x4B);
            default: return Color.rgb(0x44, 0x44, 0x44);
        }
    }

    /** A toast whose view is the message on a rounded background coloured by type. */
    public static Toast makeText(Context context, String msg, int length, int type) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color(type));
        background.setCornerRadius(20 * density);
        TextView text = new TextView(context);
        text.setText(msg);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setBackground(background);
        int pad = (int) (12 * density);
        text.setPadding(pad * 2, pad, pad * 2, pad);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(length);
        toast.setView(text);
        // Returns the toast without showing it and with no icon. TastyToast's makeText, unlike
        // this stub, shows the toast itself and draws an animated icon for the type.
        return toast;
    }
}
