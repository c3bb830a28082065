package com.telretra.orthodoxmezmur;

/**
 * What a holder of the audio cache offers its users: the folder that holds the downloaded files,
 * and the listener type for status changes of cache entries.
 */
public interface CacheServiceHolder {

    /**
     * Told when the status of the entry for key changes.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * The folder that holds the downloaded audio files.
     */
    String getDirectory();

    /**
     * The full path of a file in the cache folder, from its bare name.
     */
    default String getCachePath(String fileName) {
        // The name must be bare: "a.mp3" gives the folder plus "/a.mp3", while a null name gives
        // the folder plus "/null".
        return getDirectory() + "/" + fileName;
    }
}
