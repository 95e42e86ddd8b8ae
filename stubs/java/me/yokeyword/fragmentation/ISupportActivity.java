// Stand-in for the unserved library "Fragmentation" (me.yokeyword.fragmentation): a small working replacement
// on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportActivity {
    SupportActivityDelegate getSupportDelegate();
    ExtraTransaction extraTransaction();
    FragmentAnimator getFragmentAnimator();
    void setFragmentAnimator(FragmentAnimator fragmentAnimator);
    FragmentAnimator onCreateFragmentAnimator();
    /** Back that no fragment consumed: pops the back stack or finishes. */
    void onBackPressedSupport();
    void post(Runnable runnable);
}
