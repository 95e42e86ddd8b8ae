// Stand-in for the unserved library "Fragmentation" (me.yokeyword.fragmentation): a small working replacement
// on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import androidx.fragment.app.Fragment;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

/** Visible = resumed, not hidden and user-visible; the page gets onLazyInitView once, then onSupportVisible/Invisible. */
public class SupportFragmentDelegate {
    private static final String KEY_NEW_BUNDLE = "fragmentation_new_bundle";
    private final ISupportFragment support;
    private final Fragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentAnimator animator;
    private Bundle savedState, newBundle;
    private boolean visible, lazyInitDone;

    public SupportFragmentDelegate(ISupportFragment support) {
        this.support = support;
        this.fragment = (Fragment) support;
    }

    public void onAttach(Activity activity) {}

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) newBundle = savedInstanceState.getBundle(KEY_NEW_BUNDLE);
    }

    /** onEnterAnimationEnd follows the enter animation FragmentManager put on the view (at once if none). */
    public void onActivityCreated(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        View view = fragment.getView();
        if (view == null) return;
        view.post(() -> {
            Animation a = view.getAnimation();
            long left = a == null || a.hasEnded() ? 0 : a.getStartTime() < 0 ? a.getDuration()
                    : a.getStartTime() + a.getDuration() - AnimationUtils.currentAnimationTimeMillis();
            if (left > 0 && fragment.getActivity() instanceof ISupportActivity)
                ((ISupportActivity) fragment.getActivity()).getSupportDelegate().blockTouches(left);
            handler.postDelayed(() -> support.onEnterAnimationEnd(savedInstanceState), Math.max(0, left));
        });
    }

    public void onResume() { updateVisible(); }

    public void onPause() { updateVisible(); }

    public void onHiddenChanged(boolean hidden) { updateVisible(); }

    public void setUserVisibleHint(boolean isVisibleToUser) { updateVisible(); }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle(KEY_NEW_BUNDLE, newBundle);
    }

    public void onDestroyView() {
        lazyInitDone = false;
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    private void updateVisible() {
        // Only this fragment's own state counts here, while Fragmentation also treats a child page
        // inside an invisible parent as invisible and passes changes on to child pages.
        boolean v = fragment.isResumed() && !fragment.isHidden() && fragment.getUserVisibleHint();
        if (v == visible) return;
        visible = v;
        if (!v) {
            support.onSupportInvisible();
            return;
        }
        if (!lazyInitDone) {
            lazyInitDone = true;
            support.onLazyInitView(savedState);
        }
        if (newBundle != null) {
            Bundle b = newBundle;
            newBundle = null;
            support.onNewBundle(b);
        }
        support.onSupportVisible();
    }

    public boolean isSupportVisible() { return visible; }

    public void onSupportVisible() {}

    /** Hides the soft keyboard of a page that leaves the screen. */
    public void onSupportInvisible() {
        View view = fragment.getView();
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void onLazyInitView(Bundle savedInstanceState) {}

    public void onEnterAnimationEnd(Bundle savedInstanceState) {}

    public boolean onBackPressedSupport() { return false; }

    /** No page here is started for result, so there is no starter to report to. */
    public void setFragmentResult(int resultCode, Bundle bundle) {}

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {}

    /** Handed to onNewBundle the next time the page becomes visible. */
    public void putNewBundle(Bundle newBundle) {
        this.newBundle = newBundle;
    }

    public void onNewBundle(Bundle args) {}

    public ExtraTransaction extraTransaction() {
        return new ExtraTransaction();
    }

    public FragmentAnimator onCreateFragmentAnimator() {
        return ((ISupportActivity) fragment.requireActivity()).getFragmentAnimator();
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
}
