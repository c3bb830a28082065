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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio43619_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all derive from this prefix; getActionPrefix exposes it so
	 * callers can match them.
	 */
	private static final String ACTION_PREFIX = "com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.";
	/**
	 * Starts this service to load a playlist from a file.
	 *
	 * @see #createLoadIntent(android.content.Context, String)
	 */
	public static final String ACTION_LOAD = 	ACTION_PREFIX + "action.LOAD";
	/**
	 * Expands the current playlist with the tracks given by resource arrays.
     *
     * @see  #currentPlaylist
	 */
	public static final String ACTION_EXPAND = 	ACTION_PREFIX + "action.EXPAND";

	/**
	 * Saves the current playlist to a file.
     *
     * @see #currentPlaylist
	 */
 	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancels an existing running action
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use a prefix without "Audio43619", so extra keys differ from the action names in
	 * form.
	 */
	private static final String EXTRA_PREFIX = "com.telretra.orthodoxmezmur.PlaylistManager.extra.";
	/**
	 * The filename of the playlist.
     * <p>
     * For ACTION_EXPAND, the expanded playlist is saved to this file
     * when EXTRA_SAVE_AFTER_EXPANDING is set
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Used with {@link #ACTION_LOAD}: the maximum age of the playlist in milliseconds.
     *
     * If the playlist is found to be older than this
     * setting, then a {@link PlaylistStatus#STALE} status is set.
     * A value of zero or less disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Default of one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used when EXTRA_MAX_AGE_MILLISECS
     * is absent.
     */
    private static final long EXTRA_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * The file resource ID specifying the array of track filenames.
     * Only used when expanding a playlist via ACTION_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * The titles resource ID specifying the array of track titles.
     * Only used when expanding a playlist via ACTION_EXPAND.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * The descriptions resource ID specifying the array of track descriptions.
     * Only used when expanding a playlist via ACTION_EXPAND.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * The track types resource ID  specifying the array of track types.
     * Only used when expanding a playlist via ACTION_EXPAND.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * When set to true, this saves the expanded playlist after expansion
     * is complete, using the filename provided with EXTRA_FILENAME
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * A broadcast message is sent when a playlist is loaded successfully.
     *
     * Objects of the loaded playlist can be accessed via the static
     * variable {@literal Audio43619_PlaylistManager#getCurrentPlaylist()}
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * A broadcast message is sent when a playlist is NOT loaded successfully.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * A broadcast message is sent when a playlist is saved successfully.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	/**
	 * A broadcast message is sent when a playlist is expanded successfully.
	 *
	 * Objects of the expanded playlist can be accessed via the static
	 * variable {@literal Audio43619_PlaylistManager#getCurrentPlaylist()}
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * A broadcast message is sent when the PlaylistManager service encounters an error
     * in loading, saving or expanding a playlist
     */
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * An identifier for the playlist object that a broadcast message is reporting on
	 */
	private static final String BROADCAST_EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * A status flag for the playlist that a broadcast message is reporting on
	 */
	private static final String BROADCAST_EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

    /**
     * The latest playlist object loaded and in current use
     */
    private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand runs on the main thread and may cancel these while
	 * onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL and never reset, so once set every later intent handled by this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value persisted to shared preferences; broadcasts read this field for their
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio43619_PlaylistManager() {
		super("Audio43619_PlaylistManager");
	}

    /**
     * Shared across instances and threads without synchronization; the broadcast helpers set it
     * before notifying listeners.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a service stop does not abandon a write
        // midway.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation requests right away instead of
        // waiting for them in the intent queue
        if (null != intent) {
			// Runs before the intent is queued, so a cancel reaches a long load or expand already
			// in progress on the worker thread.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The cancel intent is still passed to super below and queued; onHandleIntent then
                // ignores it.
                stopSelf();
            }
		}

        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays empty for ACTION_EXPAND unless EXTRA_FILENAME is given, and may become null from
		// getStringExtra.
		String filename = "";
		Playlist playlist = null;
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        EXTRA_DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					// Invalid (or absent) filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, in which case the error broadcast carries no
                    // filename extra.
                    broadcastError(filename, null);
					return;
				}

                // If the PlaylistManager was called to shutdown midway during the
                // loading and parsing operations, then broadcast the cancellation
                // as the final event
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

				if (playlist != null) {
                    // Broadcast a notification that the playlist has been
                    // successfully loaded from a file
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING results; the status extra
                    // tells them apart.
                    broadcastPlaylistNotLoaded(filename);
                }
			} else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Captured once so a concurrent setCurrentPlaylist cannot change the source midway
                // through expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = "";
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
						trackTypesResId = 0;
                boolean saveExpandedPlaylist = false;

				if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveExpandedPlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If the PlaylistManager was called to shutdown midway
					// during the loading and parsing operations, then
					// broadcast the cancellation as the final event
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// Created before the resource arrays are read, so a cancel arriving
							// during reading can reach this expander.
							playlistExpander =
									new Playlist.
											PlaylistExpander(sourcePlaylist.id,
											sourcePlaylist.name);

							if (playlistExpander != null) {
								// A resource ID left at the default of 0 makes getStringArray
								// throw Resources.NotFoundException, which leaves playlist null
								// and so reports ERROR_EXPANDING.
								try {
									final String[] filenames = res
											.getStringArray(filesResId);
									final String[] titles = res
											.getStringArray(titlesResId);
									final String[] descriptions = res
											.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(
                                            trackTypesResId);

									playlistExpander.filenameBase = sourcePlaylist.filenameBase;
									playlistExpander.isStream = sourcePlaylist.isStream;
									playlistExpander.extension = sourcePlaylist.extension;
									playlistExpander.location = sourcePlaylist.location;

									// The expander is built from the source's id and name, so the
									// expanded playlist keeps the source identity.
									playlist = playlistExpander
												.addTracks(filenames, titles,
													descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									playlist = null;
								}
							}
						}
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
					return;
				}

                // If the PlaylistManager was called to shutdown midway during the
                // expanding operation, then broadcast the cancellation as the final event
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

				if (playlist != null) {
                    // Broadcast a notification that the playlist was expanded successfully
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before currentPlaylist is
                    // replaced by the broadcast below.
                    AudioService.notifyPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveExpandedPlaylist) {
                        // Saving runs only after the expanded broadcast, and its status replaces
                        // EXPANDED.
                        savePlaylist(playlist, filename);
                    }
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				// currentPlaylist may be null; savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
	}

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistStore();
		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

				// Loading was cancelled or did not complete
				if (playlistLoader.isCancelled() ||
                        playlistLoader.hasFailed()) {
					// A cancelled load is reported by the caller.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

                final long playlistAge = currentTimeMillis - playlistLoader.timestampMillis;
                // A negative age means a timestamp in the future and is also treated as stale.
                // Example: with max age 86,400,000 and age 90,000,000, the status is STALE and
                // null is returned.
                if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
					// The playlist is created only when fresh; stale playlists are never
					// materialised.
					playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so a later onDestroy sees this save-mode loader together
            // with the SAVING status.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written synchronously to disk so other components can read it via
     * getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                "com.telretra.orthodoxmezmur.Audio43619.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until written, so a status read right after is current; this runs
                // on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
     * valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = cw.getSharedPreferences(
                "com.telretra.orthodoxmezmur.Audio43619.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final String statusKey = "STATUS";
            if (preferences.contains(statusKey)) {
                String statusValue = preferences
                        .getString(statusKey, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        // EXPANDING counts as loading here, and in isSaving it counts as saving, since expansion
        // may end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static Intent createLoadIntent(Context context, String filename) {
		Intent retVal = new Intent(
				Audio43619_PlaylistManager.ACTION_LOAD,
                null, context,
				Audio43619_PlaylistManager.class);
		retVal.putExtra(Audio43619_PlaylistManager.EXTRA_FILENAME,
				filename);
        // A max age of 0 disables the staleness check, so playlists loaded through this intent are
        // never STALE.
        retVal.putExtra(Audio43619_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return retVal;
	}

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio43619_PlaylistManager.BROADCAST_EXTRA_STATUS, status.name());
        intent.putExtra(Audio43619_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // see the new one.
            Audio43619_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(Audio43619_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audio43619_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio43619_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio43619_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(Audio43619_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Either id may be null and is then omitted from the broadcast; the status extra is always
     * present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio43619_PlaylistManager.BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio43619_PlaylistManager.EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio43619_PlaylistManager.BROADCAST_EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
