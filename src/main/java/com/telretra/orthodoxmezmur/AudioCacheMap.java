package com.telretra.orthodoxmezmur;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map from track URL to its CacheItem. It holds at most capacity entries: a new
 * entry beyond that drops the oldest one and deletes its downloaded file, which is reported to
 * deleteListener. Saved and read back with Java serialisation; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A map that holds nothing, used as a "no map yet" mark.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of the result of each file deletion done by the map.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Transient, so both listeners are null on a map from readFrom until they are set again.
     */
    public transient volatile CacheServiceHolder.StatusCallback statusListener;
    public transient volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order, not access order: updating an entry does not make it newer, so eviction
     * drops the first-added key.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Folds the entries of other into this map. For a key in both, other's status and progress
     * win, and its file too when it has one recorded.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copied under other's lock and released before this lock is taken, so two maps merging
        // into each other never hold both locks.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem from = e.getValue();
                // Adding a missing key here can evict, and delete the file of, this map's oldest
                // entry.
                CacheItem item = entry(e.getKey());
                item.status = from.status;
                item.progress = from.progress;
                // When other has no file, this map keeps its own file name and downloaded flag.
                if (from.fileName != null) {
                    item.fileName = from.fileName;
                    item.downloaded = from.downloaded;
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Sets the status, adding the entry when missing, and tells statusListener.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        // Read once, so the listener cannot become null between the check and the call. It runs
        // under this map's lock.
        CacheServiceHolder.StatusCallback l = statusListener;
        if (l != null) l.onStatusChanged(key, status);
    }

    /**
     * The entry's status, NONE for a missing entry.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /**
     * Whether the entry is downloaded to a recorded file.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // An empty file name counts as no file.
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The full path of the entry's file, "" when none is recorded.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Does not check downloaded or that the file exists; see hasFile.
        return item != null && item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * Records the file for the entry; only its name is kept, as it lies in the cache folder.
     */
    public synchronized void setFilePath(String key, String path) {
        // Any folder in path is dropped; getFilePath rebuilds the path under getDirectory().
        entry(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder for the URL: its hash, then the last part of its path.
     */
    public String createFilePath(String key) {
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps equal file names from different URLs apart. A negative hash
        // gives 8 hex digits.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * The entry itself, or CacheItem.empty() for a missing key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        entry(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * The name of the entry's file, "" when none is recorded.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The folder that holds the downloaded files (see NetworkChecker).
     */
    public String getDirectory() {
        return NetworkChecker.getCacheDirectory();
    }

    /**
     * The entry for key, added when missing; past capacity the oldest entry goes.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Only a new key can push the size past capacity, so at most one entry goes per call.
            if (items.size() > capacity) removeOldest();
        }
        return item;
    }

    private void removeOldest() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Never empty here: removeOldest runs only right after a put.
        Map.Entry<String, CacheItem> oldest = it.next();
        it.remove();
        CacheItem item = oldest.getValue();
        // Only downloaded entries with a file have it deleted. The result is reported whether or
        // not delete succeeded.
        if (item.downloaded && item.fileName != null) {
            File file = new File(getDirectory(), item.fileName);
            boolean success = file.delete();
            DeleteListener l = deleteListener;
            if (l != null) l.onDeleted(oldest.getKey(), file.getPath(), success);
        }
    }

    /**
     * Holds the map's lock so the entries cannot change mid-write. Capacity and items are written;
     * the listeners are not.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Reads a map written by writeTo.
     */
    static AudioCacheMap readFrom(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    /**
     * Writes this map to file, replacing what it held.
     */
    void writeTo(File file) throws IOException {
        // FileOutputStream truncates the file first.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        }
    }
}
