package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track info dialog of the three screens (context menu "Track info"): the tags of an asset
 * track and of a remote file, the live stream's server status, the fallbacks of failed lookups,
 * a rotation; and the failure codes of {@link ShoutcastInfoTask}.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(Audio43618.class, Audio43619.class, Audio43620.class);
    /**
     * Indexed like SCREENS: entry s is the asset folder of screen s.
     */
    private static final String[] ASSET_FOLDERS =
            {"Audio43618/playlist_1", "Audio43619/playlist_2", "Audio43620/playlist_0"};
    /** Rows of the screens' lists: asset track1, remote audio file, live stream. */
    private static final int ASSET = 0, AUDIO = 2, STREAM = 3;

    private ContentServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer();
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The retriever's shadow keys a file descriptor source by the descriptor object; key it by
        // the asset's offset in the package instead, so the tags registered here are found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Clears the static descriptor transform set in setUp, so later tests key sources as
        // usual.
        DataSource.reset();
        // Null when failingLookupsShowTheFallback failed after stopping the server and before
        // starting a new one.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndKeepsThemOnRotation() throws Exception {
        // An index, not a for-each: s picks the asset folder and gives each screen a different
        // artist.
        for (int s = 0; s < SCREENS.size(); s++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(SCREENS.get(s)).setup();
            host.run();
            Activity screen = controller.get();
            // Tags are keyed by the asset's start offset (see setUp), so a later lookup of the
            // same file finds them.
            try (AssetFileDescriptor afd = screen.getAssets().openFd(ASSET_FOLDERS[s] + "/track1.wav")) {
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir " + s);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            }
            Dialog info = openTrackInfo(screen, ASSET);
            // The title and description come from the row, and the other fields come from the
            // tags.
            assertEquals("Tone one", field(info, R.id.title_text));
            assertEquals("Choir " + s, field(info, R.id.artist_text));
            assertEquals("Hymns", field(info, R.id.album_text));
            assertEquals("2001", field(info, R.id.year_text));
            assertEquals("Short tone stored in the app", field(info, R.id.description_text));
            // Asset rows hide the server status field.
            assertNull(field(info, R.id.shoutcast_text));

            // As a rotation does, this destroys the screen and builds a new one from its saved
            // state.
            controller.recreate();
            host.run();
            // Robolectric's activity keeps its own dialog table, so the framework does not restore
            // the managed dialog: show it as that restore does (create, prepare, show).
            controller.get().showDialog(2);
            Dialog restored = ShadowDialog.getLatestDialog();
            // A new dialog, yet it still shows the tags of the track looked up before the
            // recreate.
            assertNotSame(info, restored);
            assertEquals("Tone one", field(restored, R.id.title_text));
            assertEquals("Choir " + s, field(restored, R.id.artist_text));
            assertEquals("2001", field(restored, R.id.year_text));
        }
    }

    @Test
    public void rotationWhileAnAssetIsLookedUpEndsTheLookup() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            host.run();
            startTrackInfo(controller.get(), ASSET);
            // Recreated while the lookup started above is still running.
            controller.recreate();
            // The restored progress dialog is prepared again while the saved list is still loading.
            controller.get().showDialog(3);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // Passes only if the lookup still ends in a dialog or a message after the recreate;
            // otherwise await fails after 10 s.
            waitPast(progress);
            host.run();
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            host.run();
            AudioItem item = item(screen, AUDIO);
            // The tags are keyed by the item's URL, so the lookup must read the remote file by
            // that URL.
            ShadowMediaMetadataRetriever.addMetadata(item.url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cantor");
            ShadowMediaMetadataRetriever.addMetadata(item.url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Server album");
            Dialog info = openTrackInfo(screen, AUDIO);
            assertEquals(item.title, field(info, R.id.title_text));
            assertEquals("Cantor", field(info, R.id.artist_text));
            assertEquals("Server album", field(info, R.id.album_text));
            assertNull(field(info, R.id.year_text));
            assertEquals(item.description, field(info, R.id.description_text));
        }
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // Read only for its header; the path is relative to the working directory.
        byte[] wav = Files.readAllBytes(Paths.get("stubs/content/hymn1.wav"));
        // Bytes 28 to 31 of a WAV header hold the byte rate. Times 8 over 1000 gives kbit/s,
        // truncated: 44100 Hz 16-bit stereo is 176400 bytes/s, which gives 1411.
        int bitrate = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28) * 8 / 1000;
        String nl = System.lineSeparator();
        HttpURLConnection listener = null;
        try {
            for (Class<? extends Activity> type : SCREENS) {
                Activity screen = Robolectric.buildActivity(type).setup().get();
                host.run();
                // The no-listener status is checked once, on the first screen, before anyone
                // joins.
                if (listener == null) {
                    assertTrue(field(openTrackInfo(screen, STREAM), R.id.shoutcast_text)
                            .contains(screen.getString(R.string.metadata_current_listeners, 0, 0)));
                    // A listener joins the stream and stays for the rest of the test.
                    listener = (HttpURLConnection) new URL(server.baseUrl() + "/stream").openConnection();
                    InputStream in = listener.getInputStream();
                    // Reading a byte proves the stream is sending to this connection before the
                    // next status is read.
                    assertTrue(in.read() >= 0);
                }
                Dialog info = openTrackInfo(screen, STREAM);
                assertEquals("Live stream" + nl + nl + "hymn1.wav", field(info, R.id.title_text));
                assertEquals(screen.getString(R.string.metadata_status_online) + nl
                        + screen.getString(R.string.metadata_current_listeners, 1, 1) + nl
                        + screen.getString(R.string.metadata_peak_listeners, 1) + nl
                        + screen.getString(R.string.metadata_max_listeners, 4) + nl
                        + screen.getString(R.string.metadata_bitrate, bitrate), field(info, R.id.shoutcast_text));
                assertEquals("Live audio stream from the content server", field(info, R.id.description_text));
            }
        } finally {
            if (listener != null) {
                listener.disconnect();
            }
        }
    }

    @Test
    public void failingLookupsShowTheFallback() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            host.run();
            // A remote file the retriever cannot read: title and description only.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(screen, AUDIO).url),
                    new IllegalArgumentException("unreadable"));
            Dialog info = openTrackInfo(screen, AUDIO);
            assertEquals(item(screen, AUDIO).title, field(info, R.id.title_text));
            assertNull(field(info, R.id.artist_text));
            assertEquals(item(screen, AUDIO).description, field(info, R.id.description_text));
            info.dismiss();

            // An asset track missing from the package: the fallback dialog (A18, A19) or a message (A20).
            item(screen, ASSET).url = "missing.wav";
            info = openTrackInfo(screen, ASSET);
            if (type == Audio43620.class) {
                assertNull(info);
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals("Tone one", field(info, R.id.title_text));
                assertNull(field(info, R.id.artist_text));
                assertEquals("Short tone stored in the app", field(info, R.id.description_text));
                info.dismiss();
            }

            // A stream whose server is down: its title and description, no status.
            server.stop();
            // Set to null so tearDown does not stop it again if the test fails before the restart.
            server = null;
            info = openTrackInfo(screen, STREAM);
            assertEquals("Live stream", field(info, R.id.title_text));
            assertNull(field(info, R.id.shoutcast_text));
            assertEquals("Live audio stream from the content server", field(info, R.id.description_text));
            server = new ContentServer();
            server.start();
        }
    }

    @Test
    public void shoutcastInfoTaskReportsFailures() throws Exception {
        // An array, so the handler lambda reads whatever body the test sets before each lookup.
        String[] page = new String[1];
        // Port 0 takes any free port, and a backlog of 0 takes the system default.
        HttpServer status = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // This is the only path served, so the task must ask the stream URL's host and port for
        // /7.html.
        status.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        status.start();
        String stream = "http://localhost:" + status.getAddress().getPort() + "/stream";
        try {
            // The fields match, in order, current listeners, status, peak, max, unique, bitrate
            // and title; the title is everything after the sixth comma, with its own comma kept.
            page[0] = "<html><body>3,1,5,10,2,96,Psalm 23, sung</body></html>";
            assertEquals(List.of("complete 3 1 5 10 2 96 Psalm 23, sung"), lookUp(stream));
            page[0] = "<html><p>Not a status page</p></html>";
            // Every failure is heard first, then completion with the empty metadata.
            assertEquals(List.of("failed -1 " + page[0], "complete empty"), lookUp(stream));
            page[0] = "<html><body>3,1,five</body></html>";
            assertEquals(List.of("failed -3 " + page[0], "complete empty"), lookUp(stream));
        } finally {
            // Stopped here so the last lookup finds no server.
            status.stop(0);
        }
        assertEquals(List.of("failed -2 null", "complete empty"), lookUp(stream));
    }

    /** Runs a ShoutcastInfoTask on the stream URL; what its listener heard, in order. */
    private static List<String> lookUp(String stream) throws InterruptedException {
        List<String> heard = new ArrayList<>();
        new ShoutcastInfoTask(new ShoutcastInfoTask.DownloadListener() {
            @Override
            public void onDownloadComplete(TrackMetadata m) {
                // Compared by identity: the task must pass the very object that
                // TrackMetadata.empty() returns.
                heard.add(m == TrackMetadata.empty() ? "complete empty" : "complete " + m.currentListeners + " "
                        + m.streamStatus + " " + m.peakListeners + " " + m.maxListeners + " "
                        + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
            }

            @Override
            public void onDownloadFailed(String body, int status) {
                heard.add("failed " + status + " " + body);
            }
        }).execute(stream);
        // Waits for completion only; a failure comes before it, so the list keeps both in order.
        await(() -> heard.stream().anyMatch(h -> h.startsWith("complete")));
        return heard;
    }

    private static AudioItem item(Activity screen, int position) {
        // The recycler is a ListView here, so its adapter gives the row's item.
        return (AudioItem) ((ListView) screen.findViewById(R.id.recycler)).getAdapter().getItem(position);
    }

    /**
     * Long-presses the row, picks "Track info" in its context menu and waits for the lookup; the
     * dialog then showing, or null if none is.
     */
    private static Dialog openTrackInfo(Activity screen, int position) throws InterruptedException {
        return waitPast(startTrackInfo(screen, position));
    }

    /** Waits for the lookup behind the progress dialog: the dialog then showing, or null if none is. */
    private static Dialog waitPast(Dialog progress) throws InterruptedException {
        // Robolectric's removeDialog forgets the progress dialog without closing it: wait for the
        // next dialog or a message instead.
        int toasts = ShadowToast.shownToastCount();
        await(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > toasts);
        Dialog info = ShadowDialog.getLatestDialog();
        // If the progress dialog is still the latest, a message came instead, so the result is
        // null.
        return info != progress ? info : null;
    }

    /** Long-presses the row and picks "Track info": the progress dialog shown while it looks up. */
    private static Dialog startTrackInfo(Activity screen, int position) {
        // Robolectric's showDialog prepares a dialog only when it creates it (a device prepares it on
        // every show): drop the info dialog shown before, as a device would refill it.
        screen.removeDialog(2);
        assertTrue(AppHost.row(screen, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String trackInfo = screen.getString(R.string.audio_context_menu_track_info);
        int index = 0;
        // Found by label, not by a fixed index in the menu.
        while (!trackInfo.equals(menu.getListView().getAdapter().getItem(index).toString())) {
            index++;
        }
        shadowOf(menu).clickOnItem(index);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        return progress;
    }

    /** The text of a field of the track info dialog, or null when the field is hidden. */
    private static String field(Dialog info, int id) {
        TextView view = info.findViewById(id);
        // Invisible and gone both count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Runs the main looper until done, for up to 10 s (lookups run on a worker thread). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten seconds, so a lookup that never ends fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            AppHost.idle();
        }
    }
}
