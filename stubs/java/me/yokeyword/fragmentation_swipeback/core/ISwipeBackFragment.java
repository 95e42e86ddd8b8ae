// Stand-in for the unserved library "Fragmentation-SwipeBack" (me.yokeyword.fragmentation_swipeback): a small
// working replacement on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation_swipeback.core;

import android.view.View;
import me.yokeyword.fragmentation.SwipeBackLayout;

public interface ISwipeBackFragment {
    /** Wraps the page's root view in its SwipeBackLayout; returns the layout. */
    View attachToSwipeBack(View view);
    SwipeBackLayout getSwipeBackLayout();
    void setSwipeBackEnable(boolean enable);
    void setEdgeLevel(SwipeBackLayout.EdgeLevel edgeLevel);
    void setEdgeLevel(int widthPixel);
    /** How far (fraction of the width) the page underneath trails while this one is dragged. */
    void setParallaxOffset(float offset);
}
