/*
 * Runs playlist loading, expansion and saving on the service's single worker thread, reports each
 * outcome as a local broadcast, and writes every status change to shared preferences so other
 * components can poll it through readStatus. LOAD reads a file through a PlaylistStore, rejects it
 * when it is too old, and publishes the result as the static current playlist. EXPAND needs that
 * current playlist to exist first; it rebuilds it from four string-array resources through a
 * PlaylistExpander and can then save it. SAVE writes the current playlist to a file. CANCEL is
 * acted on in onStartCommand, so it does not wait behind queued work.
 */
package com.telretra.orthodoxmezmur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio43620_PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name below. The extras use a different prefix, so
     * receivers must match each full string exactly.
     */
    public static String getActionPrefix() {
        return "com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.";
    }

    // Actions this service can handle.
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras the client can put in intents to this service.
    private static final String EXTRA_FILENAME = "com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telretra.orthodoxmezmur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telretra.orthodoxmezmur.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries status.name() in the not-loaded and error broadcasts, so receivers learn which
     * failure happened.
     */
    private static final String EXTRA_STATUS = "com.telretra.orthodoxmezmur.PlaylistManager.extra.STATUS";

    // Actions of the broadcasts this service sends.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Preferences file and key under which the current status is persisted.
    private static final String SHARED_PREF_NAME = "com.telretra.orthodoxmezmur.Audio43620.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Assigned in onCreate and used by every broadcast method, so broadcasts rely on onCreate
     * having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent replaces it on the worker thread. Each load and each save creates a new
     * store.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by CANCEL. It stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus. Error broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance. broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audio43620_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio43620_PlaylistManager.currentPlaylist;
    }

    public Audio43620_PlaylistManager() {
        super("Audio43620_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * While status is SAVING, the store is left alone so a save under way is not marked cancelled.
     * A pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so cancellation reaches the store and
     * expander while onHandleIntent may still be busy. The intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the intent used to start this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Called with one intent at a time on the worker thread. Stays null unless a load or an
        // expansion succeeds.
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
                // sends 0, which loadPlaylist treats as no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name never reaches the store; it is reported as ERROR_LOADING
                // with no filename in the broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading and before the result is used, so a cancelled load reports
                // CANCELLED_LOADING and drops any playlist that was read.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means stale, not found or failed. The not-loaded broadcast
                // carries the status loadPlaylist set, for example STALE or NOT_FOUND.
                if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                    return;
                } else {
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist that an earlier load or setCurrentPlaylist has
                // already published.
                Playlist cachedPlaylist = Audio43620_PlaylistManager.currentPlaylist;
                if (cachedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = cachedPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveWhenFinished = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A resource id of 0 from a missing extra fails in getStringArray, which leaves
                // playlist null and so reports ERROR_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cachedPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The constructor takes only id and name; the other metadata is copied
                        // onto the expander inside the try block.
                        expander = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.name);
                        if (expander != null) {
                            try {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = cachedPlaylist.artist;
                                expander.artwork = cachedPlaylist.artwork;
                                expander.description = cachedPlaylist.description;
                                expander.genre = cachedPlaylist.genre;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException ex) {
                                playlist = null;
                            }
                        }
                    }
                }
                // A cancel that arrives during addTracks or build is reported as
                // CANCELLED_EXPANDING, even if a playlist was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist, which broadcastExpanded
                    // then also makes currentPlaylist.
                    AudioService.notifyPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastExpanded(playlist);
                    }
                    // The save runs on this same worker thread, after the expanded broadcast has
                    // been sent, and sets its own SAVING, then SAVED or ERROR_SAVING status.
                    if (saveWhenFinished) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist returns. If none has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio43620_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here (already done in onStartCommand)
            }
        }
    }

    /**
     * Returns the loaded playlist or null, and sets the status for every outcome except
     * cancellation, which onHandleIntent reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before load, so age is measured from when the request started, not from
                // when reading ended.
                long nowMillisecs = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long ageMillisecs = nowMillisecs - store.timestampMillis;
                    // Example: with a 86400000 ms limit, a timestamp 90000000 ms old gives STALE
                    // and null. A timestamp in the future gives a negative age, which also counts
                    // as stale. A limit of 0 skips the check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller sends the
                        // loaded broadcast.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    // A cancelled load is reported by the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets its own status, so receivers of the not-loaded broadcast can
                // tell it apart from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not return after a successful save falls through to ERROR_SAVING and an
     * error broadcast: null playlist, null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared store lets onDestroy see the save's store, and the SAVING
            // status keeps onDestroy from marking it cancelled.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are written together, so the in-memory status and readStatus
     * agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            String statusName = sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Reads the persisted status, not the field, so it works without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.EXPANDING == status;
    }

    /**
     * True only for LOADING or EXPANDING, the two states in which the current playlist may be
     * about to change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * True only for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Builds an explicit intent for this service with the maximum age set to 0, so the file is
     * loaded however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename ) {
        Intent intent = new Intent(ACTION_LOAD,null,context,Audio43620_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }


    /**
     * Publishes the playlist as current before sending, so any receiver that calls
     * getCurrentPlaylist gets this playlist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audio43620_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Includes the current status so receivers can tell a stale playlist from a missing file or a
     * read error.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Like broadcastLoaded, it replaces currentPlaylist before sending. Only the id is sent;
     * receivers get the playlist itself from getCurrentPlaylist.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audio43620_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Sent only after store.save returned without an exception.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always carries the status. Filename and id are added only when non-null, so receivers must
     * expect either to be missing.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


}
