// Stand-in for the unserved library "Fragmentation" (me.yokeyword.fragmentation): a small working replacement
// on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** Wraps one content view; a rightward drag that starts at the left edge slides it out and reports back. */
public class SwipeBackLayout extends FrameLayout {
    /** Width of the touch edge: MIN is 20dp. */
    public enum EdgeLevel { MIN }

    public interface Callback {
        /** fraction = content offset / width, 0..1. */
        void onSwipe(float fraction);
        void onSwipedOut();
    }

    private final int touchSlop;
    private boolean enabled = true, dragging;
    private int edgePx;
    private float edgePercent, downX, downY;
    private VelocityTracker tracker;
    private Callback callback;

    public SwipeBackLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setEdgeLevel(EdgeLevel.MIN);
    }

    public void setEnableGesture(boolean enable) { enabled = enable; }

    /**
     * Only MIN exists here and the level argument is never read, so the edge is always 20dp;
     * Fragmentation's own SwipeBackLayout also offers the MAX and MED levels.
     */
    public void setEdgeLevel(EdgeLevel level) {
        setEdgeLevel((int) (20 * getResources().getDisplayMetrics().density));
    }

    public void setEdgeLevel(int widthPx) {
        edgePercent = 0f;
        edgePx = widthPx;
    }

    public void setEdgePercent(float percent) { edgePercent = percent; }

    public void setCallback(Callback callback) { this.callback = callback; }

    /** Gives the content the window background, so the page under it doesn't show through while dragging. */
    public void setContentBackground() {
        View content = getChildAt(0);
        if (content == null || content.getBackground() != null) return;
        TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        content.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
    }

    /** Puts the content back in place (e.g. when its page gets hidden mid-drag). */
    public void reset() {
        View content = getChildAt(0);
        dragging = false;
        if (content == null) return;
        content.animate().cancel();
        content.setTranslationX(0);
        report(content);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN && enabled && downX <= edgeSize();
    }

    private float edgeSize() { return edgePercent > 0 ? edgePercent * getWidth() : edgePx; }

    private boolean track(MotionEvent ev) {
        View content = getChildAt(0);
        if (!enabled || content == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && downX <= edgeSize() && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    tracker = VelocityTracker.obtain();
                }
                if (dragging) {
                    tracker.addMovement(ev);
                    content.setTranslationX(Math.max(0, dx));
                    report(content);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                tracker.computeCurrentVelocity(1000);
                boolean out = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (content.getTranslationX() > getWidth() / 3f || tracker.getXVelocity() > 1000);
                tracker.recycle();
                tracker = null;
                content.animate().translationX(out ? getWidth() : 0).setDuration(200)
                        .setUpdateListener(a -> report(content))
                        .withEndAction(() -> { if (out && callback != null) callback.onSwipedOut(); }).start();
                return true;
        }
        return dragging;
    }

    private void report(View content) {
        if (callback != null && getWidth() > 0) callback.onSwipe(content.getTranslationX() / getWidth());
    }
}
