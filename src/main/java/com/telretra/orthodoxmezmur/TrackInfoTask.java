package com.telretra.orthodoxmezmur;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's data. The tag readers give their {@link TrackInfoCallback} the
 * tags they read (null if none) on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /** Points a retriever at the track to read. */
    interface TrackSource {
        void setDataSource(MediaMetadataRetriever retriever) throws IOException;
    }

    private final TrackInfoCallback callback;
    /**
     * Set on the background thread and read in onPostExecute. It stays null when reading fails or
     * readTags never ran.
     */
    private TrackInfo trackInfo;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Reads the tags of the track; an unreadable track leaves none. */
    void readTags(TrackSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setDataSource(retriever);
            trackInfo = new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            // No tags.
        } finally {
            try {
                // release() declares IOException, so it must be caught here.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // The lookup result is ignored; only the tags are passed on.
        callback.onTrackInfoLoaded(trackInfo);
    }
}
