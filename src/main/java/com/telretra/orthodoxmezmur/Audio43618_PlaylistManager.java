/*
 * Runs playlist work on the background worker thread of an IntentService, one request at a time:
 * LOAD reads a saved playlist from a file, EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. A CANCEL request is
 * handled at once in onStartCommand on the main thread, so it can stop a load or expansion that is
 * already running. Each step records a PlaylistStatus both in memory and in shared preferences, so
 * the static helpers can report progress without a reference to the service. Results go out as
 * local broadcasts, and the static currentPlaylist passes the playlist between LOAD, EXPAND and
 * SAVE.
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

public class Audio43618_PlaylistManager extends IntentService 
{
  /**
   * Prefix of the action and broadcast names; other components can read it through
   * getActionPrefix.
   */
  private static final String ACTION_PREFIX = "com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.";
  
  /**
   * The last status set by updateStatus. It is volatile because onStartCommand and onDestroy read
   * it on the main thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status;
  /**
   * The most recent store created by loadPlaylist or savePlaylist; a CANCEL request and onDestroy
   * mark it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL request on the main thread and checked by LOAD and EXPAND on the worker
   * thread.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by every instance and by the package's callers. LOAD and EXPAND
   * replace it on success, EXPAND uses it as its source, and SAVE writes it.
   */
  private static Playlist currentPlaylist;
  /**
   * Assigned in onCreate; every broadcast method depends on it.
   */
  private LocalBroadcastManager broadcaster;
  
  // Action performed loading a saved playlist
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
  // Action performed expanding the playlist from resource files
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
  // Action performed saving the current playlist, if previously loaded or expanded
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
  // Action performed to cancel the current operation
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  // INTENT EXTRAS

  // Extra associated with the FILENAME of a saved playlist either loaded or saved
  public static final String EXTRA_FILENAME = "com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME";

  // Extra associated with the maximum age in milliseconds of a saved playlist, zero for no limit
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.telretra.orthodoxmezmur.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Extra associated with the status of the current operation and potentially an error
  public static final String EXTRA_STATUS = "com.telretra.orthodoxmezmur.PlaylistManager.extra.STATUS";

  // Extra associated the playlist id
  public static final String EXTRA_PLAYLIST_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.PLAYLIST_ID";
  
  // Extra associated with the resource ID of the files array
  public static final String EXTRA_FILES_RES_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.FILES_RES_ID";

  // Extra associated with the resource ID of the titles array
  public static final String EXTRA_TITLES_RES_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.TITLES_RES_ID";

  // Extra associated with the resource ID of the descriptions array
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  // Extra associated with the resource ID of the track types
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telretra.orthodoxmezmur.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Extra associated with a recently expanded playlist (prior to saving) which should trigger a save operation
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telretra.orthodoxmezmur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Broadcast fired after the playlist has been loaded
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  // Broadcast fired when no playlist could be loaded
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  // Broadcast fired after the playlist has been expanded from resource files
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  // Broadcast fired after the playlist has been saved
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  // Broadcast fired after an error occurs at any point when the service is handling a request
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  // SHARED PREFERENCE CONSTANTS

  private static final String SHARED_PREF_NAME = "com.telretra.orthodoxmezmur.Audio43618.PlaylistManager";
  /**
   * Shared preference key under which updateStatus stores the enum constant's name and readStatus
   * reads it back.
   */
  private static final String PREF_KEY_STATUS = "STATUS";

  /**
   * The name passed to the superclass labels the worker thread. The status begins as UNKNOWN in
   * memory only; nothing is written to preferences until the first updateStatus call.
   */
  public Audio43618_PlaylistManager() 
  {
    super(Audio43618_PlaylistManager.class.getSimpleName());
    this.status = PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(final Playlist playlist) 
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() 
  {
    return Audio43618_PlaylistManager.currentPlaylist;
  }

  @Override
  public void onCreate() 
  {
    super.onCreate();
    // Local broadcasts reach only receivers registered in this app's process.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() 
  {
    // A loader that is still working is marked cancelled unless a save is in progress, so an
    // unfinished save is not interrupted. Any pending or running expander is cancelled in all
    // cases.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
    {
      loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) 
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This runs on the main thread before the intent is queued. Handling CANCEL here lets it reach a
   * LOAD or EXPAND that is still running, instead of waiting behind it in the queue.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) 
  {
	if (intent != null) 
	{
      if (ACTION_CANCEL.equals(intent.getAction())) 
      {
        cancelled = true;
        if (loader != null) 
        {
          loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null) 
        {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) 
  {
    if (intent != null) 
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a saved playlist older than 86400000 ms (24 hours) counts as stale.
        // createLoadIntent passes 0, which removes the age limit.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 Hours
        Playlist pl = null;
        if (filename != null && !"".equals(filename)) 
        {
          pl = loadPlaylist(filename, maxAge);
        }
        else 
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // This check runs after loadPlaylist returns, so a cancel that arrives during the load
        // reports CANCELLED_LOADING even if a playlist was read.
        if (cancelled || (loader != null && loader.isCancelled())
        || (expander != null && expander.isCancelled())) 
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null result covers the NOT_FOUND, STALE and ERROR_LOADING statuses set by
        // loadPlaylist. The NOT_LOADED broadcast includes that status so receivers can tell which
        // one happened.
        if (pl != null)
        {
          if (pl != null) 
          {
            final Intent out = new Intent();
            out.setAction(BROADCAST_PLAYLIST_LOADED);
            out.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before the broadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            setCurrentPlaylist(pl);
            out.putExtra(EXTRA_FILENAME, filename);
            out.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcaster.sendBroadcast(out);
          }
        }
        else 
        {
          final Intent out = new Intent();
          out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          out.addCategory(Intent.CATEGORY_DEFAULT);
          out.putExtra(EXTRA_STATUS, status.name());
          out.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(out);
        }
      }
      else if (ACTION_EXPAND.equals(action)) 
      {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist pl = null;
        // Expansion needs a current playlist from an earlier LOAD or EXPAND. Without one, only
        // ERROR_EXPANDING is broadcast, with no playlist id.
        final Playlist source = getCurrentPlaylist();
        String sourceId = null;
        if (source != null) 
        {
          sourceId = source.id;
          // The four resource IDs default to 0, and getStringArray throws for an invalid ID, which
          // leaves pl null and so reports ERROR_EXPANDING.
          final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing FILENAME extra is null rather than an empty string, so the save flag can
          // still be true. savePlaylist then rejects the null name and reports ERROR_SAVING after
          // the EXPANDED broadcast.
          final boolean saveAfterExpanding = "".equals(filename)
          ? false
          : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // Always false for an empty FILENAME extra
          if (cancelled) 
          {
            // Don't even bother expanding the playlist here.
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            pl = null;
            return;
          }
          else if (source != null) 
          {
            final Resources res = getResources();
            if (res != null) 
            {
              // The new playlist keeps the source's id, name, URI, description, version and
              // existing tracks, then adds the tracks from the four resource arrays.
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (expander != null) 
              {
                try 
                {
                  final String[] files = res.getStringArray(filesId);
                  final String[] titles = res.getStringArray(titlesId);
                  final String[] descriptions = res.getStringArray(descriptionsId);
                  final String[] trackTypes = res.getStringArray(trackTypesId);
                  expander.sourceUri = source.sourceUri;
                  expander.description = source.description;
                  expander.version = source.version;
                  expander.tracks = source.tracks;
                  pl = expander
                  .addTracks(files, titles, descriptions, trackTypes)
                  .build();
                }
                catch (final Resources.NotFoundException e) 
                {
                  pl = null;
                }
              }
              else 
              {
                pl = null;
              }
            }
            else 
            {
              pl = null;
            }
          }
          // The expander can be cancelled from the main thread while it is building, so its state
          // is checked again before success is reported.
          if (expander != null && expander.isCancelled()) 
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
            return;
          }
          if (pl != null) 
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the broadcast is sent.
            AudioService.notifyPlaylistExpanded(pl);
            if (pl != null) 
            {
              final Intent out = new Intent();
              out.setAction(BROADCAST_PLAYLIST_EXPANDED);
              out.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(pl);
              out.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              broadcaster.sendBroadcast(out);
            }
            // The save runs after the EXPANDED broadcast, so receivers get a SAVED or ERROR
            // broadcast after it.
            if (saveAfterExpanding) 
            {
              savePlaylist(pl, filename);
            }
          }
          else 
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourceId);
          }
        }
        else 
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) 
      {
        updateStatus(PlaylistStatus.SAVING);
        // A null current playlist, or a missing or empty FILENAME extra, leads to ERROR_SAVING
        // inside savePlaylist.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) 
      {
        // Nothing, as this is handled in the #onStartCommand method
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
   * null and leaves the reason in status. A cancelled load sets no status here.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) 
  {
    Playlist pl = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null) 
    {
      try 
      {
        // The time is read before loading, so the time the load takes does not count toward the
        // playlist's age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) 
        {
          final long diff = now - loader.timestampMillis;
          // Example: with maxAge 86400000 and a saved timestamp 25 hours old, diff is 90000000,
          // which exceeds maxAge and gives STALE. A timestamp in the future makes diff negative,
          // which is also STALE unless maxAge is 0 or less.
          if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) 
          {
            pl = loader.createPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(pl);
          }
          else 
          {
            updateStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed()) 
        {
          // A cancelled load is reported by the caller.
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException ignore) 
      {
        // FileNotFoundException is a subclass of IOException, so this clause has to come before
        // the IOException clause to report NOT_FOUND.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) 
      {
    	e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return pl;
  }

  private void savePlaylist(final Playlist pl, final String filename) 
  {
    if (pl == null || filename == null || "".equals(filename)) 
    {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    // Replacing loader lets onDestroy see the save; onDestroy leaves it alone because the status
    // is SAVING.
    loader = new Playlist.PlaylistStore(pl);
    if (loader != null) 
    {
      try 
      {
        loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      }
      catch (final IOException e) 
      {
    	e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so the new value is stored before this method returns and
   * readStatus in other components sees it.
   */
  private void updateStatus(final PlaylistStatus status) 
  {
    this.status = status;
    writeStatus(PREF_KEY_STATUS, status);
  }

  private void writeStatus(final String key, final PlaylistStatus status) 
  {
	SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
	if (pref != null) 
	{
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) 
      {
        editor.putString(key, status.name());
        editor.commit();
      }
	}
  }

  /**
   * Returns UNKNOWN if no status has been stored. valueOf throws IllegalArgumentException if the
   * stored string is not the name of an enum constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper wrapper) 
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences pref = wrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    if (pref != null && pref.contains(PREF_KEY_STATUS)) 
    {
	  status = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

    return status;
  }

  static boolean isExpanding(final ContextWrapper wrapper) 
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * These helpers read the stored status, not the in-memory field, so callers need only a context
   * and not the running service.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper wrapper) 
  {
    final PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper wrapper) 
  {
    final PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * A maximum age of 0 makes the load accept a saved playlist of any age.
   */
  static Intent createLoadIntent(final Context context, final String filename) 
  {
    final Intent intent = new Intent(ACTION_LOAD, null,
                                     context, Audio43618_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastSaved(final String filename) 
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * The status extra carries the error or cancel reason; the filename and playlist id are added
   * only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId) 
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) 
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) 
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  public static String getActionPrefix() 
  {
    return ACTION_PREFIX;
  }
}
