// Stand-in for the unserved library "Fragmentation" (me.yokeyword.fragmentation): a small working replacement
// on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import java.util.List;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivityDelegate {
    private final ISupportActivity support;
    private final FragmentActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentAnimator animator;
    private long touchBlockedUntil;

    public SupportActivityDelegate(ISupportActivity support) {
        this.support = support;
        this.activity = (FragmentActivity) support;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onPostCreate(Bundle savedInstanceState) {}

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Swallows touches while a page's enter animation runs. */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return SystemClock.uptimeMillis() < touchBlockedUntil;
    }

    void blockTouches(long ms) {
        touchBlockedUntil = Math.max(touchBlockedUntil, SystemClock.uptimeMillis() + ms);
    }

    /** The top page may consume back; otherwise the activity's onBackPressedSupport runs. */
    public void onBackPressed() {
        // Searches only the activity's own manager, while Fragmentation also descends into child
        // fragment managers to find the active page.
        Fragment top = topFragment(activity.getSupportFragmentManager());
        if (top != null && ((ISupportFragment) top).onBackPressedSupport()) return;
        support.onBackPressedSupport();
    }

    public void onBackPressedSupport() {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Pops while any entry is on the back stack, unlike Fragmentation, which pops only above
        // one entry and otherwise finishes the activity.
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        else ActivityCompat.finishAfterTransition(activity);
    }

    public ExtraTransaction extraTransaction() {
        return new ExtraTransaction();
    }

    public FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator();
    }

    public FragmentAnimator getFragmentAnimator() {
        if (animator == null) animator = support.onCreateFragmentAnimator();
        return animator;
    }

    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        animator = fragmentAnimator;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** Last shown page of the manager; headless fragments (e.g. Glide's) are skipped. */
    private static Fragment topFragment(FragmentManager fm) {
        List<Fragment> list = fm.getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f instanceof ISupportFragment && !f.isHidden()) return f;
        }
        return null;
    }
}
