/*
 * Holds a static flag that starts false and, once activated, stays true.
 */
package com.elvalio.itelmobiledialer.util;

public class ActivationFlag {
    private static boolean activated = false;

    public static boolean isActivated() {
        return activated;
    }

    public static void activate() {
        activated = true;
    }
}
