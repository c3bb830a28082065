package com.telretra.orthodoxmezmur;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded at PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the one AudioCacheService has active: in its registered map when there is one,
 * else in the map read from the file (or a new one), and writes that map back to the file. Replies
 * SAVED with KEY, PATH and the AUTOPLAY extras it was given, or ERROR with KEY. It is started as a
 * foreground service and goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Id of its foreground notification, apart from AudioCacheService's.
     */
    private static final int NOTIFICATION_ID = 43622;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.KEY");
        String path = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.PATH");
        Intent reply = new Intent("com.telretra.orthodoxmezmur.AudioCacheUpdater.broadcast.ERROR");
        try {
            File file = getFileStreamPath(filename);
            // The registered map is preferred so the map in memory and the file stay the same.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A failed read lands in the catch: ERROR, and nothing is written.
                map = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The status is set last because setStatus tells statusListener, which then sees the
            // path and flag already set.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            // The action changes only after the write succeeds. On an exception the reply stays
            // ERROR, carrying only KEY.
            reply.setAction("com.telretra.orthodoxmezmur.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.telretra.orthodoxmezmur.extra.PATH", path);
            reply.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false));
            // Passed through; null when absent.
            reply.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT"));
        } catch (IOException | ClassNotFoundException e) {
            // reported as ERROR
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.telretra.orthodoxmezmur.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
