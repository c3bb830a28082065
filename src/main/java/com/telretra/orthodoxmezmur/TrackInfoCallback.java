package com.telretra.orthodoxmezmur;

/**
 * Receives the tags read from a track, on the main thread.
 */
public interface TrackInfoCallback {
    /** @param info the tags, or null if the track could not be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
