package com.telretra.orthodoxmezmur;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, its downloaded file or the file at its URL) to the shared Ringtones, Notifications or
 * Alarms folder, adds it to the media store and makes it the default sound of the given
 * {@link RingtoneManager} type. Answers with the local broadcast RINGTONE_SET or ERROR. The
 * screens have checked the storage and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.telretra.orthodoxmezmur.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means a ringtone; any type other than notification or alarm also uses
        // the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The copy is named after the URL's last path segment, so setting the same track again
        // writes over the earlier file.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        String path = file.getAbsolutePath();
        try {
            // The result is not checked; if the folder is still missing, opening the output throws
            // IOException and ERROR is sent.
            dir.mkdirs();
            // An asset lies under the playlist's folder; a downloaded track is copied from the cache.
            String cached = item.isAsset() ? null : AudioService.getCachedPath(item.url);
            // An asset's url is a path under the folder; otherwise a cached download is used
            // before the network.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url)
                    : cached != null ? new FileInputStream(cached) : new URL(item.url).openStream();
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is null when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // A copy set before is replaced, row and file.
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The old row for this path goes first, so the store never holds two rows for one
            // file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri uri = resolver.insert(table, values);
            // A null insert goes through the same ERROR path as a copy failure.
            if (uri == null) {
                throw new IOException("Not added to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            send(PREFIX + "ERROR");
            return;
        }
        send(PREFIX + "RINGTONE_SET");
    }

    private void send(String action) {
        Intent intent = new Intent(action);
        // Every category of an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
