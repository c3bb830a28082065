/*
 * Keeps the in-memory map of audio download states for one named cache file. It drives download,
 * save and load work by starting other services and reacting to their local broadcasts. Commands
 * arrive through onStartCommand or the bound methods, and replies from the downloader, saver,
 * loader and updater come back to four receivers registered in onCreate. Each reply is matched to
 * its work through currentFile, savingFile, loadingFile or pendingDownloads, then re-broadcast
 * under the cache's own actions. Maps are shared through a static registry keyed by cache file
 * name, and a count of active downloads decides when the current map is saved and the foreground
 * notification is removed.
 */
package com.telretra.orthodoxmezmur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHolder {
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the live map belongs to, empty until setCurrentFile first runs. A
     * downloader reply whose AUDIO_CACHE_FILENAME equals it is handled as current even when the
     * live map lacks the key.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is running, cleared by that save's SAVED, CANCELLED or ERROR
     * reply. While it is set, startSaver refuses a second save of the same name, so overlapping
     * saves of one file are dropped rather than queued.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is running, cleared by its reply. loadAndMerge never sets
     * it, so merge loads don't block, and aren't blocked by, a plain load.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends. Each of the saver's three replies starts the
     * loader for it when it is non-empty, and startLoader clears it when it starts that same name.
     */
    private String queuedFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Gets the outcome of file deletions made by AudioCacheMap. Success goes out as DELETED with
     * key and path, and failure goes out as ERROR with a readable message. It is set on every map
     * this service makes or adopts and is detached in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (key, path, status) -> {
        if (status) broadcastDeleted(key, path);
        else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The live map for currentFile. onCreate replaces it if it is null or the shared EMPTY map,
     * loads and file switches swap in a registered map, and onDestroy sets it to null, after which
     * the accessors return their defaults.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Together with lastSaveTime this decides hasPendingChanges. Any status change or successful
     * load after the start of the last save that ended in SAVED counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save began, copied to lastSaveTime only on that save's SAVED reply.
     * Example: a save starts at 1000, a status changes at 1500 and SAVED arrives at 2000;
     * lastSaveTime becomes 1000, lastChangeTime 1500 is greater, so the change made during the
     * save still counts as unsaved.
     */
    private long saveStartTime;
    /**
     * Registry of maps by cache file name. It is static, so every instance in the process shares
     * it; registerCache creates it lazily and getCache reads it. A save puts the map here before
     * starting the saver, because the saver intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys handed to the downloader, or reported DOWNLOADING, whose final reply hasn't been
     * handled yet. It is null rather than empty; each removal that empties it sets it back to
     * null, and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * This counts the downloads that raised the foreground notification. It goes up in
     * enqueueDownload when a download is handed to the downloader, and it never drops
     * below 0. Reaching 0 saves the cache and removes the notification.
     */
    private int activeDownloadCount;
    LocalBroadcastManager broadcastManager;
    /**
     * Optional listener told of each status change after the broadcast is sent; when it is null,
     * only the broadcast goes out.
     */
    private CacheServiceHolder.StatusCallback externalStatusListener;

    /**
     * Installed as the statusListener of each map this service adopts. Stamping lastChangeTime
     * first is what lets hasPendingChanges see any status change, so saveCurrentIfChanged and
     * ONLY_IF_CHANGED saves pick it up. The broadcast carries the status enum's name and the key
     * under FILE.
     */
    private StatusCallback statusCallback = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent i = new Intent();
        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.STATUS", status.name());
        i.putExtra("com.telretra.orthodoxmezmur.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
        if (externalStatusListener != null) externalStatusListener.onStatusChanged(key, status);
    };

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        // Each receiver is registered only while its field is null, so a repeated onCreate doesn't
        // register it twice. savingFile and loadingFile are reset to empty alongside, so a stale
        // name can't block startSaver or startLoader.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on, and the builder's "audio_cache" id must match this
        // channel for the download notification to show. Low importance, with no lights,
        // vibration, badge or lock-screen content, keeps the frequent progress updates quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel nc = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        // The listener is attached here rather than in the field initializer because
        // statusCallback is declared after cache, so it is still null when the cache initializer
        // runs.
        cache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            // The filter includes CATEGORY_DEFAULT, so replies that carry that category still
            // match; an intent with a category the filter lacks would not be delivered.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.telretra.orthodoxmezmur.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telretra.orthodoxmezmur.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telretra.orthodoxmezmur.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telretra.orthodoxmezmur.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telretra.orthodoxmezmur.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter); // Registers the receiver and its intent filters
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter); // Registers the receiver and its intent filters
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telretra.orthodoxmezmur.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Handles the saver's three outcomes. Each acts only when the reply names savingFile, so
     * replies for saves this instance didn't start are ignored. Each clears savingFile so the file
     * can be saved again, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telretra.orthodoxmezmur.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
                // lastSaveTime is set only here, on a SAVED reply for the file this instance asked
                // to save, to the time that save was started.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    // Re-sent as the cache's own SAVED action, which createStatusFilter includes,
                    // so screens hear saves without listening to the saver itself.
                    i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telretra.orthodoxmezmur.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.telretra.orthodoxmezmur.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.telretra.orthodoxmezmur.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The saver's error reply isn't forwarded; screens get a generic ERROR with an
                    // empty FILE extra.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by MERGE_AND_DELETE. Merge replies come from
     * loadAndMerge, which doesn't set loadingFile, so they aren't checked against it. Plain
     * replies act only for currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache with our cache and then delete the file
                        boolean result = false;
                        // The current file is never merged into itself and deleted.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFile)) {
                            // The loaded map must be in the registry under the file's name.
                            // Without it nothing is merged, the file is kept and no LOADED is
                            // sent.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteCallback;
                                    loadedCache.statusListener = statusCallback;
                                    // The live map's items go into the loaded map, which then
                                    // becomes the live map and is registered under currentFile
                                    // rather than under the loaded file's name.
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.mergeFrom(cache);
                                    }
                                    cache = loadedCache;
                                    registerCache(currentFile, cache);
                                }
                                // Once merged, the source file is deleted in the background,
                                // marked not found so loadAndMerge won't request it again, and
                                // dropped from the registry. The delete callback is empty, so a
                                // failed delete goes unreported.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(success -> { }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) cacheMaps.remove(filename);
                                }
                                result = true;
                            }
                        }
                        if (result) {
                            // Stamping the change time makes the merged items count as unsaved, so
                            // the next saveCurrentIfChanged writes them to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Replace our cache with the newly loaded cache
                        if (filename.equals(currentFile)) {
                            // With merge set, the live map's items join the map registered for
                            // this file before it becomes live; when nothing is registered,
                            // switchCache makes and registers a fresh map instead.
                            switchCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFile is cleared only after the switch, because switchCache
                            // may call startLoader, which skips a name equal to loadingFile.
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // The user has moved to another file, but this load has still ended
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
                // Only the plain load still in progress is reported as cancelled; other
                // cancellations are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
                // For merge loads, a missing file is remembered in preferences so loadAndMerge
                // stops asking for it; no broadcast is sent.
                if (intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.telretra.orthodoxmezmur.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast and without marking the
                // file, so a later loadAndMerge may try the same file again.
                if (!intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Turns downloader replies into map updates and cache broadcasts. A reply counts when it was
     * started for currentFile or the live map already knows the key. Other replies are ignored,
     * except DOWNLOADED, which is also forwarded to the updater for the cache file named in the
     * reply.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The downloader returns the name enqueueDownload put in the request, so it still
            // identifies the owning cache file after setCurrentFile has moved on.
            final String cacheFilename = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.AUDIO_CACHE_FILENAME");

            final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.telretra.orthodoxmezmur.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        String path = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.TO_PATH");
                        // The key joins pendingDownloads here too, without raising
                        // activeDownloadCount. Adding a key that is already present changes
                        // nothing, since it is a set.
                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        addPending(from);
                        Intent i = new Intent();
                        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", from);
                        i.putExtra("com.telretra.orthodoxmezmur.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.telretra.orthodoxmezmur.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        String path = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.TO_PATH");
                        cache.setDownloaded(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires here only for replies that the live map handles;
                        // otherwise it is left to the updater's SAVED reply.
                        if (intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // autoplay failed
                                }
                            }
                        }
                        // wasPending is read before the key is removed; removing it first would
                        // make isPending false, and the counter would never drop for keys that
                        // aren't current.
                        boolean wasPending = isCurrent || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, path);
                        if (wasPending) {
                            // Example: two downloads raise the count to 2. The first reply drops
                            // it to 1 and keeps the notification. The second drops it to 0, saves
                            // the map if it changed and removes the notification. A stray reply
                            // after that would reach -1 and is clamped back to 0.
                            if (--activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                                // We no longer need the foreground notification
                            }
                        }
                    }
                    if (!isCurrent) {
                        // Let the updater record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.TO_PATH");
                        // All three values are needed to update the other file; if any is missing,
                        // the download isn't recorded outside the live map.
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && from != null && !from.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            final Intent updater = new Intent("com.telretra.orthodoxmezmur.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras, including AUTOPLAY, are carried over so the
                            // updater's SAVED reply can fire autoplay, unless it fired above.
                            if (intent != null) updater.putExtras(intent.getExtras());
                            if (cache.contains(from)) updater.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false);
                            updater.putExtra("com.telretra.orthodoxmezmur.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updater.putExtra("com.telretra.orthodoxmezmur.extra.KEY", from);
                            updater.putExtra("com.telretra.orthodoxmezmur.extra.PATH", toPath);
                            // Started as a foreground service so it may run while the app is in
                            // the background on API 26 and later; ContextCompat uses plain
                            // startService below that level.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            // Updates the foreground notification in place: the id matches startForeground and the
            // builder is shared, so only the text and the bar change.
            if ("com.telretra.orthodoxmezmur.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        long progress = intent.getLongExtra("com.telretra.orthodoxmezmur.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telretra.orthodoxmezmur.extra.TOTAL_BYTES", 0);
                        // Show only the file name part of the target path
                        String filename = "";
                        String toPath = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.TO_PATH");
                        if (toPath != null) {
                            // Example: "dir/sub/a.mp3" shows "a.mp3". A path without '/' falls
                            // back to the last backslash, and one with neither is shown whole.
                            int lastslash = toPath.lastIndexOf('/');
                            if (lastslash < 0) lastslash = toPath.lastIndexOf('\\');
                            if (lastslash >= 0) filename = toPath.substring(lastslash + 1);
                            else filename = toPath;
                        }
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Sets CANCELLED, which the status listener broadcasts, then does the same pending and
            // counter bookkeeping as DOWNLOADED, with no further broadcast.
            if ("com.telretra.orthodoxmezmur.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                                // We no longer need the foreground notification
                            }
                        }
                    }
                }
            }
            if ("com.telretra.orthodoxmezmur.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        String err = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.ERROR_MESSAGE");
                        // A non-empty downloader message goes out in the FILE extra of the cache's
                        // ERROR broadcast; without one, broadcastError sends an empty FILE.
                        if (err != null && err.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.telretra.orthodoxmezmur.extra.FILE", err);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        // Same pending and counter bookkeeping as CANCELLED, so a failed download
                        // also lets the notification close once no others remain.
                        if (isCurrent || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                                // We no longer need the foreground notification
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only keep the service started.
     * START_NOT_STICKY tells the system not to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telretra.orthodoxmezmur.AudioCache.action.START")) {

        } else if (action.equals("com.telretra.orthodoxmezmur.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given; if both
            // are empty, saveCache and startLoader ignore the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless something changed after the start
            // of the last save that ended in SAVED.
            if (!intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
                saveCache(filename);
        } else if (action.equals("com.telretra.orthodoxmezmur.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.telretra.orthodoxmezmur.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.telretra.orthodoxmezmur.AudioCache.action.DOWNLOAD")) {
            String from =
                    intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here; callers learn the outcome only from broadcasts
            // such as ALREADY_IN_CACHE, DOWNLOADING or DOWNLOADED.
            enqueueDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.telretra.orthodoxmezmur.AudioCache.action.DELETE")) {
            String from =
                    intent.getStringExtra("com.telretra.orthodoxmezmur.extra.FROM_URI");
            deleteDownload(from);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more download and posts the notification as foreground under the id
     * that progress updates reuse. The matching decrements are in the receivers' DOWNLOADED,
     * CANCELLED and ERROR paths.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves whether or not anything changed, unlike saveCurrentIfChanged. It is used before
     * leaving a file, so that file's map stays registered and goes to the saver.
     */
    private void persistCurrent() {
        // Register the current cache and save it
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Goes to the saver only when hasPendingChanges is true; an empty currentFile makes startSaver
     * do nothing.
     */
    private void saveCurrentIfChanged() {
        if (hasPendingChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips empty names, a null map and a file already being saved. The map is registered first
     * because the saver intent carries only the name. saveStartTime is taken here so the SAVED
     * handler can set lastSaveTime to the start of this save.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(savingFile)) {
            Intent sv = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            sv.putExtra("com.telretra.orthodoxmezmur.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, sv);
        }
    }

    /**
     * Skips empty names and the file already loading. It neither registers nor replaces the live
     * map; the LOADED handler swaps maps only if the name still equals currentFile when the reply
     * arrives.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent ld = new Intent(this, AudioCacheLoader.class);
            ld.putExtra("com.telretra.orthodoxmezmur.extra.FILENAME", filename);
            loadingFile = filename;
            startService(ld);
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * Null or empty paths are ignored. A null map removes the entry, since ConcurrentHashMap
     * doesn't accept null values.
     */
    public static void registerCache(String path, AudioCacheMap cache) {
        if (path != null && path.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) cacheMaps.put(path, cache);
                else cacheMaps.remove(path);
            }
        }
    }

    /**
     * The cache's broadcasts that a screen listens to, to redraw the cache states of its rows.
     */
    static IntentFilter createStatusFilter() {
        IntentFilter filter = new IntentFilter("com.telretra.orthodoxmezmur.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.DOWNLOADING");
        filter.addAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.DELETED");
        filter.addAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.CANCELLED");
        filter.addAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.LOADED");
        filter.addAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.SAVED");
        filter.addAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Returns null for an empty name, before anything is registered, or for an unknown name; the
     * callers in this class check for null before using the result.
     */
    public static AudioCacheMap getCache(String path) {
        return (path == null || path.length() == 0 || cacheMaps == null) ?
                null : cacheMaps.get(path);
    }

    /**
     * Requires a non-null name. Skips files marked not found and the current file. Because
     * loadingFile isn't set, several merge loads can run at once, and their replies take the
     * MERGE_AND_DELETE branches.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)
                && !filename.equals(currentFile)) {
            Intent ld = new Intent(this, AudioCacheLoader.class);
            ld.putExtra("com.telretra.orthodoxmezmur.extra.FILENAME", filename);
            ld.putExtra("com.telretra.orthodoxmezmur.extra.MERGE_AND_DELETE", true);
            startService(ld);
        }
    }

    /**
     * With no registered map, a fresh empty one becomes live, is registered and the loader is
     * started, so the merge flag has no effect there. A registered map gets this service's
     * listeners, takes in the old live map's items when merge is set, and becomes live.
     * currentFile changes last in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap registeredCache = getCache(filename);
        if (registeredCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            registeredCache.deleteListener = deleteCallback;
            registeredCache.statusListener = statusCallback;
            if (merge && cache != null && registeredCache != cache)
                registeredCache.mergeFrom(cache);
            cache = registeredCache;
        }
        currentFile = filename;
    }

    /**
     * Requires a non-null name; an empty name is ignored and the same name returns at once.
     * Leaving a named file first registers and saves its map, then switches without merging so its
     * items don't carry into the next file. With no file yet, the switch merges, so items gathered
     * before any file was chosen join the registered map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile != null && currentFile.length() > 0) {
                    persistCurrent();
                    switchCache(filename, false);
                } else {
                    switchCache(filename, true);
                }
            } else {
                switchCache(filename, false);
            }
        }
    }

    /**
     * Equal times count as saved. Both start at 0, so a fresh service reports no changes until the
     * first status change or merge.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use; adding a key already present stores it once.
     */
    private void addPending(String from) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }

    final boolean isPending(String from) {
        return pendingDownloads != null && from != null
                && pendingDownloads.contains(from);
    }

    /**
     * Plain request for a key: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String from) {
        return enqueueDownload(from, false, false, null);
    }

    /**
     * Built once and reused, so enqueueDownload and the progress updates change only the text and
     * progress of one builder. The channel id must match the one created in onCreate, and alerting
     * only once keeps repeated notify calls silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or was handed to the
     * downloader. It returns false when there is no network, no cache or no URI.
     */
    public final boolean enqueueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean pending = isPending(from);
        if (pending) {
            // Don't enqueue a download that's already in the list
            return true;
        }
        if (cache != null && from != null && from.length() > 0) {
            // A file that is recorded but missing on disk falls through to a fresh download, as
            // does any request with overwrite set.
            if (!overwrite && cache.hasFile(from)) {
                String path = cache.getFilePath(from);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            boolean result = false;
            // Offline requests return false without touching the item's status.
            if (NetworkChecker.isOnline()) {
                cache.setStatus(from, CacheItem.Status.QUEUED);

                // Creates the cache directory if needed before createFilePath picks the target,
                // and the path is stored in the map before the request is built.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String path = cache.createFilePath(from);

                cache.setFilePath(from, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", from);
                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.TO_PATH", cache.getFilePath(from));
                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", autoplay);
                // currentFile travels with the request and comes back in every reply, which is how
                // the receiver tells replies for the live file from those for a file left since.
                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the existing-file check above runs.
                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.telretra.orthodoxmezmur.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("").build();
                // The counter rises and the foreground notification is posted before the
                // downloader starts; the key is marked pending after, and a DOWNLOADING reply adds
                // it again harmlessly.
                showForegroundNotification(notification);
                startService(downloadIntent);
                addPending(from);
                result = true;
            }
            return result;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED reply then sets
     * the status and settles the counter, so nothing changes here directly.
     */
    public final void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            CacheItem.Status status = cache.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancel = new Intent("com.telretra.orthodoxmezmur.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", from);
                cancel.putExtra("com.telretra.orthodoxmezmur.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.telretra.orthodoxmezmur.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true once a delete is attempted for a known file, even if its path is empty. Returns
     * false when offline or when there is no map, key or recorded file. A file already gone from
     * disk is marked not downloaded and READY without a DELETED broadcast.
     */
    public final boolean deleteDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            if (NetworkChecker.isOnline() && cache.hasFile(from)) {
                String path = cache.getFilePath(from);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // The result may come after onDestroy has cleared cache, so it uses this map.
                    final AudioCacheMap map = cache;
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(success -> {
                            if (success) {
                                map.setDownloaded(from, false);
                                map.setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setDownloaded(from, false);
                        cache.setStatus(from, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The accessors for bound clients each delegate to the live map and return an empty default
     * once onDestroy has set it to null.
     */
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean hasFile(String key) {
        if (cache != null) {
            return cache.hasFile(key);
        }
        return false;
    }

    /**
     * These setters do nothing when the live map is null, so calls made after onDestroy are
     * silently lost.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Size argument given to every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no reply is handled during teardown. Clearing
     * savingFile before saveCurrentIfChanged keeps a save still marked as running for currentFile
     * from blocking this last one. Listeners are then detached, so the map, which stays in the
     * static registry, no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * All cache broadcasts go through the local manager with CATEGORY_DEFAULT and use actions that
     * createStatusFilter includes, so one receiver on a screen hears all of them.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent i = new Intent();
        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", key);
        i.putExtra("com.telretra.orthodoxmezmur.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        final Intent i = new Intent();
        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", key);
        i.putExtra("com.telretra.orthodoxmezmur.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        final Intent i = new Intent();
        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent i = new Intent();
        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", key);
        i.putExtra("com.telretra.orthodoxmezmur.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error with an empty FILE extra and no message; broadcastErrorMessage carries both
     * the key and a message.
     */
    final void broadcastError() {
        final Intent i = new Intent();
        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        final Intent i = new Intent();
        i.setAction("com.telretra.orthodoxmezmur.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telretra.orthodoxmezmur.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.telretra.orthodoxmezmur.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Handles the updater's replies for downloads that finished while their cache file wasn't
     * current. SAVED fires autoplay when the forwarded extras still ask for it and always
     * broadcasts DOWNLOADED. All three replies settle pending and the counter while the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telretra.orthodoxmezmur.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.PATH");
                    if (intent.getBooleanExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // autoplay failed
                            }
                        }
                    }
                    // Keys the live map didn't know stay pending through DOWNLOADED, so their
                    // counter step happens here instead of in the downloader receiver.
                    boolean wasPending = isPending(from);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, path);
                        if (--activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                            // We no longer need the foreground notification
                        }
                    } else {
                        broadcastDownloaded(from, path);
                    }
                }
            } else if ("com.telretra.orthodoxmezmur.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (--activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                            // We no longer need the foreground notification
                        }
                    }
                }
            } else if ("com.telretra.orthodoxmezmur.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (--activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                            // We no longer need the foreground notification
                        }
                    }
                }
            }
        }
    }

    /**
     * Stored in private preferences as "notfound_" plus the name; apply writes in the background,
     * and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String cachefilename) {
        if (cachefilename != null && cachefilename.length() > 0) {
            SharedPreferences pref =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cachefilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or a file never marked.
     */
    private static boolean isMarkedNotFound(Context context, String cachefilename) {
        boolean result = false;
        if (cachefilename != null && cachefilename.length() > 0) {
            SharedPreferences pref =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                result = pref.getBoolean("notfound_" + cachefilename, false);
            }
        }
        return result;
    }
}
