/*
 * setup has an empty body, so calling it changes nothing about the window.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;

/**
 * Window set-up of a playlist screen; the screens use the theme's window as it is.
 */
final class WindowHelper {
    static void setup(Activity activity) {
    }
}
