// Stand-in for the unserved library "AndroidEventBus" (org.simple.eventbus): a small working replacement
// (tag-matched subscriber methods found by reflection, main-thread delivery), written from this app's calls.
package org.simple.eventbus;

/**
 * AndroidEventBus also has POST and ASYNC.
 */
public enum ThreadMode {
    /** Delivered on the main thread. */
    MAIN
}
