/*
 * Robolectric tests that open each of the three launcher screens as the launcher does, then check
 * the launcher entries, toolbar, player controls and track list, the options menu with its shuffle
 * and repeat submenus, a row tap that starts playback, and the long-press context menu with its
 * track info dialog. Each test starts a local ContentServer and builds an AppHost, whose run()
 * delivers the services a screen starts, so their broadcasts reach the screen before the checks.
 * SCREENS and TITLES are parallel by index, and SCREENS must be in the order the package manager
 * returns the launcher entries.
 */
package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three launcher screens as a user meets them: opened from the launcher, their menus, a tap and
 * a long press on a track row, with the app's services hosted by {@link AppHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The order matters: it is compared index by index with the launcher entries and with the
     * repeat modes in the menu test.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(Audio43618.class, Audio43619.class, Audio43620.class);
    /**
     * TITLES[s] is the title of SCREENS.get(s).
     */
    private static final int[] TITLES = {R.string.Audio43618_activity_title,
            R.string.Audio43619_activity_title, R.string.Audio43620_activity_title};

    private final ContentServer server = new ContentServer();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Every media source reports a 2000 ms duration and no preparation delay, so playback can
        // start in tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Cache entries of an earlier test would change the rows' state and context menus.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens a screen as the launcher does and lets the host deliver what it starts. */
    private Activity open(Class<? extends Activity> screen) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher intent gives the activity the same action and category that a launch from
        // the home screen has.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        host.run();
        return activity;
    }

    /** The laid-out track list of a screen. */
    private static ListView rows(Activity activity) {
        ListView list = activity.findViewById(R.id.recycler);
        // Without a measure and layout the ListView makes no child views, and getChildAt gives
        // null; 2000 pixels of height fit all seven rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        return list;
    }

    private static String text(View row, int id) {
        // The view with that id must be a TextView inside the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherScreensOpenWithTitledToolbarControlsRowsAndEmptyAdSlot() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> entries = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Exactly one launcher entry per screen, no more.
        assertEquals(SCREENS.size(), entries.size());
        for (int s = 0; s < SCREENS.size(); s++) {
            assertEquals(SCREENS.get(s).getName(), entries.get(s).activityInfo.name);
            Activity activity = open(SCREENS.get(s));
            String title = activity.getString(TITLES[s]);
            assertEquals(title, entries.get(s).loadLabel(pm).toString());
            assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
            assertEquals(title, activity.getActionBar().getTitle().toString());
            for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                    R.id.seekbar, R.id.track_title}) {
                assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            }
            // Pause stays hidden until a track plays.
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
            ListView list = rows(activity);
            // Two app tracks, the audio file, the stream, then the expanded playlist: hymn1, hymn2, stream.
            assertEquals(7, list.getAdapter().getCount());
            assertEquals(7, list.getChildCount());
            assertEquals("Tone one", text(list.getChildAt(0), R.id.row_title));
            assertEquals("Short tone stored in the app", text(list.getChildAt(0), R.id.row_description));
            ViewGroup ad = activity.findViewById(R.id.contentAdLayout);
            // The ad slot is hidden and holds no view.
            assertEquals(View.GONE, ad.getVisibility());
            assertEquals(0, ad.getChildCount());
        }
    }

    /** Titles of a menu's items, in order. */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Ids of the checked items of a single-choice submenu. */
    private static List<Integer> checked(Activity activity, int item) {
        // Reads the submenu from the toolbar's menu and keeps the ids of the items that are
        // checked.
        SubMenu submenu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item).getSubMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < submenu.size(); i++) {
            if (submenu.getItem(i).isChecked()) {
                ids.add(submenu.getItem(i).getItemId());
            }
        }
        return ids;
    }

    @Test
    public void optionsMenuInflatesWithSingleChoiceModeSubmenus() throws Exception {
        // The repeat mode chosen on a screen is saved for all screens: the next one opens with it checked.
        int[] repeat = {R.id.repeat_mode_off, R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity activity = open(SCREENS.get(s));
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // Refresh stays: every screen's track list holds a playlist URL to expand.
            assertEquals(List.of("Share", "Refresh", "Shuffle", "Repeat", "Go to current track", "Stop"), titles(menu));
            assertEquals(List.of("Shuffle off", "Shuffle on"), titles(menu.findItem(R.id.shuffle_mode).getSubMenu()));
            assertEquals(List.of("Repeat off", "Repeat current song", "Repeat all songs"),
                    titles(menu.findItem(R.id.repeat_mode).getSubMenu()));
            assertEquals(List.of(R.id.shuffle_mode_off), checked(activity, R.id.shuffle_mode));
            assertEquals(List.of(repeat[s]), checked(activity, R.id.repeat_mode));
            // True means the menu handled the id as an action.
            assertTrue(menu.performIdentifierAction(repeat[s + 1], 0));
            // Rebuilding the menu and idling makes the checked state come from the saved mode, not
            // from the click.
            activity.invalidateOptionsMenu();
            AppHost.idle();
            assertEquals(List.of(repeat[s + 1]), checked(activity, R.id.repeat_mode));
        }
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // Row 1 is the second app track, so the service intent carries index 1.
            AppHost.row(activity, 1).performClick();
            // Peeking leaves the intent in the queue for host.run() to deliver.
            Intent play = shadowOf(activity.getApplication()).peekNextStartedService();
            assertEquals("com.telretra.orthodoxmezmur.audio.action.PLAY", play.getAction());
            assertEquals(1, play.getIntExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", -1));
            host.run();
            AudioService service = host.get(AudioService.class);
            assertTrue(service.isPlaying());
            assertEquals("Tone two", service.getCurrentItem().title);
            // The service's STATE_CHANGED broadcast reached the screen: pause shows instead of play.
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals("Tone two", text(activity.getWindow().getDecorView(), R.id.track_title));
        }
    }

    /** Long-presses a row and gives the context menu dialog that opens. */
    private static AlertDialog longPress(Activity activity, int row) {
        // True means a listener handled the long press.
        assertTrue(AppHost.row(activity, row).performLongClick());
        // The latest dialog is taken to be the context menu that the long press opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            // The adapter's items are MenuItems; their titles are the entries shown.
            titles.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void longPressOpensTrackContextMenuAndTrackInfoDialog() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // An app track: info and share, no playback or download entries.
            AlertDialog menu = longPress(activity, 0);
            assertEquals("Tone one", shadowOf(menu).getTitle().toString());
            List<String> items = items(menu);
            assertEquals("Track info", items.get(0));
            assertTrue(items.contains("Share"));
            assertFalse(items.contains("Download"));
            // Each menu is dismissed before the next long press opens another.
            menu.dismiss();
            // A server audio file also offers to play and download it.
            items = items(longPress(activity, 2));
            assertTrue(items.containsAll(List.of("Track info", "Share", "Play", "Download and play", "Download")));
            ShadowDialog.getLatestDialog().dismiss();
            // Track info on the app track: the lookup runs in the background, then the info dialog opens.
            menu = longPress(activity, 0);
            shadowOf(menu).clickOnItem(0);
            Dialog info = null;
            // Polls every 50 ms, up to 200 times, about 10 seconds, idling the main looper so the
            // background lookup can post its result and show the dialog with id 2.
            for (int i = 0; i < 200 && info == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                info = shadowOf(activity).getDialogById(2);
            }
            assertNotNull(info);
            assertTrue(info.isShowing());
            assertEquals("Tone one", text(info.getWindow().getDecorView(), R.id.title_text));
            assertEquals("Short tone stored in the app", text(info.getWindow().getDecorView(), R.id.description_text));
        }
    }
}
