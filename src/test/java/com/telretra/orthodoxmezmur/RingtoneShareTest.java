/*
 * Robolectric tests that drive the Audio43620 screen's long-press context menu to set a track as a
 * system sound, answering the write-settings page and the storage permission request by hand, and
 * that check the share intents of all three screens. A fake media store, registered under both the
 * plain and the user-prefixed authority, records every inserted row, so a test can follow a
 * default sound URI back to the file behind it. Each test opens a screen, runs the AppHost so that
 * services the screen started do their work, then checks RingtoneManager defaults, toasts or
 * started intents. A local ContentServer runs for each test.
 */
package com.telretra.orthodoxmezmur;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;

import com.telretra.orthodoxmezmur.contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound on Audio43620 (with its permission
 * steps) and sharing a track or what is playing on the three screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RingtoneShareTest {
    /**
     * The one permission the screen requests for storage; answerStorageRequest checks each request
     * against it, and tests grant it to skip the request.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private AppHost host;
    /**
     * One instance is registered under both authorities, so rows inserted through either land in
     * the same list.
     */
    private final MediaStoreProvider media = new MediaStoreProvider();

    @Before
    public void setUp() throws Exception {
        server = new ContentServer();
        server.start();
        // Every media source reports a 2000 ms duration and no preparation delay, so playback can
        // start in tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Mounted storage is the normal case; one test switches it to removed to reach the
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // RingtoneManager asks the type of the URI with the user id in it ("0@media").
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorage() throws Exception {
        // MODE_ERRORED on the write-settings op makes the screen ask for access before anything
        // else.
        setWriteSettings(false);
        Audio43620 screen = open(Audio43620.class);
        ShadowActivity shadow = shadowOf(screen);

        // Without write access the screen explains and opens the system page; back without access ends it.
        select(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());

        // Granted there, the screen goes on to ask for storage; a denial sets nothing.
        select(screen, 0, R.string.audio_context_menu_ringtone);
        // Access is granted before the result is delivered, so the screen's check on return
        // already sees it.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        setWriteSettings(true);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        answerStorageRequest(screen, PackageManager.PERMISSION_DENIED);
        // Lets any started work finish, so the null default shows that the denial stopped the
        // setting, not that it was still pending.
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Asked again after a denial, it explains first; granted, the track becomes the ringtone.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        select(screen, 0, R.string.audio_context_menu_ringtone);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(ask).getMessage());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED);
        host.run();
        // Row 0 plays track1.wav from the playlist_0 assets, which is the file assertDefault
        // compares against.
        assertDefault(RingtoneManager.TYPE_RINGTONE, "track1.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationAndAlarmSoundWithPermissionsHeld() throws Exception {
        setWriteSettings(true);
        // With both permissions held, the menu entry goes straight to setting the sound, with no
        // dialog.
        shadowOf(app).grantPermissions(STORAGE);
        Audio43620 screen = open(Audio43620.class);
        select(screen, 1, R.string.audio_context_menu_notification_sound);
        host.run();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "track2.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        select(screen, 0, R.string.audio_context_menu_alarm_sound);
        host.run();
        // Setting the alarm leaves the earlier notification sound in place and the ringtone unset:
        // each type is stored on its own.
        assertDefault(RingtoneManager.TYPE_ALARM, "track1.wav", MediaStore.Audio.AudioColumns.IS_ALARM);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "track2.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A downloaded track is copied from the offline cache: with the server down it still becomes the ringtone. */
    @Test
    public void downloadedTrackIsSetFromTheCache() throws Exception {
        setWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        Audio43620 screen = open(Audio43620.class);
        // The cache is keyed by URL, so the URL is read before the download starts.
        String url = CacheTest.item(screen).url;
        select(screen, CacheTest.ROW, R.string.audio_context_menu_download);
        AudioCacheService cache = host.get(AudioCacheService.class);
        CacheTest.settle(host, () -> cache.getItem(url).status == CacheItem.Status.DOWNLOADED);
        // The cached bytes become the expected content of the copied file.
        byte[] downloaded = Files.readAllBytes(Paths.get(cache.getFilePath(url)));
        // With the server stopped, the ringtone copy can only come from the cache.
        server.stop();
        select(screen, CacheTest.ROW, R.string.audio_context_menu_ringtone);
        host.run();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        assertArrayEquals(downloaded, Files.readAllBytes(Paths.get(media.row(uri).getAsString(MediaStore.MediaColumns.DATA))));
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() throws Exception {
        setWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        Audio43620 screen = open(Audio43620.class);
        // Row 3 is the live stream, which cannot be set; the toast names the sound type asked for.
        select(screen, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification sound is refused before anything is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        host.run();
        // Neither refusal inserted a media row.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareTrackAndWhatIsPlaying() throws Exception {
        // Expected text of the menu share before anything plays: listening_to filled with the
        // app's label.
        String appName = app.getString(R.string.listening_to, app.getApplicationInfo().loadLabel(app.getPackageManager()));
        for (Class<? extends Activity> type : Arrays.asList(Audio43618.class, Audio43619.class, Audio43620.class)) {
            // Each screen gets a fresh AppHost.
            host = new AppHost();
            Activity screen = open(type);
            ListView list = (ListView) screen.findViewById(R.id.recycler);
            // Row 0 is an app asset and row 2 a server audio file: an asset's share text has only
            // its title, while the file's adds its URL.
            AudioItem asset = (AudioItem) list.getAdapter().getItem(0);
            AudioItem audio = (AudioItem) list.getAdapter().getItem(2);
            select(screen, 0, R.string.audio_context_menu_share);
            assertShared(screen, app.getString(R.string.listening_to, asset.title));
            select(screen, 2, R.string.audio_context_menu_share);
            // For a row share the URL goes inside the listening_to argument; the menu share after
            // playing appends it after the formatted text.
            assertShared(screen, app.getString(R.string.listening_to, audio.title + " " + audio.url));

            // Nothing played yet: the app's name; then the playing track and its URL.
            shadowOf(screen).clickMenuItem(R.id.share);
            assertShared(screen, appName);
            // Tapping row 2 starts playback; running the host lets the service play it, so the
            // share names that track.
            AppHost.row(screen, 2).performClick();
            host.run();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertShared(screen, app.getString(R.string.listening_to, audio.title) + " " + audio.url);
        }
    }

    /**
     * setup() takes the activity through create, start and resume; the host then delivers what it
     * started.
     */
    private <A extends Activity> A open(Class<A> type) throws Exception {
        A screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        return screen;
    }

    /** Long-presses the row and picks the context menu entry, as a user does. */
    private void select(Activity screen, int row, int titleId) throws Exception {
        AppHost.row(screen, row).performLongClick();
        // Idling lets the context menu dialog appear before it is read.
        AppHost.idle();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Entries are matched by their shown text, so titleId must name the exact string; an
        // absent entry fails the test.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(app.getString(titleId))) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(titleId) + " on row " + row);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the button click posted.
        AppHost.idle();
    }

    /** Answers the storage permission request as the system's permission screen does. */
    private void answerStorageRequest(Activity screen, int result) {
        // The screen's request shows up as an activity started for a result, carrying the
        // requested permission names.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertArrayEquals(STORAGE, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted before the answer arrives, so a later permission check
            // agrees with the result array.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // The answer carries the same names and one result code, as the system returns them.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, answer);
    }

    private void setWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // App ops are checked per uid and package; MODE_ALLOWED grants write-settings access,
        // MODE_ERRORED denies it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system default of the type is a media row of the type holding a copy of the asset track. */
    private void assertDefault(int type, String asset, String flag) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull("no default sound of type " + type, uri);
        // The row is found from the id at the end of the default URI.
        ContentValues row = media.row(uri);
        // The type's column, such as IS_RINGTONE, must be true on the row.
        assertTrue(row.getAsBoolean(flag));
        byte[] expected;
        // The expected bytes are the asset itself, read from the app's Audio43620/playlist_0
        // assets.
        try (InputStream in = app.getAssets().open("Audio43620/playlist_0/" + asset)) {
            expected = in.readAllBytes();
        }
        assertArrayEquals(expected, Files.readAllBytes(Paths.get(row.getAsString(MediaStore.MediaColumns.DATA))));
    }

    private static void assertShared(Activity screen, String text) {
        // Takes the next started activity off the queue, so successive calls check shares in the
        // order they were made.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The media store, which Robolectric lacks: rows in a list, id = index + 1. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds the inserted ContentValues in insertion order.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            // An id of 1 reads index 0; an id of 0 or past the list size throws.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI ends with the new list size: the first insert gives id 1, matching
            // row().
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** A deleted row keeps its place, without its file. */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only the first argument is compared with the DATA column; the selection text is not
            // read. Returns how many rows were cleared.
            int n = 0;
            for (ContentValues row : rows) {
                if (args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                    row.put(MediaStore.MediaColumns.DATA, "");
                    n++;
                }
            }
            return n;
        }

        @Override
        public String getType(Uri uri) {
            // RingtoneManager asks for the type of the default URI; it comes from the row's
            // MIME_TYPE.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No rows can be read through query; the tests read them through row().
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }
    }
}
