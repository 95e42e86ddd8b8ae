// Stand-in for the unserved library "Fragmentation" (me.yokeyword.fragmentation): a small working replacement
// on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportFragment {
    SupportFragmentDelegate getSupportDelegate();
    ExtraTransaction extraTransaction();
    void enqueueAction(Runnable runnable);
    void post(Runnable runnable);
    /** Called once, the first time the page becomes visible. */
    void onLazyInitView(Bundle savedInstanceState);
    void onEnterAnimationEnd(Bundle savedInstanceState);
    void onSupportVisible();
    void onSupportInvisible();
    boolean isSupportVisible();
    FragmentAnimator onCreateFragmentAnimator();
    FragmentAnimator getFragmentAnimator();
    void setFragmentAnimator(FragmentAnimator fragmentAnimator);
    /** @return true if the page consumed the back press. */
    boolean onBackPressedSupport();
    void setFragmentResult(int resultCode, Bundle bundle);
    void onFragmentResult(int requestCode, int resultCode, Bundle data);
    void putNewBundle(Bundle newBundle);
    void onNewBundle(Bundle args);
}
