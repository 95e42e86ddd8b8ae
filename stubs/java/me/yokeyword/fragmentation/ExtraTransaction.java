// Stand-in for the unserved library "Fragmentation" (me.yokeyword.fragmentation): a small working replacement
// on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

/** Starts a page over {@code from} (in from's container), with the given or the default animations. */
public class ExtraTransaction {
    static final String KEY_REQUEST = "fragmentation_request_code";
    static final String KEY_FROM = "fragmentation_result_to";
    static final String KEY_RESULT = "fragmentation_result_code";
    static final String KEY_DATA = "fragmentation_result_data";

    private final FragmentManager fm;
    private final Fragment from;
    private int enter, exit, popEnter, popExit;

    ExtraTransaction(FragmentManager fm, Fragment from, FragmentAnimator animator) {
        this.fm = fm;
        this.from = from;
        setCustomAnimations(animator.getEnter(), animator.getExit(), animator.getPopEnter(), animator.getPopExit());
    }

    public ExtraTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
        return this;
    }

    public void start(ISupportFragment to) {
        Fragment f = (Fragment) to;
        String tag = f.getClass().getName();
        fm.beginTransaction().setCustomAnimations(enter, exit, popEnter, popExit)
                .add(from.getId(), f, tag).addToBackStack(tag).commit();
    }

    /** {@code to} reports back with setFragmentResult; from gets onFragmentResult when to is removed. */
    public void startForResult(ISupportFragment to, int requestCode) {
        Fragment f = (Fragment) to;
        if (f.getArguments() == null) f.setArguments(new Bundle());
        f.getArguments().putInt(KEY_REQUEST, requestCode);
        fm.putFragment(f.getArguments(), KEY_FROM, from);
        start(to);
    }

    public void pop() {
        fm.popBackStack();
    }
}
