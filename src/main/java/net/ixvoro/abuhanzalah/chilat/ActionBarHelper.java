/*
 * Static helpers the screens call to find their own row in the shared class and title arrays, to
 * set up the action bar from that row, and to answer the about and home menu items.
 * getActivityIndex comes first, and its result goes to getAppName and applyTheme. An index of -1
 * falls back to the app name.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up and the options common to every screen.
 */
final class ActionBarHelper {
    /** Dialog id of the about dialog in every screen. */
    private static final int ABOUT_DIALOG = 0;

    /**
     * The screen's index in activity_000_classes, matched on its simple class name; -1 if absent.
     */
    static int getActivityIndex(Activity activity) {
        // The two arrays are parallel. The index found here is later used to read
        // activity_000_titles, so the class at position i owns the title at position i.
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // getSimpleName has no package, so the match ignores packages. When names repeat, the
        // first equal entry wins.
        String name = activity.getClass().getSimpleName();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The screen's title from activity_000_titles, else the app name. */
    static String getAppName(Activity activity, int index) {
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // The bounds check also covers -1 from getActivityIndex and an index past the end of a
        // shorter titles array.
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return activity.getString(R.string.app_name);
    }

    static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
        // Only the requested bits are set. For example, showTitle false and homeAsUp true gives
        // DISPLAY_HOME_AS_UP alone.
        int options = (showTitle ? ActionBar.DISPLAY_SHOW_TITLE : 0) | (homeAsUp ? ActionBar.DISPLAY_HOME_AS_UP : 0);
        // The mask limits the change to these two flags. A false argument clears its flag, and
        // every other display option keeps its value.
        actionBar.setDisplayOptions(options, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    }

    static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** Shows the screen's title in the bar; the app has one action bar style. */
    static void applyTheme(Activity activity, ActionBar actionBar, int index) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getAppName(activity, index));
    }

    /** Refresh in onStart: the one action bar style needs none. */
    static void updateActionBar(ActionBar actionBar, int index) {
    }

    /**
     * Only the two Sherlock base classes yield a bar. Any other activity gets null, which callers
     * have to check.
     */
    static ActionBar getActionBar(Activity activity) {
        if (activity instanceof SherlockActivity) {
            return ((SherlockActivity) activity).getSupportActionBar();
        }
        if (activity instanceof SherlockListActivity) {
            return ((SherlockListActivity) activity).getSupportActionBar();
        }
        return null;
    }

    /** Opens the about dialog for the about item and goes back to the dashboard for home. */
    @SuppressWarnings("deprecation")
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            activity.showDialog(ABOUT_DIALOG);
            return true;
        }
        if (id == android.R.id.home) {
            Intent intent = new Intent(activity, Dashboard_000.class);
            // CLEAR_TOP finishes the screens above an existing dashboard in the task instead of
            // stacking a new dashboard on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        }
        // False lets the caller fall through to its own handling or to the superclass.
        return false;
    }
}
