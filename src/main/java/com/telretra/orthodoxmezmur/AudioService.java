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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with the platform MediaPlayer. The screens bind to it
 * (with any action) and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells
 * them what happens through local broadcasts and shows a notification while a track is loaded.
 * Everything runs on the main thread except the playlist managers' notify calls.
 */
public class AudioService extends Service {

    /** The player's state; the STATE_CHANGED broadcast carries its name(). */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.telretra.orthodoxmezmur.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' notify calls reach on the main thread. */
    private static AudioService instance;

    /** The position in ms the next prepared track starts at, when restoring is on. */
    public int startPosition;
    private boolean restorePosition = true;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    /** An autoplay request waiting for its playlist to load: the playlist's id and the track. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver loadFailedReceiver;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set and cleared on the main thread, where the posted notify calls read it.
        instance = this;
        NetworkChecker.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26. An existing channel keeps the user's settings when created
        // again.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a preparing one ignores PAUSE.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                showNotification();
            }
        } else if (ACTION_STOP.equals(action)) {
            // Also calls stopSelf, though bound screens keep the service alive.
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL, unlike the AUTOMATIC advance on completion, tells Playlist the user asked
            // for the next track.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system will not restart the service after it is killed, so intent is never a null
        // redelivery.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Unregisters any waiting load-failure receiver.
        listenForLoadFailure(null);
        releasePlayer();
        if (playlist != null) {
            // Screens still holding the playlist see it stopped.
            playlist.playbackState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the held playlist (-1: its current track, else the first), resuming it
     * when it is the paused track. An autoplay request for a playlist not held sends its
     * PLAYLIST_LOAD_INTENT and plays once the manager reports the list loaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null PLAYLIST_ID plays the held playlist. Only a different id waits for a load.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            setNowPlayingText(title != null ? title : "");
            listenForLoadFailure(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent is reported like a failed load.
                loadFailed();
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: current index -1 (none) gives 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes only the paused track itself; any other index starts afresh.
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            showNotification();
        } else {
            playTrack(index);
        }
    }

    /**
     * Starts preparing the track at index: an asset from the playlist's asset folder, a
     * downloaded track from its cached file, anything else from its URL.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // A direct play cancels a waiting autoplay, so a later load will not jump tracks.
        pendingPlaylistId = null;
        listenForLoadFailure(null);
        // The old player is released first, so its listeners can no longer fire.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            // startPosition is used once, then cleared, so later tracks start at 0.
            if (restorePosition && startPosition > 0) {
                mp.seekTo(startPosition);
            }
            startPosition = 0;
            mp.start();
            setState(PlaybackState.Playing);
            showNotification();
        });
        player.setOnCompletionListener(mp -> {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail();
            // True marks the error handled; otherwise MediaPlayer would also call the completion
            // listener and advance.
            return true;
        });
        // An empty title shows the URL instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // Sent before the data source is set, so it is sent even when the track then fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                afd.close();
                streaming = false;
            } else {
                String path = getCachedPath(item.url);
                // Streaming only when no downloaded file exists.
                streaming = path == null;
                player.setDataSource(streaming ? item.url : path);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            // Returns before Preparing, since fail() has already set Stopped.
            return;
        }
        // While Preparing, position, duration and seek are refused.
        setState(PlaybackState.Preparing);
    }

    /** The downloaded file of url in the shared audio cache, or null. */
    static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.hasFile(url)) {
            String path = cache.getFilePath(url);
            // Checked on disk, as the map can still record a file deleted since.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // Removes the foreground notification. The cancel also removes the one left after a pause.
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    /** A track that cannot be played: stopped, then the ERROR broadcast (so its text stays shown). */
    private void fail() {
        stop();
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_could_not_get_selected_item));
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The held playlist mirrors the state so screens can read it from there.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification of the loaded track with Pause (or Play) and Stop; in the foreground while
     * playing.
     */
    private void showNotification() {
        boolean playing = state == PlaybackState.Playing;
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play),
                        actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY, 1))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.audio_context_menu_stop), actionIntent(ACTION_STOP, 2));
        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            // Leaves the foreground but keeps the notification, then updates it under the same id.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private PendingIntent actionIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * While an autoplay request waits, a PLAYLIST_NOT_LOADED broadcast from its manager (by its
     * action prefix) drops it. A null prefix just stops listening.
     */
    private void listenForLoadFailure(String managerPrefix) {
        if (loadFailedReceiver != null) {
            // At most one receiver is registered at a time.
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
        if (managerPrefix != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadFailed();
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
    }

    private void loadFailed() {
        pendingPlaylistId = null;
        listenForLoadFailure(null);
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_no_playlist));
        broadcast(error);
        // A stopped service has nothing left to play, so it ends unless screens are still bound.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
    }

    /**
     * A playlist a manager loaded or expanded: it answers a waiting autoplay request for its id,
     * or replaces the held playlist of the same id, keeping the current track: at its index when
     * the arrived list holds it there, else where it stands, by URL if not by identity, and the
     * held repeat and shuffle modes, which a built list does not carry. A list without tracks (a
     * manager's template) is never taken.
     */
    private void onPlaylistArrived(Playlist arrived) {
        // A null id, or no pending request, never matches, because equals(null) is false.
        if (arrived.id != null && arrived.id.equals(pendingPlaylistId) && arrived.isValidIndex(pendingIndex)) {
            setPlaylist(arrived);
            playTrack(pendingIndex);
        } else if (arrived.size() > 0 && arrived.isSamePlaylist(playlist)) {
            int index = playlist.getCurrentIndex();
            // The index is kept when the arrived list has the same track there.
            if (currentItem != null && !AudioItem.areSame(arrived.getItem(index), currentItem)) {
                index = arrived.indexOf(currentItem);
                if (index == -1) {
                    // Falls back to the URL when the arrived list holds new objects for the same
                    // track.
                    index = arrived.indexOfUrl(currentItem.url);
                }
            }
            // If the track is gone (-1), the arrived list keeps its own current index.
            if (arrived.isValidIndex(index)) {
                arrived.setCurrentIndex(index);
            }
            arrived.repeatMode = playlist.repeatMode;
            arrived.shuffleMode = playlist.shuffleMode;
            setPlaylist(arrived);
        }
    }

    /** Called by a playlist manager's worker thread with a playlist it loaded. */
    public static void notifyPlaylistLoaded(Playlist loaded) {
        // Posted to the main thread, where the player callbacks run. A service destroyed before
        // the post runs drops the playlist.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance != null) {
                instance.onPlaylistArrived(loaded);
            }
        });
    }

    /** Called by a playlist manager's worker thread with the playlist it expanded. */
    public static void notifyPlaylistExpanded(Playlist expanded) {
        notifyPlaylistLoaded(expanded);
    }

    /** Whether a prepared track starts at startPosition; the screens turn it off. */
    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    /** The service's own playlist object, which screens may adopt; null if none. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds this very object (null allowed); the previous one no longer shows a state. */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        if (newPlaylist != null) {
            // The new playlist starts with the player's current state, so screens show it at once.
            newPlaylist.playbackState = state;
        }
        playlist = newPlaylist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        // MediaPlayer rejects position queries while preparing, so -1 is returned instead.
        return player != null && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, -1 when unknown. */
    public int getDuration() {
        return player != null && state != PlaybackState.Preparing ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the loaded track comes over the network (not an asset or a downloaded file). */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a track is preparing, playing or paused. */
    public boolean isTrackLoaded() {
        return state != PlaybackState.Stopped;
    }

    /** The loaded track's title (its URL when it has none), "" when nothing is loaded. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track being played, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Moves the prepared track to ms and broadcasts POSITION_CHANGED. */
    public void seekTo(int ms) {
        // Ignored while preparing; no POSITION_CHANGED is sent.
        if (player != null && state != PlaybackState.Preparing) {
            player.seekTo(ms);
            Intent changed = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            changed.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcast(changed);
        }
    }

    /** Sets the held playlist's repeat mode, which decides what follows the end of a track. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
