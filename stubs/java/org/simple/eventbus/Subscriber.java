// Stand-in for the unserved library "AndroidEventBus" (org.simple.eventbus): a small working replacement
// (tag-matched subscriber methods found by reflection, main-thread delivery), written from this app's calls.
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a one-parameter method that receives events posted with the same tag. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
    /**
     * Required here; AndroidEventBus gives tag a default.
     */
    String tag();

    ThreadMode mode() default ThreadMode.MAIN;
}
