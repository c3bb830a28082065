package com.telretra.orthodoxmezmur;

import android.content.Context;

/**
 * The user's player settings.
 */
public class PodcastPreferences {

    /** The player type; STREAM, the only one. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
