package com.telretra.orthodoxmezmur;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the app's files dir under FILENAME, registers it with
 * AudioCacheService under that name, then replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
        // The name is resolved in the app's private files dir.
        File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when the file is absent; nothing is registered.
        String action = "com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // Registered only after a full read, so ERROR leaves no map under this name.
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                action = "com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | ClassNotFoundException e) {
                action = "com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        // Receivers' filters must include CATEGORY_DEFAULT to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.telretra.orthodoxmezmur.extra.FILENAME", filename);
        // Echoed unchanged (false when absent) so the receiver knows what to do with the loaded
        // map.
        reply.putExtra("com.telretra.orthodoxmezmur.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
