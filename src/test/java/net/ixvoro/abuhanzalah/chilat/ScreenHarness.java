/*
 * Drives one playlist screen under Robolectric. open runs the constructor, which fixes what the
 * media player and storage report, creates the service and binds to it, clicks the screen's
 * dashboard item and builds the activity that click started. Every action method (click, tapRow,
 * option, contextItem, play) does its step and then calls deliver. The services started and the
 * work posted on the main looper therefore finish before the test checks anything. All of them
 * share the application's shadow queues of started services, dialogs and toasts.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens a playlist screen the way the app does, from its dashboard item, with a real AudioService
 * bound to it, and runs what the screen starts: the services it starts (AudioService commands,
 * playlist managers, SetRingtoneService) and the main looper. Every track plays for 3 s, as a
 * device's player would report it, and the external storage is mounted.
 */
final class ScreenHarness<T extends SherlockListActivity> {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    final ActivityController<T> controller;
    final T screen;

    private ScreenHarness(Class<T> screenClass) {
        // Every data source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background lookups run at once; deliver() then posts their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        // A bind to AudioService hands back the binder of this same instance, so the screen and
        // deliver() act on one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The item's position is the index of the screen's simple name in activity_000_classes. A
        // screen missing from that array gives -1, getChildAt returns null and the click throws.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screenClass.getSimpleName());
        ((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(index).performClick();
        // The intent the dashboard started is passed on so its extras reach the screen. setup()
        // takes it through create, start and resume.
        controller = Robolectric.buildActivity(screenClass, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        deliver();
    }

    static <T extends SherlockListActivity> ScreenHarness<T> open(Class<T> screenClass) {
        return new ScreenHarness<T>(screenClass);
    }

    /** Runs the services the screen started, and the main looper, until nothing is left. */
    @SuppressWarnings("unchecked")
    void deliver() {
        idle();
        // Handling a service can start further services or post work, so the looper is idled after
        // each one. The loop ends only when no started service is left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService commands go to the bound instance, always with flags 0 and start id
                // 1.
                service.onStartCommand(started, 0, 1);
            } else {
                try {
                    // Any other started service is taken to be an IntentService. A fresh instance
                    // is built for each intent, and handleIntent runs its work before returning.
                    // An unknown class name fails the test.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), started).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the player play on for the given time. */
    void play(long millis) {
        // Advancing the clock runs delayed posts as well, such as a track ending after its 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        deliver();
    }

    ListView list() {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    /** Taps a row of the track list. */
    void tapRow(int position) {
        ListView list = list();
        // A fresh row is built with no view to reuse, and the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        deliver();
    }

    /** The screen's options menu, as the action bar builds it. */
    Menu optionsMenu() {
        // The menu is rebuilt on every call, so onPrepareOptionsMenu reflects the screen's current
        // state.
        Menu menu = new MenuWrapper(new MenuBuilder(screen));
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects an options menu item. */
    void option(int itemId) {
        screen.onOptionsItemSelected(optionsMenu().findItem(itemId));
        deliver();
    }

    /** The context menu of a row, as a long press builds it. */
    ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ListView list = list();
        View row = list.getAdapter().getView(position, null, list);
        // The menu info passes the freshly built row with its position as both position and id, as
        // a long press on that row would.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
        return menu;
    }

    /** Selects the context menu entry of a row with the given title. */
    void contextItem(int position, int titleRes) {
        ContextMenu menu = contextMenu(position);
        String title = app.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their visible title, and contentEquals compares the
            // CharSequence title with the string.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                deliver();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** Opens a row's track info from its context menu and gives the dialog that shows it. */
    AlertDialog trackInfo(int position) {
        contextItem(position, R.string.audio_context_menu_track_info);
        // This assumes the track info dialog is the most recent dialog shown. The cast fails if it
        // is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
