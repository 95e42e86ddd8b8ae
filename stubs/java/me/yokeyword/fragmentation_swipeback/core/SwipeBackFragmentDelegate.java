// Stand-in for the unserved library "Fragmentation-SwipeBack" (me.yokeyword.fragmentation_swipeback): a small
// working replacement on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation_swipeback.core;

import android.os.Bundle;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import java.util.List;
import me.yokeyword.fragmentation.SwipeBackLayout;

/** Swiping the page out pops it (or finishes the activity when nothing is on the back stack). */
public class SwipeBackFragmentDelegate {
    private final Fragment fragment;
    private SwipeBackLayout layout;
    private float parallaxOffset = 0.33f;

    public SwipeBackFragmentDelegate(ISwipeBackFragment swipeBackFragment) {
        fragment = (Fragment) swipeBackFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        layout = new SwipeBackLayout(fragment.requireActivity());
        layout.setCallback(new SwipeBackLayout.Callback() {
            @Override
            public void onSwipe(float fraction) {
                View below = pageBelow();
                if (below != null)
                    below.setTranslationX(fraction > 0 && fraction < 1 ? -(1 - fraction) * layout.getWidth() * parallaxOffset : 0);
            }

            @Override
            public void onSwipedOut() {
                onSwipe(1);
                FragmentManager fm = fragment.getParentFragmentManager();
                if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
                else fragment.requireActivity().finish();
            }
        });
    }

    public View attachToSwipeBack(View view) {
        layout.addView(view);
        return layout;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view instanceof SwipeBackLayout) ((SwipeBackLayout) view).setContentBackground();
    }

    public void onHiddenChanged(boolean hidden) {
        if (hidden) layout.reset();
    }

    public SwipeBackLayout getSwipeBackLayout() { return layout; }

    public void setSwipeBackEnable(boolean enable) { layout.setEnableGesture(enable); }

    public void setEdgeLevel(SwipeBackLayout.EdgeLevel edgeLevel) { layout.setEdgeLevel(edgeLevel); }

    public void setEdgeLevel(int widthPixel) { layout.setEdgeLevel(widthPixel); }

    public void setParallaxOffset(float offset) { parallaxOffset = offset; }

    /** View of the page added just before this one in the same container. */
    private View pageBelow() {
        List<Fragment> list = fragment.getParentFragmentManager().getFragments();
        for (int i = list.indexOf(fragment) - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f.getId() == fragment.getId() && f.getView() != null) return f.getView();
        }
        return null;
    }
}
