package com.telretra.orthodoxmezmur;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. The listener form always gets {@link TrackMetadata#empty()}.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public FileInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    /** Reads the one given URL. */
    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            trackInfo = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable track leaves trackInfo null.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with it.
            }
        }
        return TrackMetadata.empty();
    }
}
