package com.telretra.orthodoxmezmur;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: whether the track is downloaded, the name of its file in the
 * cache folder, its status and its progress.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed serial version id; changing it makes entries serialized under the old id unreadable.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    /**
     * The file's name inside the cache folder, or null when none was recorded.
     */
    public String fileName;
    /**
     * A new or empty() entry is NONE, not downloaded, with progress 0 and no fileName.
     */
    public Status status = Status.NONE;
    /**
     * The progress kept for the track; the screens reset it to 0 to play it from the start.
     */
    public int progress;

    /**
     * A blank entry, standing in for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
