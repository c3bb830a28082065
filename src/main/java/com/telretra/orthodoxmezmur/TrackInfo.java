package com.telretra.orthodoxmezmur;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a tag the file lacks is null.
 */
public class TrackInfo {

    public String artist;
    public String album;
    /**
     * The file's own text, not checked to be a number.
     */
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
