package com.telretra.orthodoxmezmur;

/**
 * How the audio player gets its tracks. STREAM (ordinal 0, the PLAYER_TYPE extra the screens
 * send) plays them from their location as they arrive.
 */
public enum PlayerType {
    /**
     * The screens send the ordinal, so a constant added before STREAM would change what 0 means.
     */
    STREAM
}
