/*
 * Gives callers one static check for gating analytics work, and that check returns false.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Stand-in for the analytics service, which is not part of this build: analytics is always off.
 */
final class Analytics {
    static boolean isEnabled() {
        return false;
    }
}
