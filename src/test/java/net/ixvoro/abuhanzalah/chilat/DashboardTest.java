/*
 * Checks the launcher screen Dashboard_000: its title and item list, that tapping an item starts
 * the named screen, and that the options menu shares the app name and opens the about dialog. The
 * menu is built by hand and passed to the activity. The share intent is then read back through the
 * share history model, reached by reflection.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** The README's start command: runs the launcher screen and prints what it shows. */
    @Test
    public void start() {
        // Prints the title and each item's text as well as asserting them.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ViewGroup items = (ViewGroup) dashboard.findViewById(R.id.dashboard_layout);
        System.out.println("Screen: " + dashboard.getSupportActionBar().getTitle());
        for (int i = 0; i < items.getChildCount(); i++) {
            System.out.println("  item " + (i + 1) + ": " + ((TextView) items.getChildAt(i)).getText());
        }
        assertEquals("Chilat", dashboard.getSupportActionBar().getTitle().toString());
        // One item is shown for each entry in the activity_000_classes array.
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes).length, items.getChildCount());
    }

    @Test
    public void tappingAnItemStartsTheScreenItNames() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(0).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio102379.class.getName(), started.getComponent().getClassName());
        // Only the clear-top bit is checked; other flags may also be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void optionsMenuSharesAndOpensAbout() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The menu is built by hand and handed to onCreateOptionsMenu, so the activity's own menu
        // inflation fills it.
        Menu menu = new MenuWrapper(new MenuBuilder(dashboard));
        dashboard.onCreateOptionsMenu(menu);

        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        assertNotNull(provider);
        // The chooser model class and its methods are reached by reflection, with setAccessible,
        // instead of being called directly.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        // Reads back the intent of the model kept under share_history.xml, which is where the
        // share intent set on the provider can be seen.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, dashboard, "share_history.xml"));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Chilat", share.getStringExtra(Intent.EXTRA_TEXT));

        // Selecting the about item must report the event handled before its dialog is checked.
        assertTrue(dashboard.onOptionsItemSelected(menu.findItem(R.id.about)));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView version = (TextView) about.findViewById(R.id.app_version);
        assertEquals("Version 1.0", version.getText().toString());
    }
}
