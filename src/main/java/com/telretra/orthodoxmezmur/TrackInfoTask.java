package com.telretra.orthodoxmezmur;

import android.os.AsyncTask;

/**
 * A background lookup of a track's data. A {@link Listener} is called once on the main thread
 * with the result, or with {@link TrackMetadata#empty()} when nothing was found; a
 * {@link TrackInfoCallback} gets the tags read into {@link #trackInfo} (null if none).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /** Receives the result of a lookup. */
    public interface Listener {
        void onTrackInfoLoaded(TrackMetadata metadata);
    }

    private final Listener listener;
    private final TrackInfoCallback callback;
    /** The tags read for the callback. */
    TrackInfo trackInfo;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (callback != null) {
            callback.onTrackInfoLoaded(trackInfo);
        } else if (listener != null) {
            listener.onTrackInfoLoaded(result);
        }
    }
}
