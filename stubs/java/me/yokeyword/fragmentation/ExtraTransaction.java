// Stand-in for the unserved library "Fragmentation" (me.yokeyword.fragmentation): a small working replacement
// on androidx.fragment, written from this app's calls.
package me.yokeyword.fragmentation;

/** Returned by extraTransaction(); the app starts no page through it, so it offers no operations. */
public class ExtraTransaction {
    /**
     * Fragmentation's own ExtraTransaction carries setTag, custom animation and start methods.
     */
    ExtraTransaction() {}
}
