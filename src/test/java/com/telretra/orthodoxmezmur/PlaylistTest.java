/*
 * Runs the playlist model's rules on Robolectric's application: moving between tracks under each
 * repeat, advance and shuffle mode, the JSON store's round trip and failures, parcelling an
 * AudioItem, and the expander splicing fetched m3u and pls lists into place, failing or being
 * cancelled from another thread. The expander tests start a ContentServer and stop it in a finally
 * block. The last two tests drive the three playlist managers and the resource-array builder with
 * the app's own arrays. The manager test sets each manager's static current playlist and leaves it
 * set.
 */
package com.telretra.orthodoxmezmur;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The rules of the playlist model: moving between tracks, shuffle, the saved file and the expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String SERVER = "http://localhost:" + ContentServer.PORT;
    /**
     * Playlist stores read and write under this application's files dir, which is where the store
     * test looks for list.json.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of n asset tracks t0..t(n-1), built without fetching anything. */
    private static Playlist tracks(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "Asset";
        }
        // The file names serve as url, title and description alike, so tracks(3) gives t0.wav,
        // t1.wav and t2.wav with title t1.wav for index 1, as the store test checks.
        return new Playlist.PlaylistExpander("id", "folder").addTracks(files, files, files, types).build();
    }

    /** The current index after each moveToNext(MANUAL) that succeeds, from no current track. */
    private static List<Integer> walk(Playlist p) {
        List<Integer> visited = new ArrayList<>();
        // With -1 as current, the first successful moveToNext lands on the first position of the
        // active order, which is the shuffled order's first entry in shuffle mode.
        p.setCurrentIndex(-1);
        // The size bound stops the walk if a repeat mode wraps; under the default OFF the last
        // position returns false, so tracks(8) yields exactly eight indices.
        while (p.moveToNext(Playlist.AdvanceMode.MANUAL) && visited.size() <= p.size()) {
            visited.add(p.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void movingFollowsTheRepeatAndAdvanceModes() {
        Playlist p = tracks(3);
        // OFF: both ends stop, whatever advanced; no current track starts at the first.
        assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        // Under OFF the last track ends the list for both advance modes, and the failed moves
        // leave the index at 2.
        p.setCurrentIndex(2);
        assertFalse(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertFalse(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS: both ends wrap.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK: the end of a track repeats it; the user still moves on, and stops at the ends.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // Under ONE_TRACK an AUTOMATIC advance reports success but keeps index 1, while MANUAL
        // still steps to 2 and then fails at the end.
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());

        // With no tracks there is nothing to wrap to even under ALL_TRACKS, so both moves fail and
        // the index stays -1.
        Playlist empty = tracks(0);
        empty.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertFalse(empty.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(empty.moveToPrevious());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffledOrderIsFollowedOnlyInShuffleMode() {
        // Eight tracks give 40320 orders, so a draw equal to list order is rare; up to five
        // redraws guard against it.
        Playlist p = tracks(8);
        List<Integer> inOrder = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7);
        assertEquals(inOrder, walk(p));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> shuffled = walk(p);
        for (int i = 0; i < 5 && shuffled.equals(inOrder); i++) {
            p.shuffle();
            shuffled = walk(p);
        }
        assertNotEquals(inOrder, shuffled);
        // Equal sets show the shuffled walk covers the same eight tracks as the list order.
        assertEquals(new HashSet<>(inOrder), new HashSet<>(shuffled));
        // The order is kept until shuffled again, and Previous goes back along it.
        assertEquals(shuffled, walk(p));
        // After the walk the current track is shuffled.get(7); each Previous steps back one
        // position, so i=6 expects shuffled.get(6) down to i=0.
        for (int i = 6; i >= 0; i--) {
            assertTrue(p.moveToPrevious());
            assertEquals(shuffled.get(i), Integer.valueOf(p.getCurrentIndex()));
        }

        // SEQUENTIAL ignores the stored shuffle order and walks 0..7 again.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(inOrder, walk(p));
    }

    @Test
    public void storeSavesAndLoadsThePlaylistAsJson() throws Exception {
        Playlist.PlaylistStore missing = new Playlist.PlaylistStore();
        try {
            missing.load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // A missing file throws FileNotFoundException and also marks the store failed.
            assertTrue(missing.hasFailed());
        }

        // Every field the store writes gets a non-default value so the round trip can compare each
        // one.
        Playlist p = tracks(4);
        p.getItem(1).artist = "Artist";
        p.getItem(1).album = "Album";
        p.getItem(1).year = "1999";
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.sourceUri = "source";
        p.tracks = 4;
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(p);
        saver.save(context, "list.json");
        assertFalse(saver.hasFailed());
        File file = new File(context.getFilesDir(), "list.json");
        assertTrue(file.isFile());

        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        loader.load(context, "list.json");
        assertFalse(loader.hasFailed());
        // The loaded timestamp is the file's modification time.
        assertEquals(file.lastModified(), loader.timestampMillis);
        Playlist loaded = loader.createPlaylist(context);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.isEquivalentTo(p));
        assertTrue(loaded.sharesShuffleOrder(p));
        // Current index is part of equivalence: moving it from 2 to 1 makes the loaded list differ
        // from p.
        loaded.setCurrentIndex(1);
        assertFalse(loaded.isEquivalentTo(p)); // a screen must then look the current track up again
        assertEquals("folder", loaded.assetFolder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("source", loaded.sourceUri);
        assertEquals(4, loaded.tracks);
        AudioItem item = loaded.getItem(1);
        assertEquals(TrackType.ASSET, item.type);
        assertEquals(Arrays.asList("t1.wav", "t1.wav", "Artist", "Album", "1999"),
                Arrays.asList(item.title, item.description, item.artist, item.album, item.year));

        // A damaged file is an error, not a missing one.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Truncated JSON makes the file exist but not parse.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistStore damaged = new Playlist.PlaylistStore();
        try {
            damaged.load(context, "list.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(damaged.hasFailed());
        }
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = new AudioItem(TrackType.STREAM, SERVER + "/stream", "Live", "Desc");
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 lets createFromParcel read what writeToParcel just wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameItem(item));
        assertTrue(copy.type.isLiveStream());
        assertEquals(Arrays.asList("Live", "Desc", "Artist", "Album", "2001"),
                Arrays.asList(copy.title, copy.description, copy.artist, copy.album, copy.year));
    }

    @Test
    public void expanderPutsEachFetchedListInPlaceOfItsEntry() throws Exception {
        ContentServer server = new ContentServer();
        server.start();
        try {
            for (String list : new String[] {"/playlist.m3u", "/playlist.pls"}) {
                // The middle playlist entry is replaced by the fetched list's three entries, so
                // three entries become five with a.wav first and Other last; type strings are
                // given in lower case.
                Playlist p = new Playlist.PlaylistExpander("id", "folder").addTracks(
                        new String[] {"a.wav", SERVER + list, SERVER + "/other"},
                        new String[] {"A", "List", "Other"}, new String[] {"", "", ""},
                        new String[] {"asset", "playlist", "stream"}).build();
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < p.size(); i++) {
                    rows.add(p.getItem(i).type + " " + p.getItem(i).title + " " + p.getItem(i).url);
                }
                assertEquals(list, Arrays.asList("ASSET A a.wav",
                        "AUDIO hymn1 " + SERVER + "/audio/hymn1.wav", "AUDIO hymn2 " + SERVER + "/audio/hymn2.wav",
                        "STREAM stream " + SERVER + "/stream", "STREAM Other " + SERVER + "/other"), rows);
                assertEquals("id", p.id);
                assertEquals("folder", p.assetFolder);
            }

            // A list that cannot be fetched fails the whole expansion.
            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "folder").addTracks(
                    new String[] {SERVER + "/missing.m3u"}, new String[] {""}, new String[] {""}, new String[] {"playlist"});
            // A fetch failure makes build return null, and isCancelled stays false, which tells a
            // failure apart from a cancel.
            assertNull(failing.build());
            assertFalse(failing.isCancelled());

            // A cancel from another thread ends an expansion while it reads (here an endless stream).
            Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander("id", "folder").addTracks(
                    new String[] {SERVER + "/stream"}, new String[] {""}, new String[] {""}, new String[] {"playlist"});
            // Before build runs the expander is pending.
            assertTrue(endless.isPending());
            ExecutorService worker = Executors.newSingleThreadExecutor();
            Future<Playlist> result = worker.submit(endless::build);
            // Polls the server's status page every 20 ms until a listener appears, meaning build
            // is reading the stream; each pass asserts the ten-second limit has not passed.
            for (long end = System.currentTimeMillis() + 10000; listeners() == 0; ) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            assertTrue(endless.isRunning());
            // Cancel comes from the test thread while build blocks on the worker, and build must
            // return null within ten seconds.
            endless.cancel();
            assertNull(result.get(10, TimeUnit.SECONDS));
            worker.shutdown();
            assertTrue(endless.isCancelled());
            assertFalse(endless.isRunning() || endless.isPending());
        } finally {
            server.stop();
        }
    }

    /** The stream's current listeners, from the server's status page. */
    private static int listeners() throws IOException {
        // The \A delimiter reads the whole page as one token; tags are stripped and the text
        // before the first comma is parsed as the count.
        try (Scanner in = new Scanner(new URL(SERVER + "/7.html").openStream(), "UTF-8")) {
            return Integer.parseInt(in.useDelimiter("\\A").next().replaceAll("<[^>]*>", "").split(",")[0].trim());
        }
    }

    /** An expand request without one of the track array ids ends in ERROR_EXPANDING and the ERROR broadcast. */
    @Test
    public void managersReportAnExpandWithoutAnArrayIdAsAnError() {
        // All three managers share this extra prefix; the requests below set files, titles and
        // descriptions but no types id.
        String extra = "com.telretra.orthodoxmezmur.PlaylistManager.extra.";
        List<String> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                errors.add(intent.getStringExtra(extra + "STATUS"));
            }
        };
        // An empty playlist built from the context is set as each manager's current playlist.
        Playlist template = new Playlist.PlaylistBuilder(context).build();
        Audio43618_PlaylistManager.setCurrentPlaylist(template);
        Audio43619_PlaylistManager.setCurrentPlaylist(template);
        Audio43620_PlaylistManager.setCurrentPlaylist(template);
        for (Class<? extends IntentService> manager : Arrays.asList(Audio43618_PlaylistManager.class,
                Audio43619_PlaylistManager.class, Audio43620_PlaylistManager.class)) {
            // The action prefix comes from the class name with underscores turned into dots, so
            // Audio43618_PlaylistManager gives
            // com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.
            String prefix = "com.telretra.orthodoxmezmur." + manager.getSimpleName().replace('_', '.') + ".";
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            // An intent matches a filter only if the filter holds all the intent's categories, so
            // the default category is added.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // One receiver is registered for all three filters, so errors collects every manager's
            // broadcast in order.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager)
                    .putExtra(extra + "FILES_RES_ID", R.array.Audio43618_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio43618_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio43618_track_descriptions);
            // handleIntent runs the intent service's work on the test thread.
            Robolectric.buildIntentService(manager, expand).create().handleIntent();
        }
        // LocalBroadcastManager delivers through the main looper, so the ERROR broadcasts arrive
        // only once it is idled.
        AppHost.idle();
        assertEquals(Collections.nCopies(3, "ERROR_EXPANDING"), errors);
        ContextWrapper app = RuntimeEnvironment.getApplication();
        // The status is also kept where each manager reads it back from the application context.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio43618_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio43619_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio43620_PlaylistManager.readStatus(app));
    }

    @Test
    public void screensArraysAreExpandableAndBuildIntoTracks() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio43618_track_types, R.array.Audio43618_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio43619_track_types, R.array.Audio43619_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio43620_track_types, R.array.Audio43620_track_files));
        // Only entries that have a file count (this array is empty).
        assertFalse(Playlist.isExpandable(context, R.array.Audio43618_track_types, R.array.activity_000_classes));

        // A builder with no tracks added builds an empty playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio43618/playlist_1";
        builder.ownerClassName = "Owner";
        assertEquals(0, builder.build().size());
        Playlist p = builder.addTracks(context, R.array.Audio43618_track_files, R.array.Audio43618_track_titles,
                R.array.Audio43618_track_descriptions, R.array.Audio43618_track_types).build();
        // ownerClassName becomes the playlist id and name becomes the asset folder.
        assertEquals("Owner", p.id);
        assertEquals("Audio43618/playlist_1", p.assetFolder);
        // The builder keeps the PLAYLIST entry as one row rather than expanding it, so the five
        // array entries give five tracks.
        assertEquals(5, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertEquals("track1.wav", p.getItem(0).url);
        assertTrue(p.getItem(2).isDownloadable());
        assertTrue(p.getItem(3).type.isLiveStream());
        assertEquals(TrackType.PLAYLIST, p.getItem(4).type);
    }
}
