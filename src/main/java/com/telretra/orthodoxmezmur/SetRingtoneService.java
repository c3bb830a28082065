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
 * Copies a track (an asset, the cached download or the file at its URL) to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * sound of the given {@link RingtoneManager} type. Answers with the local broadcast RINGTONE_SET,
 * or ERROR with extra.ERROR_MESSAGE.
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
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int typeNameId = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeNameId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeNameId = R.string.alarm_sound;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, getString(typeNameId)));
            return;
        }
        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(typeNameId)));
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        String path = file.getAbsolutePath();
        try {
            dir.mkdirs();
            try (InputStream in = openTrack(item, folder);
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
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
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("Not added to the media store: " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            sendError(e.toString());
            return;
        }
        send(new Intent(PREFIX + "RINGTONE_SET"));
    }

    /** Opens the asset under the folder, else the cached download, else the URL. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            boolean inFolder = folder != null && !"".equals(folder);
            return getAssets().open(inFolder ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.hasFile(item.url)
                && new File(cache.getFilePath(item.url)).exists()) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        return new URL(item.url).openStream();
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "ERROR");
        intent.putExtra("com.telretra.orthodoxmezmur.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
