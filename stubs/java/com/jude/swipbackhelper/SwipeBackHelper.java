// Stand-in for the unserved library "SwipeBackHelper" (com.jude.swipbackhelper): a small working replacement,
// written from this app's calls, that reuses the drag layout of the Fragmentation stand-in.
package com.jude.swipbackhelper;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

/** One SwipeBackPage per live activity, in creation order (the page before is the one underneath). */
public final class SwipeBackHelper {
    static final List<SwipeBackPage> pages = new ArrayList<>();

    private SwipeBackHelper() {}

    public static void onCreate(Activity activity) {
        pages.add(new SwipeBackPage(activity));
    }

    public static SwipeBackPage getCurrentPage(Activity activity) {
        for (SwipeBackPage page : pages) if (page.activity == activity) return page;
        throw new IllegalStateException("SwipeBackHelper.onCreate was not called for " + activity);
    }

    public static void onDestroy(Activity activity) {
        pages.remove(getCurrentPage(activity));
    }
}
