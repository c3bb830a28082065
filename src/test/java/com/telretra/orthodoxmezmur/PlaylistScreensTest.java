package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.Toolbar;

import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist jobs through the three screens, as a user does them: each opens with its list and the
 * server's playlist expanded in it; refresh, stop and start, rotation, a new start from the saved
 * file; shuffle and repeat from the options menu. The content server's stand-in serves a copy of
 * stubs/content, so a test can add a file to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * Every test runs its steps once for each screen, in this order, and leaves the served folder
     * as it found it before the next screen.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio43618.class, Audio43619.class, Audio43620.class);
    /**
     * The prefix that every served URL in the expected rows carries, so it must match the port the
     * content server listens on.
     */
    private static final String SERVER = "http://localhost:" + ContentServer.PORT;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File content;
    private ContentServer server;
    private AppHost host;

    /** The managers' current playlists are static: a new process starts without them. */
    private static void setUpStatics() {
        Audio43618_PlaylistManager.setCurrentPlaylist(null);
        Audio43619_PlaylistManager.setCurrentPlaylist(null);
        Audio43620_PlaylistManager.setCurrentPlaylist(null);
    }

    @Before
    public void setUp() throws Exception {
        // Cleared before each test so that a playlist left by an earlier test does not stand in
        // for the one this test expects to be built.
        setUpStatics();
        content = tmp.newFolder("content");
        // Only these two files are served at first; expected(screen, "hymn1", "hymn2") relies on
        // exactly them.
        for (String name : new String[] {"hymn1.wav", "hymn2.wav"}) {
            Files.copy(new File("stubs/content", name).toPath(), new File(content, name).toPath());
        }
        server = new ContentServer(content);
        server.start();
        // Every source plays for 2000 ms and is prepared without delay, which finishTrack()
        // depends on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Null when savedPlaylistReloadsWhenTheScreenStartsAgain has already stopped the server.
        if (server != null) {
            server.stop();
        }
    }

    private <A extends Activity> ActivityController<A> open(Class<A> screen) throws Exception {
        ActivityController<A> c = Robolectric.buildActivity(screen).setup();
        host.run();
        return c;
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    /** The rows as "TYPE title url". */
    private static List<String> rows(Activity a) {
        AudioListAdapter adapter = (AudioListAdapter) list(a).getAdapter();
        List<String> rows = new ArrayList<>();
        // With no adapter the rows are empty, so a test fails on the list's contents rather than
        // on a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            rows.add(item.type + " " + item.title + " " + item.url);
        }
        return rows;
    }

    /** The row drawn as current, -1 for none. */
    private static int currentRow(Activity a) {
        RecyclerView list = list(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    private void select(Activity a, int itemId) throws Exception {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Fails here, naming the missing item, rather than on a later assert about an action that
        // never ran.
        assertNotNull(menu.findItem(itemId));
        menu.performIdentifierAction(itemId, 0);
        host.run();
    }

    private void click(Activity a, int viewId) throws Exception {
        a.findViewById(viewId).performClick();
        host.run();
    }

    private void clickRow(Activity a, int row) throws Exception {
        AppHost.row(a, row).performClick();
        host.run();
    }

    /** A screen's rows: its four entries, then the server's list (its files and the stream). */
    private static List<String> expected(Class<? extends Activity> screen, String... served) {
        // With hymn1 and hymn2 served, Audio43618 gets seven rows: 0 and 1 assets, 2 Hymn one, 3
        // Live stream, 4 hymn1, 5 hymn2, 6 stream. Row 2 has the same URL as row 4, or as row 5
        // for Audio43619.
        List<String> rows = new ArrayList<>(Arrays.asList("ASSET Tone one track1.wav", "ASSET Tone two track2.wav",
                screen == Audio43619.class ? "AUDIO Hymn two " + SERVER + "/audio/hymn2.wav"
                        : "AUDIO Hymn one " + SERVER + "/audio/hymn1.wav",
                "STREAM Live stream " + SERVER + "/stream"));
        // Names go in the order the server lists them; anthem comes before hymn1.
        for (String name : served) {
            rows.add("AUDIO " + name + " " + SERVER + "/audio/" + name + ".wav");
        }
        rows.add("STREAM stream " + SERVER + "/stream");
        return rows;
    }

    /** The current row after each of seven presses of Next. */
    private List<Integer> walk(Activity a) throws Exception {
        List<Integer> rows = new ArrayList<>();
        // Seven rows with two served files: under repeat all, the seventh press from row 0 wraps
        // back to row 0.
        for (int i = 0; i < 7; i++) {
            click(a, R.id.next);
            rows.add(currentRow(a));
        }
        return rows;
    }

    /** Lets the playing track (two seconds long) reach its end. */
    private void finishTrack() throws Exception {
        // 100 ms more than the 2000 ms every source is given in setUp, so playback passes the
        // track's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.run();
    }

    @Test
    public void eachScreenOpensWithItsPlaylistExpandedAndRefreshReloadsIt() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> c = open(screen);
            Activity a = c.get();
            assertEquals(screen.getSimpleName(), expected(screen, "hymn1", "hymn2"), rows(a));

            // Refresh while a track plays keeps it current; a refresh shows the server's new file,
            // here one before the playing entry, which stays current and is followed by the next.
            // The playing entry's URL stands once in the list.
            int row = screen == Audio43619.class ? 4 : 5;
            // For Audio43618, row 5 is hymn2; once anthem is added it moves to row 6, and Next
            // reaches row 7, the stream.
            clickRow(a, row);
            // A refresh that brings no change leaves the same row current.
            select(a, R.id.refresh);
            assertEquals(screen.getSimpleName(), row, currentRow(a));
            File added = new File(content, "anthem.wav");
            Files.copy(new File(content, "hymn1.wav").toPath(), added.toPath());
            select(a, R.id.refresh);
            assertEquals(screen.getSimpleName(), expected(screen, "anthem", "hymn1", "hymn2"), rows(a));
            assertEquals(screen.getSimpleName(), row + 1, currentRow(a));
            click(a, R.id.next);
            assertEquals(screen.getSimpleName(), row + 2, currentRow(a));
            // Once the refresh has ended, its menu item no longer shows an expanded action view.
            assertFalse(screen.getSimpleName(),
                    ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
            // Removed so that the next screen again sees only hymn1 and hymn2.
            assertTrue(added.delete());
            c.pause().stop().destroy();
            host.run();
        }
    }

    /**
     * A refresh that ends after the user left the screen still gives playback the new tracks, in
     * the repeat mode chosen.
     */
    @Test
    public void refreshEndingAfterTheScreenStopsReachesPlayback() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> c = open(screen);
            select(c.get(), R.id.repeat_mode_all);
            // Under repeat all, the end of hymn2 would go on to the stream if the list were not
            // refreshed; hymn3 current afterwards shows that the new list arrived.
            clickRow(c.get(), 5); // hymn2, the server's last file
            File added = new File(content, "hymn3.wav");
            Files.copy(new File(content, "hymn1.wav").toPath(), added.toPath());
            ((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            c.pause().stop();
            host.run();
            finishTrack();
            assertEquals(screen.getSimpleName(), SERVER + "/audio/hymn3.wav",
                    host.get(AudioService.class).getCurrentItem().url);
            // The repeat mode chosen before the refresh carries into the refreshed playlist.
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.get(AudioService.class).getRepeatMode());
            assertTrue(added.delete());
            c.destroy();
            host.run();
        }
    }

    @Test
    public void listAndCurrentTrackSurviveStopStartAndRotation() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // The playing entry's URL also stands in row 2.
            int row = screen == Audio43619.class ? 5 : 4;
            ActivityController<? extends Activity> c = open(screen);
            clickRow(c.get(), row);
            c.pause().stop();
            host.run();
            // Same activity instance; recreate() below builds a new one, as a rotation does, hence
            // c.get() each time.
            c.restart().resume();
            host.run();
            assertEquals(screen.getSimpleName(), expected(screen, "hymn1", "hymn2"), rows(c.get()));
            assertEquals(screen.getSimpleName(), row, currentRow(c.get()));
            c.recreate();
            host.run();
            assertEquals(screen.getSimpleName(), expected(screen, "hymn1", "hymn2"), rows(c.get()));
            assertEquals(screen.getSimpleName(), row, currentRow(c.get()));
            click(c.get(), R.id.next);
            // The current track is a position, not a URL. For Audio43618, Next from row 4 goes to
            // row 5, not to row 3 after the duplicate at row 2.
            assertEquals(screen.getSimpleName(), row + 1, currentRow(c.get()));
            c.pause().stop().destroy();
            host.run();
        }
    }

    @Test
    public void savedPlaylistReloadsWhenTheScreenStartsAgain() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> c = open(screen);
            // Row 2, the screen's own AUDIO entry.
            clickRow(c.get(), 2);
            c.pause().stop().destroy();
            host.run();
            // The file is named after the screen's simple class name and kept in the app's files
            // folder.
            assertTrue(new File(c.get().getFilesDir(), screen.getSimpleName() + "_playlist.json").isFile());
        }
        // The app starts again with the server gone: the list can only come from the saved file.
        server.stop();
        // So tearDown does not stop the server a second time.
        server = null;
        // The statics are cleared and the host is replaced, as in a new process, so nothing held
        // in memory can supply the list.
        setUpStatics();
        host = new AppHost();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = open(screen).get();
            assertEquals(screen.getSimpleName(), expected(screen, "hymn1", "hymn2"), rows(a));
            // The current row also comes back from the saved file.
            assertEquals(screen.getSimpleName(), 2, currentRow(a));
        }
    }

    @Test
    public void shuffleAndRepeatChangeWhatComesNext() throws Exception {
        // From row 0, under repeat all, seven presses of Next visit rows 1 to 6, then wrap to 0.
        List<Integer> inOrder = Arrays.asList(1, 2, 3, 4, 5, 6, 0);
        for (Class<? extends Activity> screen : SCREENS) {
            String name = screen.getSimpleName();
            Activity a = open(screen).get();
            select(a, R.id.repeat_mode_all);
            clickRow(a, 0);
            assertEquals(name, inOrder, walk(a));

            // Shuffle draws a new order (drawn again should it be the list order): Next visits every
            // track once, then wraps.
            List<Integer> shuffled = inOrder;
            // A random order can equal the list order, so up to five more draws are taken before
            // the assert.
            for (int i = 0; i < 5 && shuffled.equals(inOrder); i++) {
                select(a, R.id.shuffle_mode_on);
                shuffled = walk(a);
            }
            assertNotEquals(name, inOrder, shuffled);
            // After seven presses through seven tracks, Next is back on the track it started from,
            // row 0.
            assertEquals(name, 0, (int) shuffled.get(6));
            assertEquals(name, new HashSet<>(inOrder), new HashSet<>(shuffled));

            // Repeat one, in list order again: the end of the track plays it again; Next moves on.
            select(a, R.id.shuffle_mode_off);
            select(a, R.id.repeat_mode_single);
            finishTrack();
            // The end of the track replays row 0 and playback goes on.
            assertEquals(name, 0, currentRow(a));
            assertEquals(name, AudioService.PlaybackState.Playing, host.get(AudioService.class).getPlaybackState());
            click(a, R.id.next);
            assertEquals(name, 1, currentRow(a));

            // Repeat off: playback goes on to the last track and stops there.
            select(a, R.id.repeat_mode_off);
            // From row 1, each track's end moves one row on. The end of row 6 then stops playback
            // there, without wrapping.
            for (int row = 2; row < 7; row++) {
                finishTrack();
                assertEquals(name, row, currentRow(a));
            }
            finishTrack();
            assertEquals(name, AudioService.PlaybackState.Stopped, host.get(AudioService.class).getPlaybackState());
            assertEquals(name, 6, currentRow(a));
        }
    }
}
