package com.telretra.orthodoxmezmur;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in the
 * app's files dir, then replies SAVED or ERROR with FILENAME. It is started as a foreground
 * service and goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Id of its foreground notification, apart from AudioCacheService's.
     */
    private static final int NOTIFICATION_ID = 43621;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The plain notification the cache services show in the foreground, on AudioCacheService's
     * "audio_cache" channel (it starts them, so the channel exists).
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before super queues the intent. A service started with
        // startForegroundService must do so promptly or the system stops it.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
        // Null when no map is registered under this name; the reply is ERROR and the file is left
        // untouched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.telretra.orthodoxmezmur.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // Writes the whole map, replacing the file's contents.
                map.writeTo(getFileStreamPath(filename));
                action = "com.telretra.orthodoxmezmur.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent for both outcomes, so the receiver can tell which save finished.
        reply.putExtra("com.telretra.orthodoxmezmur.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
