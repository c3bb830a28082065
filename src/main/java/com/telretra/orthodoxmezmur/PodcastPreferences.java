package com.telretra.orthodoxmezmur;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences {

    /**
     * The chosen player type, stored by name under "player_type"; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
