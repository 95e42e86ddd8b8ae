// Stand-in for the unserved library "TSnackbar" (com.androidadvance.topsnackbar): a small working
// replacement (a bar added at the top of the window's content), written from this app's calls.
package com.androidadvance.topsnackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.R;

public final class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final Button action;
    private final int duration;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        float density = parent.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        view = new LinearLayout(parent.getContext());
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
        view.setClickable(true);
        TextView textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        view.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        action = new Button(parent.getContext(), null, android.R.attr.borderlessButtonStyle);
        action.setId(R.id.snackbar_action);
        action.setVisibility(View.GONE);
        view.addView(action);
    }

    /** The bar goes into the content frame of the window that holds the given view. */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        View root = view.getRootView();
        View content = root.findViewById(android.R.id.content);
        return new TSnackbar(content instanceof FrameLayout ? (ViewGroup) content : (ViewGroup) root, text, duration);
    }

    public View getView() {
        return view;
    }

    public TSnackbar setAction(CharSequence text, View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public TSnackbar setActionTextColor(int color) {
        action.setTextColor(color);
        return this;
    }

    /**
     * Adds the bar at once, with no slide-in animation, and two bars shown together both stay on
     * screen. TSnackbar, unlike this stub, animates the bar in and out and shows one bar at a time
     * through its manager.
     */
    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (duration != LENGTH_INDEFINITE) {
            view.postDelayed(this::dismiss, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
        }
    }

    private void dismiss() {
        parent.removeView(view);
    }
}
