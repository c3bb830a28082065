/*
 * Drives playback end to end under Robolectric: a test opens a screen through an
 * ActivityController, acts on its views, menu items or the notification's pending intents, then
 * lets AppHost deliver the intents this starts and idle the main looper before checking
 * AudioService and the controls. One ContentServer serves the whole class, while each test gets a
 * fresh AppHost and so a fresh AudioService, with ERROR broadcasts gathered into a list.
 * Per-screen tests destroy each screen before opening the next, all against the same service. Time
 * within a track is advanced by idling the main looper for fixed durations.
 */
package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.telretra.orthodoxmezmur.AudioService.PlaybackState.Paused;
import static com.telretra.orthodoxmezmur.AudioService.PlaybackState.Playing;
import static com.telretra.orthodoxmezmur.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: the three screens' player controls, options menu and list rows driving AudioService,
 * the notification's actions, track ends and player errors, and the service's playlist rules.
 * Every track is two seconds long on Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The screens the per-screen tests loop over, in this order.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio43618.class, Audio43619.class, Audio43620.class);
    private static final String PREFIX = "com.telretra.orthodoxmezmur.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Static because it is started once for the class and shared by all tests on its fixed port.
     */
    private static ContentServer server;
    private AppHost host;
    /**
     * The host's single AudioService, read by every assertion; a test that builds a new host must
     * reassign it.
     */
    private AudioService service;
    /**
     * ERROR broadcasts in order of arrival; the autoplay test checks the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every source reports 2000 ms, so the total time shows "0:02" and 2100 ms of looper time
        // ends a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new AppHost();
        service = host.get(AudioService.class);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        // Every category of an intent must appear in the filter, so adding the default one lets
        // ERROR broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The playlist entries expand from the content server; a parallel run may hold its port a while. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer();
        // Retries every 500 ms for up to 60 s, rethrowing the BindException once the deadline has
        // passed; any other exception ends the loop at once.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
            try {
                server.start();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void controlsPlayPauseSeekSkipShareAndStopOnEachScreen() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> screen = open(type);
            Activity a = screen.get();
            // Row 1 is the track titled "Tone two", which starts at 0:00.
            tapRow(a, 1);
            assertControls(a, Playing, "Tone two", "0:00");
            assertEquals("0:02", text(a, R.id.time_total));

            SeekBar bar = a.findViewById(R.id.seekbar);
            // Calls the seek bar's listener as a user drag would, with fromUser true; 1500 ms then
            // shows as "0:01", the seconds being cut off, not rounded.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
            host.run();
            assertEquals(1500, service.getCurrentPosition());
            assertEquals("0:01", text(a, R.id.time_current));

            click(a, R.id.pause);
            assertControls(a, Paused, "Tone two", "0:01");
            click(a, R.id.play);
            assertControls(a, Playing, "Tone two", "0:01");
            int position = service.getCurrentPosition();
            // The looper may have moved on a little since the seek, but the position must stay
            // below the 2000 ms end.
            assertTrue("resumed where it was paused: " + position, position >= 1500 && position < 2000);

            // From index 1, prev gives index 0, and two nexts reach index 2, whose entry is a URL
            // served by the local ContentServer.
            click(a, R.id.prev);
            assertControls(a, Playing, "Tone one", "0:00");
            click(a, R.id.next);
            click(a, R.id.next);
            assertEquals(2, service.getPlaylist().getCurrentIndex());
            String url = service.getCurrentItem().url;
            assertTrue(url, url.startsWith("http://localhost:"));
            assertControls(a, Playing, service.getCurrentItem().title, "0:00");

            // The share text is the listening_to string with the title, then a space and the
            // current URL.
            shadowOf(a).clickMenuItem(R.id.share);
            Intent share = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(a.getString(R.string.listening_to, service.getCurrentItem().title) + " " + url,
                    share.getStringExtra(Intent.EXTRA_TEXT));

            // Stop from the options menu clears the title and removes notification 1, the id under
            // which the paused notification is later found.
            shadowOf(a).clickMenuItem(R.id.stop);
            host.run();
            assertControls(a, Stopped, "", "0:00");
            assertNull(shadowOf(notifications()).getNotification(1));
            // The screen goes before the next one is opened, while the service and its state carry
            // over.
            screen.pause().stop().destroy();
        }
    }

    /** The repeat button cycles the service's mode, which decides what follows a track's end; shuffle toggles. */
    @Test
    public void modeButtonsAndTrackEndsOnEachScreen() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> screen = open(type);
            Activity a = screen.get();
            tapRow(a, 0);
            // With the repeat mode as it starts, the end of track 0 moves on to "Tone two".
            endTrack();
            assertControls(a, Playing, "Tone two", "0:00");

            // ONE_TRACK: the same track restarts at 0:00 when it ends.
            click(a, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            endTrack();
            assertControls(a, Playing, "Tone two", "0:00");

            click(a, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            // Under ALL_TRACKS two prevs from index 1 reach 0 and then wrap to the last index,
            // whose end wraps forward to "Tone one".
            click(a, R.id.prev);
            click(a, R.id.prev);
            int last = service.getPlaylist().size() - 1;
            assertEquals("prev wraps to the last", last, service.getPlaylist().getCurrentIndex());
            endTrack();
            assertControls(a, Playing, "Tone one", "0:00");

            // Prev from index 0 wraps to the last track again, so under OFF its end has nothing
            // after it and playback stops with an empty title.
            click(a, R.id.prev);
            click(a, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
            endTrack();
            assertControls(a, Stopped, "", "0:00");

            click(a, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            click(a, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void playerErrorIsShownOnEachScreen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            // The error fires 500 ms into every track.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> screen = open(type);
            Activity a = screen.get();
            tapRow(a, 0);
            // 600 ms passes the error offset but not the 2000 ms end, so the stop comes from the
            // error, whose text takes the title's place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            host.run();
            assertControls(a, Stopped, a.getString(R.string.error_could_not_get_selected_item), "0:00");
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void notificationActionsPauseResumeAndStop() throws Exception {
        Activity a = open(Audio43618.class).get();
        tapRow(a, 0);
        // While playing, action 0 pauses and action 1 stops, as the steps below show.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone one", playing.extras.getString(Notification.EXTRA_TITLE));

        playing.actions[0].actionIntent.send();
        host.run();
        assertControls(a, Paused, "Tone one", "0:00");
        // The paused notification replaces the playing one under id 1, and its action 0 resumes.
        Notification paused = shadowOf(notifications()).getNotification(1);
        paused.actions[0].actionIntent.send();
        host.run();
        assertControls(a, Playing, "Tone one", "0:00");

        // The saved playing notification's stop action still works although a newer notification
        // has replaced it.
        playing.actions[1].actionIntent.send();
        host.run();
        assertControls(a, Stopped, "", "0:00");
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    /**
     * An autoplay request (as a finished download sends it) for a playlist the service does not
     * hold sends its load intent and plays once that manager has loaded it; a list that cannot be
     * loaded gives the ERROR broadcast.
     */
    @Test
    public void autoplayLoadsTheRequestedPlaylistFirst() throws Exception {
        open(Audio43618.class).pause().stop().destroy();
        // A new host gives a fresh service that holds no playlist, so the autoplay must load one
        // first.
        host = new AppHost();
        service = host.get(AudioService.class);
        assertNull(service.getPlaylist());

        app.startService(autoplay(1, Audio43618.class, Audio43618_PlaylistManager.getActionPrefix(),
                Audio43618_PlaylistManager.createLoadIntent(app, "Audio43618_playlist.json")));
        // The host keeps delivering the intents that follow, so by the time it returns the list is
        // loaded and track 1 plays.
        host.run();
        assertEquals(Playing, service.getPlaybackState());
        assertEquals(Audio43618.class.getName(), service.getPlaylist().id);
        assertEquals("Tone two", service.getCurrentItem().title);

        app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
        // Stop is queued first; the failing load then leaves playback stopped and the Audio43618
        // list still held.
        app.startService(autoplay(0, Audio43619.class, Audio43619_PlaylistManager.getActionPrefix(),
                Audio43619_PlaylistManager.createLoadIntent(app, "missing.json")));
        host.run();
        assertEquals(Stopped, service.getPlaybackState());
        assertEquals(Audio43618.class.getName(), service.getPlaylist().id);
        assertEquals(app.getString(R.string.error_no_playlist),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    /**
     * The managers' reports replace the held playlist only with a list of its id that has tracks,
     * keeping the current track.
     */
    @Test
    public void managersReportsReplaceOnlyTheHeldPlaylistOfTheirId() throws Exception {
        Activity a = open(Audio43618.class).get();
        tapRow(a, 1);
        Playlist held = service.getPlaylist();
        // A separate store builds playlists from the same JSON as the screen, none of them held by
        // the service.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();

        store.load(app, "Audio43618_playlist.json");
        Playlist loaded = store.createPlaylist(app);
        // Given another screen's id, this report does not match the held list; the expanded report
        // below has the right id but is built with only its owner set.
        loaded.id = Audio43619.class.getName();
        AudioService.notifyPlaylistLoaded(loaded);
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.ownerClassName = Audio43618.class.getName();
        AudioService.notifyPlaylistExpanded(template.build());
        // Idling lets the service handle both reports; the held object is untouched.
        AppHost.idle();
        assertSame(held, service.getPlaylist());

        store.load(app, "Audio43618_playlist.json");
        loaded = store.createPlaylist(app);
        // A freshly built list has no current track until the service takes it over.
        assertEquals(-1, loaded.getCurrentIndex());
        AudioService.notifyPlaylistLoaded(loaded);
        AppHost.idle();
        assertSame(loaded, service.getPlaylist());
        // Taking over the report, the service carries across the held list's index 1 and Playing
        // state.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playing, loaded.playbackState);
        assertNotSame(held, service.getPlaylist());
    }

    /**
     * PendingIntent matching ignores extras, so the request code index + 10 keeps the load intents
     * built here from being merged.
     */
    private Intent autoplay(int index, Class<?> screen, String managerPrefix, Intent load) {
        return new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", screen.getName())
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", managerPrefix)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, index + 10, load, PendingIntent.FLAG_IMMUTABLE));
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> type) throws Exception {
        // setup runs the screen through create, start and resume; the host then delivers what the
        // screen starts.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        host.run();
        return screen;
    }

    private void tapRow(Activity a, int row) throws Exception {
        // AppHost.row scrolls the row into sight first, since only visible rows have views to
        // click.
        AppHost.row(a, row).performClick();
        host.run();
    }

    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        host.run();
    }

    /** Lets the playing track run to its end. */
    private void endTrack() throws Exception {
        // 2100 ms passes the 2000 ms track length, so the track's completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.run();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The service's state and the controls: title, current time and which of play/pause shows. */
    private void assertControls(Activity a, AudioService.PlaybackState state, String title, String time) {
        assertEquals(state, service.getPlaybackState());
        assertEquals(title, text(a, R.id.track_title));
        assertEquals(time, text(a, R.id.time_current));
        // Play and pause buttons are exclusive: Playing shows pause only, and every other state
        // shows play only.
        boolean playing = state == Playing;
        assertEquals(playing ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
    }
}
