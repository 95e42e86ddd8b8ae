// Stand-in for the unserved library "Fragmentation" (me.yokeyword.fragmentation): a small working replacement
// on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation.anim;

/** The pages' animator as the app hands it around; nothing in the app plays it. */
public class FragmentAnimator {
}
