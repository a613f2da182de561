/*
 * Decides once whether home-as-up applies and caches the answer. Later calls return the cached
 * value and ignore their arguments.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;

public final class HomeAsUpHelper {
    private boolean homeAsUpChecked;
    private boolean homeAsUpEnabled;

    public final boolean shouldUseHomeAsUp(Activity activity, String orientation) {
        boolean useHomeAsUp = false;
        if (!homeAsUpChecked) {
            // The result is false only when orientation is "none" and no action bar is found.
            if (!"none".equals(orientation) || ActionBarHelper.getActionBar(activity) != null) {
                useHomeAsUp = true;
            }
            homeAsUpEnabled = useHomeAsUp;
            homeAsUpChecked = true;
        }
        return homeAsUpEnabled;
    }
}
