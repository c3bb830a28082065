package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline-cache jobs on each playlist screen, started as a user would: the row's context menu
 * downloads, plays, cancels, resets and deletes the screen's audio URL (row 2) through the app's
 * services as AppHost runs them, against the content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio43618.class, Audio43619.class, Audio43620.class);
    static final String STREAM = "http://localhost:" + ContentServer.PORT + "/stream";
    static final String PREFIX = "com.telretra.orthodoxmezmur.";
    static final int ROW = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<>();
    private ContentServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Audio files large enough for progress reports (one per 64 KiB)
        wav(folder.newFile("hymn1.wav"), 200000);
        wav(folder.newFile("hymn2.wav"), 150000);
        server = new ContentServer(folder.getRoot());
        server.start();
        // Records each source played so tests can tell a file path from a URL; every track lasts
        // 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        // On Wi-Fi: Audio43619's cache sync keeps downloads marked only on Wi-Fi
        onWifi();
        // The cache registration is static; setting it here and in tearDown keeps one test's cache
        // out of the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Built after registration so the services start with the fresh cache.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Download (progress in the notification, the served bytes in the cache folder, the row marked),
     * then after a restart the row is still marked and the track plays from its file; reset the
     * play position, stop, delete (file gone, row idle). On each screen.
     */
    @Test
    public void downloadSurvivesRestartPlaysFromFileAndDeletes() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> first = open(screen);
            // Registered after the cache service's receiver: sees the notification it leaves
            List<int[]> progress = new ArrayList<>();
            BroadcastReceiver spy = listen(app, PREFIX + "FileDownloader.broadcast.PROGRESS", i -> {
                Notification n = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                progress.add(new int[] {n.extras.getInt(Notification.EXTRA_PROGRESS),
                        n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
            });
            String url = item(first.get()).url;
            // The server serves the temporary folder by file name, so the URL's last segment names
            // the source file.
            File served = new File(folder.getRoot(), url.substring(url.lastIndexOf('/') + 1));
            assertEquals(R.drawable.ic_row_idle, rowState(first.get()));
            choose(first.get(), R.string.audio_context_menu_download);
            AudioCacheService cache = host.get(AudioCacheService.class);
            settle(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADED);
            File file = new File(cache.getFilePath(url));
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(file.toPath()));
            int[] last = progress.get(progress.size() - 1);
            // At least two reports, the last at or past 131072 bytes, with max equal to the served
            // length, header included.
            assertTrue(progress.size() >= 2 && last[0] >= 131072 && last[1] == served.length());
            assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
            assertEquals(R.drawable.ic_row_downloaded, rowState(first.get()));
            // The cache map is saved in the app's files folder; this file is what survives the
            // restart.
            assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
            // Removed before the next screen registers its own spy, so each screen's reports are
            // counted once.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(spy);

            first.pause().stop().destroy();
            restart();
            Activity a = open(screen).get();
            // The row's mark comes from the cache service after it starts, so it is waited for.
            settle(() -> rowState(a) == R.drawable.ic_row_downloaded);
            choose(a, R.string.audio_context_menu_play);
            AudioService player = host.get(AudioService.class);
            settle(player::isPlaying);
            // Played from the cached file's path, not from the URL.
            assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

            // host.run lets the seek take effect before the position is read.
            player.seekTo(1500);
            host.run();
            assertTrue(player.getCurrentPosition() >= 1500);
            choose(a, R.string.audio_context_menu_reset_position);
            assertTrue(player.getCurrentPosition() < 1000);

            choose(a, R.string.audio_context_menu_stop);
            // Playback is stopped before the file is deleted.
            choose(a, R.string.audio_context_menu_delete_download);
            settle(() -> !file.exists() && rowState(a) == R.drawable.ic_row_idle);
            // Once the file is gone the menu offers Download again.
            assertTrue(menu(a).contains(a.getString(R.string.audio_context_menu_download)));
        }
    }

    /** "Download and play" plays the track from its downloaded file, on each screen. */
    @Test
    public void downloadAndPlayPlaysTheFile() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = open(screen).get();
            String url = item(a).url;
            choose(a, R.string.audio_context_menu_download_and_play);
            AudioService player = host.get(AudioService.class);
            settle(player::isPlaying);
            String path = host.get(AudioCacheService.class).getFilePath(url);
            assertTrue(new File(path).exists());
            assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
            choose(a, R.string.audio_context_menu_stop);
            choose(a, R.string.audio_context_menu_delete_download);
            settle(() -> !new File(path).exists());
        }
    }

    /**
     * Cancel stops a download the downloader holds: the worker is kept busy by an endless stream
     * download (started as any client of the cache may), so the track waits queued; then the
     * running stream download is cancelled too. Neither leaves a file.
     */
    @Test
    public void cancelStopsDownload() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = open(screen).get();
            String url = item(a).url;
            AudioCacheService cache = host.get(AudioCacheService.class);
            // The stream never ends, so the downloader stays busy and the row's track waits
            // QUEUED.
            app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                    .putExtra(PREFIX + "extra.FROM_URI", STREAM));
            settle(() -> cache.getItem(STREAM).status == CacheItem.Status.DOWNLOADING);

            choose(a, R.string.audio_context_menu_download);
            assertEquals(CacheItem.Status.QUEUED, cache.getItem(url).status);
            assertEquals(R.drawable.ic_row_downloading, rowState(a));
            choose(a, R.string.audio_context_menu_cancel_download);
            // The stream has no row, so it is cancelled on the service directly.
            cache.cancelDownload(STREAM);
            settle(() -> cache.getItem(url).status == CacheItem.Status.CANCELLED
                    && cache.getItem(STREAM).status == CacheItem.Status.CANCELLED);

            assertEquals(0, new File(cache.getDirectory()).list().length);
            assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
            assertEquals(R.drawable.ic_row_idle, rowState(a));
            assertTrue(menu(a).contains(a.getString(R.string.audio_context_menu_download)));
        }
    }

    /** The unbound services end, then the process (and its statics); a fresh one starts. */
    private void restart() throws Exception {
        // onDestroy is called directly; host.run then delivers what those shutdowns start.
        host.get(AudioCacheService.class).onDestroy();
        host.get(AudioService.class).onDestroy();
        host.run();
        // Statics reset as a new process would have them; the new host rebuilds and rebinds the
        // services.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost();
    }

    /** Starts the screen as the launcher does and lets the host run what it starts. */
    ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.run();
        return controller;
    }

    void settle(BooleanSupplier done) throws Exception {
        settle(host, done);
    }

    /** Runs the host until done holds, for up to 10 s. */
    static void settle(AppHost host, BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 10 s; the check follows host.run, so a condition already met
        // returns on the first pass.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            host.run();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.recycler);
    }

    static AudioItem item(Activity a) {
        return ((AudioListAdapter) ((RecyclerView) list(a)).getAdapter()).getItem(ROW);
    }

    static int rowState(Activity a) {
        ImageView state = AppHost.row(a, ROW).findViewById(R.id.row_state);
        // Compares resource ids, as Robolectric records which resource a drawable came from.
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /** Long-presses the row and gives the context menu shown. */
    static AlertDialog longPress(Activity a) {
        assertTrue(AppHost.row(a, ROW).performLongClick());
        // The row's context menu is the latest AlertDialog shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> menu(Activity a) {
        AlertDialog dialog = longPress(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            titles.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        // Dismissed so the next long press shows a fresh menu.
        dialog.dismiss();
        return titles;
    }

    /** Picks the entry from the row's context menu and lets the host run what it starts. */
    void choose(Activity a, int title) throws Exception {
        List<String> titles = menu(a);
        // The entries change with the row's state, so the index is looked up by title each time.
        int index = titles.indexOf(a.getString(title));
        assertTrue(a.getString(title) + " not in " + titles, index >= 0);
        // menu() dismissed its dialog, so a second long press opens the one that is clicked.
        shadowOf(longPress(a)).clickOnItem(index);
        host.run();
    }

    /** Registers a receiver for the app's local broadcasts of the action. */
    static BroadcastReceiver listen(Context app, String action, Consumer<Intent> onReceive) {
        IntentFilter filter = new IntentFilter(action);
        // Every category of an intent must be in the filter, so intents sent with CATEGORY_DEFAULT
        // need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.accept(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return receiver;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void onWifi() {
        // A connected Wi-Fi network as the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Writes a WAV file, 8 kHz 8-bit mono, of a quiet ramp with the given number of sample bytes. */
    static void wav(File file, int samples) throws Exception {
        // 44 bytes of header before the samples.
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file size less 8; the 16-byte fmt chunk is PCM, mono, 8000 Hz, 8000
        // bytes/s, 1-byte frames, 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit: 128 is silence, so 128 to 191 is a faint ramp that repeats every 64
            // bytes.
            b.put((byte) (128 + (i % 64)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
