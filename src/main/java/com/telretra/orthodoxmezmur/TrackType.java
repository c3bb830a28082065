package com.telretra.orthodoxmezmur;

import java.util.Locale;

/**
 * The kind of a playlist entry, as named (in any case) in a screen's track-types array.
 */
public enum TrackType {
    /** A file under the playlist's asset folder. */
    ASSET,
    /** An audio file on the web, which can be downloaded. */
    AUDIO,
    /** A live stream. */
    STREAM,
    /** An .m3u or .pls list that the expander replaces with its entries. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** The type named by an entry of a track-types array, e.g. "Asset". */
    static TrackType parse(String name) {
        // Trimmed and upper-cased in the root locale so any case matches; a name that is no
        // constant makes valueOf throw IllegalArgumentException.
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }
}
