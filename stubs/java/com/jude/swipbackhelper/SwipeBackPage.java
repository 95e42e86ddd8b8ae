// Stand-in for the unserved library "SwipeBackHelper" (com.jude.swipbackhelper): a small working replacement,
// written from this app's calls, that reuses the drag layout of the Fragmentation stand-in.
package com.jude.swipbackhelper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import me.yokeyword.fragmentation.SwipeBackLayout;

/** Moves the activity's decor content into a SwipeBackLayout; swiping it out finishes the activity. */
public class SwipeBackPage {
    final Activity activity;
    private final SwipeBackLayout layout;
    private boolean relateEnable, translucent;
    private int relateOffset;

    SwipeBackPage(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        layout = new SwipeBackLayout(activity);
        layout.addView(content);
        decor.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setContentBackground();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        layout.setCallback(new SwipeBackLayout.Callback() {
            @Override
            public void onSwipe(float fraction) {
                boolean moved = fraction > 0;
                // The activity underneath is drawn only while this window is translucent (public API from 30).
                if (moved != translucent && Build.VERSION.SDK_INT >= 30) activity.setTranslucent(moved);
                translucent = moved;
                int i = SwipeBackHelper.pages.indexOf(SwipeBackPage.this);
                if (relateEnable && i > 0)
                    SwipeBackHelper.pages.get(i - 1).layout.getChildAt(0)
                            .setTranslationX(fraction > 0 && fraction < 1 ? -(1 - fraction) * relateOffset : 0);
            }

            @Override
            public void onSwipedOut() {
                onSwipe(1);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    public SwipeBackPage setSwipeBackEnable(boolean enable) {
        layout.setEnableGesture(enable);
        return this;
    }

    public SwipeBackPage setSwipeRelateEnable(boolean enable) {
        relateEnable = enable;
        return this;
    }

    public SwipeBackPage setSwipeEdgePercent(float percent) {
        layout.setEdgePercent(percent);
        return this;
    }

    public SwipeBackPage setSwipeRelateOffset(int offset) {
        relateOffset = offset;
        return this;
    }
}
