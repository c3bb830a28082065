package com.telretra.orthodoxmezmur;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Rows of AudioListAdapter report taps and long-presses here by index, and the control bar's
 * buttons share the single onClick below, which tells them apart by view id.
 */
public class Audio43619 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.PlaylistItemClickListener,
        AudioListAdapter.PlaylistContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this screen.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Each receiver field is non-null while that receiver is registered: onStart creates and
     * registers one only when its field is null, and onStop unregisters it and sets the field back
     * to null, so a second onStart cannot register a duplicate.
     */
    private Audio43619.AudioServiceReceiver audioServiceReceiver;
    /**
     * A fresh task is started on every cache-service connection and cancelled in onStop;
     * doInBackground reads everything through its activity field, so that field is set before
     * execute.
     */
    private Audio43619.CacheSyncTask cacheSyncTask;
    private Audio43619.SetRingtoneReceiver setRingtoneReceiver;
    private Audio43619.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio43619.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabel.getSourceId, and both share paths
     * pass it to AppLabel.getAppName for their fallback text.
     */
    int sourceId = -1;
    /**
     * Together with permissionTrackIndex, records a pending sound request while permission dialogs
     * and the system settings screen are open: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * flow resets both to -1 when it finishes or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the message
     * text instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint values. applyColorTheme replaces primaryColor when a color is given or the
     * toolbar theme attribute resolves, and sets accentColor to the tint getInactiveColor derives,
     * used for shuffle and repeat icons when those modes are off.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with instance state and compared
     * with the no_track string to decide whether a now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Background color of the control bar, set from onToolbarSwatchReady when a swatch other than
     * -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * These flags decide which long-press entries appear and which selections
     * onContextItemSelected acts on; with the values here the share entry is offered while the
     * ringtone, notification and alarm entries are not.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The playlist this screen shows. It is built in onCreate, replaced by the manager's copy on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and may be swapped for the service's own instance in
     * onServiceConnected, after which both sides hold one object.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected and onStop leave
     * it in place, and most methods null-check it before use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once onServiceConnected runs; serviceBindRequested is true from a
     * bindService call until onStop. Checking both keeps onStart from binding again while a
     * connection is still pending, and lets onStop unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Phase of the pause blink: the next tick shows the current-time label when true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted work runs there; the track-info path
     * queues its dialog changes through it so they run after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * pendingAutoPlay asks for track 0 once the service and playlist are both ready; autoPlayTrack
     * holds an explicit index from the launching intent, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView finds both ready first consumes and clears them.
     */
    private boolean pendingAutoPlay;
    private boolean configurationChanging;
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress view made while refreshMenuItem was still
     * null; onCreateOptionsMenu replays it once the item exists. It is saved with instance state.
     */
    private boolean startProgressOnReady;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists, whose contents
     * expandPlaylist can rebuild.
     */
    private boolean needRefreshAction;
    /**
     * State of the track info dialog, saved in onSaveInstanceState and read back in onCreate so
     * the dialog reopens with the same text and scroll offset after recreation.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; refreshTrackInfoView fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * A stream URL for which hasNewTrackInfo reports false, so the track info dialog opens with
     * empty metadata instead of starting a stream lookup. Saved under "LastBad7Html"; volatile, so
     * a write on one thread is seen by reads on another.
     */
    volatile String lastFailedStreamUrl;
    /**
     * The running metadata lookup, or null; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched. Non-null means dialog 3 should start a lookup when
     * prepared; it is saved as a Parcelable so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrackItem;
    private CacheServiceHolder pendingTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Binds AudioCacheService for download and cache-status calls. The binder is cast to
     * ServiceBinder and its serviceReference yields the service; any other binder type would throw
     * ClassCastException here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio43619.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio43619.this.cacheServiceBound = true;
            // The cache store is pointed at its file and merged with this screen's saved entries
            // before CacheSyncTask starts reading entries on its background thread.
            Audio43619.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio43619.this.audioCacheService.loadAndMerge("Audio43619_cache.dat");
            shouldSyncCache();
            // One sync pass runs per connection; the task reads the playlist, both services and
            // the cache through its activity field.
            Audio43619.this.cacheSyncTask = new CacheSyncTask();
            Audio43619.this.cacheSyncTask.activity = Audio43619.this;
            Audio43619.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With the flag cleared, onStop skips unbindService for this connection.
            Audio43619.this.cacheServiceBound = false;
            Audio43619.this.pendingTask = null;
            shouldSyncCache();
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeText;
    // Toggles the current-time label on and off while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate the
            // label between visible and invisible; with no label found yet the tick changes
            // nothing.
            if (Audio43619.this.currentTimeText != null) {
                if (Audio43619.this.blinkVisible) {
                    Audio43619.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio43619.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio43619.this.blinkVisible = !Audio43619.this.blinkVisible;
            }
        }
    });
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the player about once a second while it plays. It reschedules itself only when
     * isPlaying is true, so pausing or stopping ends the loop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio43619.this.audioService != null) {
                if (Audio43619.this.seekBar != null) {
                    int position = Audio43619.this.audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position; the bar receives that value
                    // and the label shows 0:00.
                    if (position != -1) {
                        Audio43619.this.seekBar.setProgress(position);
                        Audio43619.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio43619.this.seekBar.setProgress(position);
                        Audio43619.this.setCurrentTimeText("0:00");
                    }
                    if (Audio43619.this.audioService.isPlaying()) {
                        Audio43619.this.seekBar.postDelayed(Audio43619.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Reached when onStop has cleared seekBar; the loop ends here without
                // rescheduling.
                shouldRefreshProgress();
            }
        }
    };
    private boolean playlistExpandable;

    /**
     * Binds AudioService. The connect callback refreshes the controls, reconciles the two
     * playlists, runs any requested autoplay and updates the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio43619.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio43619.this.serviceBound = true;
            // Controls are refreshed first so they match the service before the playlists are
            // reconciled.
            Audio43619.this.updatePlaybackUi();
            shouldRefreshProgress();
            // A paused track of this playlist starts the time-label blink, as a Paused broadcast
            // would.
            if (Audio43619.this.audioService != null && Audio43619.this.isCurrentPlaylistActive()
                    && Audio43619.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio43619.this.startTimeBlink();
            }
            // Reconciliation needs both sides. A non-empty service playlist that isSamePlaylist as
            // ours wins: its instance replaces this.playlist and goes to the adapter, keeping the
            // service's current index and state. An empty or absent service playlist is given
            // ours; a different non-empty playlist in the service is left alone.
            if (Audio43619.this.playlist != null && Audio43619.this.audioService != null) {
                Playlist servicePlaylist = Audio43619.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio43619.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio43619.this.playlist = servicePlaylist;
                        Audio43619.this.audioService.startPosition = 0;
                        // shouldSyncCache returns false, so saved-position restore is switched off
                        // here.
                        Audio43619.this.audioService.setRestorePosition(shouldSyncCache());
                        shouldSyncCache();
                        AudioListAdapter adapter = (AudioListAdapter) Audio43619.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio43619.this.audioService.setPlaylist(Audio43619.this.playlist);
                    Audio43619.this.audioService.startPosition = 0;
                    Audio43619.this.audioService.setRestorePosition(shouldSyncCache());
                }
                shouldSyncCache();
                // An explicit index wins over pendingAutoPlay's track 0, and both are reset so
                // refreshPlaylistView does not repeat the request. When this.playlist is still
                // null, as for an expandable playlist not yet loaded, this block is skipped and
                // refreshPlaylistView handles autoplay after PLAYLIST_LOADED.
                if (Audio43619.this.autoPlayTrack >= 0) {
                    Audio43619.this.playTrack(Audio43619.this.autoPlayTrack);
                    Audio43619.this.autoPlayTrack = -1;
                    Audio43619.this.pendingAutoPlay = false;
                } else if (Audio43619.this.pendingAutoPlay) {
                    Audio43619.this.playTrack(0);
                    Audio43619.this.pendingAutoPlay = false;
                }
            }
            Audio43619.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio43619.this.serviceBound = false;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.telretra.orthodoxmezmur.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.telretra.orthodoxmezmur.R.string.Audio43619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.telretra.orthodoxmezmur.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The empty body keeps the base class's onUserLeaveHint handling from running for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters below: the control bar is inflated before its buttons are looked up, and
     * recyclerView with its layout manager exists before any path builds or loads the playlist,
     * since refreshPlaylistView and restoreListPosition use both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.telretra.orthodoxmezmur.R.string.Audio43619_activity_title);
        ViewStub vs = (ViewStub) this.findViewById(com.telretra.orthodoxmezmur.R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(com.telretra.orthodoxmezmur.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // being given a new one.
            vs.setInflatedId(-1);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are optional in the layout and each is wired only if found; play and pause are
        // kept in fields because updatePlayButtons switches between them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in many handlers, so the layout must
        // contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(com.telretra.orthodoxmezmur.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceId == -1) {
            this.sourceId = AppLabel.getSourceId(this);
        }

        boolean showTrackInfo;
        // Track info should reopen if the dialog was showing or if a lookup was in progress when
        // the state was saved.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = showTrackInfo;
            this.lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title label from the saved text before any service callback arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // AutoPlayTrack is a track index, -1 when the extra is absent.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // Three start-up paths. If the manager is not loading and the arrays describe an
        // expandable playlist, a load from the saved file is requested; if they do not, the
        // playlist is built at once from the four resource arrays. If the manager is already
        // loading, as after a recreation mid-load, no new request is sent and PLAYLIST_LOADED
        // delivers the result.
        if (!Audio43619_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.telretra.orthodoxmezmur.R.array.Audio43619_track_types, com.telretra.orthodoxmezmur.R.array.Audio43619_track_files);
            long maxAgeMillis;
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved copy; it drops
                // to 0 when track info was showing or being fetched.
                maxAgeMillis = 86400000L;
                if (this.trackInfoShowing || showTrackInfo) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // The name matches the one expandPlaylist uses, and the saved shuffle and repeat
                // modes are applied to the new playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio43619/playlist_2";
                builder = builder.addTracks(this, com.telretra.orthodoxmezmur.R.array.Audio43619_track_files, com.telretra.orthodoxmezmur.R.array.Audio43619_track_titles, com.telretra.orthodoxmezmur.R.array.Audio43619_track_descriptions, com.telretra.orthodoxmezmur.R.array.Audio43619_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                // audioService is still null during onCreate, so this only fills the list;
                // autoplay waits for onServiceConnected.
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start there are no restored flags, so expandability is recomputed; after
            // recreation the flags read from the bundle are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.telretra.orthodoxmezmur.R.array.Audio43619_track_types, com.telretra.orthodoxmezmur.R.array.Audio43619_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already in progress shows the refresh progress view, deferred through
            // startProgressOnReady until the menu exists.
            if (Audio43619_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.telretra.orthodoxmezmur.R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

        this.applyColorTheme(-1);
    }

    /**
     * primaryColor -1 means derive the color from the toolbar theme's control color; any other
     * value is used as given. accentColor is then derived from primaryColor with getInactiveColor,
     * or equals primaryColor when the theme attribute does not resolve. Transport buttons and time
     * and title text get primaryColor; shuffle and repeat get accentColor until updateShuffleIcon
     * or updateRepeatIcon tint them by mode.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int buttonColorAttr = ThemeUtils.getAttrResourceId(this, com.telretra.orthodoxmezmur.R.attr.toolbar_theme);
            if (buttonColorAttr != 0) {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, buttonColorAttr));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        int buttonColor = this.accentColor = this.primaryColor;
        int buttonColorAttr = ThemeUtils.getAttrResourceId(this, com.telretra.orthodoxmezmur.R.attr.toolbar_theme);
        if (buttonColorAttr != 0) {
            buttonColor = this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, buttonColorAttr), this.primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(com.telretra.orthodoxmezmur.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(com.telretra.orthodoxmezmur.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(com.telretra.orthodoxmezmur.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) this.findViewById(com.telretra.orthodoxmezmur.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) this.findViewById(com.telretra.orthodoxmezmur.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(com.telretra.orthodoxmezmur.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(com.telretra.orthodoxmezmur.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(com.telretra.orthodoxmezmur.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(com.telretra.orthodoxmezmur.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * A swatch of -1 means none, so the bar keeps its background; the controls are recolored from
     * currentColor either way, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int currentColor) {
        if (swatch != -1) {
            this.toolbarSwatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(com.telretra.orthodoxmezmur.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyColorTheme(currentColor);
    }

    /**
     * Gives "audio_event": "Audio" lowercased, then "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the receivers each time the screen becomes visible; onStop
     * releases them. The player bind is guarded by the two flags, while the cache bind runs on
     * every onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.telretra.orthodoxmezmur.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
            // running.
            this.bindService(serviceIntent, this.playerConnection, 1);
        }
        // bindService's return says whether the bind was accepted, not that it has connected;
        // onStop relies on this flag to decide whether to unbind.
        this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.telretra.orthodoxmezmur.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio43619.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telretra.orthodoxmezmur.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio43619.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio43619.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            // The cache service supplies its own status filter; any matching broadcast redraws the
            // rows.
            intentFilter = AudioCacheService.createStatusFilter();
            this.audioCacheServiceReceiver = new Audio43619.AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }

        // If audioService is still null, as on first start, this shows the idle controls;
        // onServiceConnected repeats it once the service is bound.
        this.updatePlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED starts a new expansion, SAVED reloads from the file with a
     * 24 hour maximum age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetContentAds();
            PlaylistStatus status = Audio43619_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state go to the activity's preferences on every pause, so
        // restoreListPosition can scroll back later.
        this.saveListState();
        this.configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.telretra.orthodoxmezmur.R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable playlist, stops the sync pass, unbinds both services and
     * unregisters all four receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save already under way in the manager is not requested a second time.
        if (this.playlistExpandable && !Audio43619_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet is released too.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Clearing these views makes the next setTrackTitle and updatePlaybackUi look them up
        // again, and a null seekBar ends the progress polling loop on its next run.
        this.trackTitleText = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Cancels a running metadata lookup and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is read from the live view
     * only while track info is showing; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        View content;
        if (this.trackInfoShowing && this.trackInfoView != null) {
            content = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.scrollview);
            if (content != null) {
                this.trackInfoScrollY = content.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Restoration happens in onCreate from the same bundle; this override adds nothing to the base
     * behavior.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to Audio43619_playlist.json. The manager is seeded through setCurrentPlaylist with a
     * playlist built without tracks but carrying name, modes and owner; the outcome arrives as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both hide the progress view shown at
     * the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio43619_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio43619/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio43619_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILES_RES_ID", com.telretra.orthodoxmezmur.R.array.Audio43619_track_files);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.TITLES_RES_ID", com.telretra.orthodoxmezmur.R.array.Audio43619_track_titles);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.telretra.orthodoxmezmur.R.array.Audio43619_track_descriptions);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.telretra.orthodoxmezmur.R.array.Audio43619_track_types);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", "Audio43619_playlist.json");
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the current playlist, then scrolls back
     * to the saved row. When both the playlist and the service exist it also runs any pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, com.telretra.orthodoxmezmur.R.layout.audio_list_row_audio43619);
                this.recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Plays only when the service is stopped, or paused on a different playlist; a
                    // track paused in this same playlist stays paused. Example: autoPlayTrack 3
                    // with the service paused on this playlist plays nothing, yet autoPlayTrack is
                    // still reset to -1.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matchingPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.pendingAutoPlay) {
                        return;
                    }

                    boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matchingPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Selects the index in this.playlist, then asks the service to play it. Nothing is sent unless
     * the adapter has an item at that index and a service reference exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(index);
        }

        // The service gets this.playlist and plays from the start with saved-position restore off.
        // The bind branch runs only if a service reference remains while serviceBound is false,
        // such as after onServiceDisconnected; otherwise the controls refresh now.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setRestorePosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing it makes setTrackTitle and updatePlaybackUi look the label up again and
            // take the new now-playing text.
            this.trackTitleText = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the REPEAT_MODE
     * preference, which getRepeatMode reads first. commit writes synchronously. A null or empty
     * toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Applies the mode to both playlists, the icon and the PLAYLIST_MODE preference. Switching to
     * SHUFFLE reshuffles this.playlist; the service's copy is reshuffled too unless
     * sharesShuffleOrder reports it already follows this.playlist's order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesShuffleOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Shuffle and repeat choices live in this named file, separate from the activity-level
     * preferences used for the scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        String PREFS_NAME = "com.telretra.orthodoxmezmur.AudioActivity";
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins whenever a preferences object exists, because loadSavedRepeatMode
     * supplies OFF when nothing is stored. Example: no stored value and a playlist set to
     * ALL_TRACKS still yield OFF. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name matching no constant;
     * setRepeatMode stores name() values.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPlayerPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPlayerPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

    }

    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // list; row 0 is stored then.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        // Playback state and current index are stored alongside the scroll
                        // position under playerState and currentTrack.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Share is kept as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or
     * removed. Refresh is kept only when needRefreshAction is set; its item is captured so
     * showRefreshAction can expand it, and a progress request made before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.telretra.orthodoxmezmur.R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.telretra.orthodoxmezmur.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                shareMenuItem.setIcon(com.telretra.orthodoxmezmur.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.telretra.orthodoxmezmur.R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.telretra.orthodoxmezmur.R.id.refresh);
            if (this.startProgressOnReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.telretra.orthodoxmezmur.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.telretra.orthodoxmezmur.R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem item;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = this.getShuffleMode();
                int itemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? com.telretra.orthodoxmezmur.R.id.shuffle_mode_off : com.telretra.orthodoxmezmur.R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(com.telretra.orthodoxmezmur.R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = com.telretra.orthodoxmezmur.R.id.repeat_mode_off;
                // OFF leaves repeat_mode_off selected.
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = com.telretra.orthodoxmezmur.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.telretra.orthodoxmezmur.R.id.repeat_mode_all;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave handled false, so the base class also sees them; repeat entries count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // This entry answers with a no_current_track toast whatever is playing.
            case com.telretra.orthodoxmezmur.R.id.goto_current_track:
                Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.telretra.orthodoxmezmur.R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView returns to
                // it when PLAYLIST_EXPANDED arrives.
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.telretra.orthodoxmezmur.R.id.share:
                // With a loaded track, the text is listening_to with the now-playing text, unless
                // that is empty or no_track, plus the item URL when shouldShareUrl allows, joined
                // by a space. Otherwise the selected playlist item goes through buildShareText; an
                // empty result falls back to the app name.
                String shareText = "";
                String title;
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(com.telretra.orthodoxmezmur.R.string.no_track))) {
                        shareText = this.getString(com.telretra.orthodoxmezmur.R.string.listening_to, title);
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + trackItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    title = AppLabel.getAppName(this, this.sourceId);
                    shareText = this.getString(com.telretra.orthodoxmezmur.R.string.listening_to, title);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case com.telretra.orthodoxmezmur.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.telretra.orthodoxmezmur.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.telretra.orthodoxmezmur.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.telretra.orthodoxmezmur.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.telretra.orthodoxmezmur.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.telretra.orthodoxmezmur.R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service exists and its playlist isSamePlaylist as this.playlist; controls
     * and broadcasts are driven only in that case.
     */
    private boolean isCurrentPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Each entry's group id picks the action and its item id carries the row position, which
     * onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info, 11 download and play, 12 download, 13 cancel download, 14 play from start, 15 play, 16
     * pause, 17 stop, 18 reset position, 19 delete download.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for rows that have an item.
                menu.add(6, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.telretra.orthodoxmezmur.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_share);
            }

            // Playback and cache entries are offered for downloadable tracks only. The playing row
            // offers pause and stop, a paused one play from the start; by cache state, a queued or
            // running download can be cancelled, a cached file deleted, any other track downloaded.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Looked up only when the cache service is bound and knows the URL; otherwise
                // null, which also hides the reset entry.
                CacheItem cacheItem = this.audioCacheService != null && this.audioCacheService.contains(audioItem.url) ? this.audioCacheService.getItem(audioItem.url) : null;
                boolean downloading = cacheItem != null && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
                // current implies audioService is non-null, since isCurrentPlaylistActive checks
                // it.
                boolean current = this.isCurrentPlaylistActive() && this.playlist.isCurrentIndex(position);
                if (current && this.audioService.isPlaying()) {
                    menu.add(16, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_pause);
                } else if (current && this.audioService.isPaused()) {
                    menu.add(14, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_play_from_start);
                } else {
                    menu.add(15, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_play);
                }

                if (current && !this.audioService.isStopped()) {
                    menu.add(17, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_stop);
                }

                if (downloading) {
                    menu.add(13, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_cancel_download);
                } else if (this.audioCacheService != null && this.audioCacheService.hasFile(audioItem.url)) {
                    menu.add(19, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_download);
                }

                // Resetting needs the player, and the cache entry that holds the stored position.
                if (this.audioService != null && cacheItem != null && !downloading) {
                    menu.add(18, position, 0, com.telretra.orthodoxmezmur.R.string.audio_context_menu_reset_position);
                }
            }
        }

    }

    /**
     * Item ids of -1 go to the base class. Each group handled here returns true, even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                // Sound entries need write-settings access first, then storage permission; both
                // steps carry the group id and position so the request can resume after each
                // prompt.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share builds the text with buildShareText and falls back to the app name
                    // when that yields nothing; a missing item or playlist shows an error toast
                    // instead.
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = this.buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    String podcastTitle = AppLabel.getAppName(this, this.sourceId);
                                    shareText = this.getString(com.telretra.orthodoxmezmur.R.string.listening_to, podcastTitle);
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Dialog 3 is the progress dialog; its onPrepareDialog step starts the lookup for
                // pendingTrackItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play hands the cache service, with autoplay requested, a
                // PendingIntent that starts AudioService playing this track. The play intent names
                // the track index, player type 0, playlist id, manager prefix and title, and
                // carries a second PendingIntent that loads Audio43619_playlist.json through the
                // playlist manager.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents apart, since
                            // PendingIntents whose intents differ only in extras would otherwise
                            // match one another.
                            int requestId = RequestCodeGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.telretra.orthodoxmezmur.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_ID", playlist.id);
                            }

                            serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_MANAGER_PREFIX", Audio43619_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio43619_PlaylistManager.createLoadIntent(this, "Audio43619_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.nextId(), loadIntent, 0);
                            serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.url, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
                                    cacheServiceIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    this.startService(cacheServiceIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same two paths as above, with autoplay false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
                                cacheServiceIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false);
                                this.startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only if the row is still the current track of the active
                // playlist, since the menu may have been built before the service moved on.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(audioIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(audioIntent);
                    }
                    break;
                // For the current track the player seeks to 0 and its saved progress is zeroed;
                // for any other track only the saved progress is zeroed, which needs a bound cache
                // service. The rows redraw when either reset happened.
                case 18:
                    boolean reset = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestorePosition(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getTrackUrl(position), 0);
                            }

                            reset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUrl(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting goes straight to a bound cache service, otherwise through startService
                // with the DELETE action.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteDownload(audioItem.url);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
                                this.startService(cacheServiceIntent);
                            }
                        }
                    }
            }

            return true;
        }
    }

    /**
     * Ends in setSystemSound when storage access is already granted; otherwise it asks, showing a
     * rationale dialog first when the platform says one is due. A grant arrives in
     * onRequestPermissionsResult under requestCode.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;
        int result = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (result != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String permissionRationale = this.getString(com.telretra.orthodoxmezmur.R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlgInterface, int which) {
                        switch(which) {
                            // A negative choice or any other button clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio43619.this.permissionRequestCode = -1;
                                Audio43619.this.permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button reads permissionRequestCode at tap time,
                                // which still holds the group set above.
                                ActivityCompat.requestPermissions(Audio43619.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio43619.this.permissionRequestCode);
                                break;
                            default:
                                Audio43619.this.permissionRequestCode = -1;
                                Audio43619.this.permissionTrackIndex = -1;
                        }

                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio43619.this.permissionRequestCode = -1;
                        Audio43619.this.permissionTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(permissionRationale, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
            // (2), 3 to TYPE_ALARM (4).
            switch(requestCode) {
                case 1:
                    this.setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSystemSound(position, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }

    }

    /**
     * Positive and negative buttons share one listener that tells them apart by which; dismissing
     * without a button runs the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The literal types 1, 2 and 4 are the same RingtoneManager values requestStoragePermission
     * uses. The pending request is cleared whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Opens the system screen where the user allows this package to change settings; the answer
     * returns to onActivityResult with request code 50, which resumes with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;
        String permissionRationale = this.getString(com.telretra.orthodoxmezmur.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlgInterface, int which) {
                // Same choices as the storage dialog: only the positive button leaves the request
                // pending, for onActivityResult to pick up.
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio43619.this.permissionRequestCode = -1;
                        Audio43619.this.permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.telretra.orthodoxmezmur"));
                        Audio43619.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio43619.this.permissionRequestCode = -1;
                        Audio43619.this.permissionTrackIndex = -1;
                }

            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio43619.this.permissionRequestCode = -1;
                Audio43619.this.permissionTrackIndex = -1;
            }
        };
        this.showPermissionDialog(permissionRationale, buttonListener, cancelListener);
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * Called with a lookup's result, or directly with TrackMetadata.empty() for a stream with no
     * new info. The work is posted to the handler: the progress dialog is removed, the text fields
     * are rebuilt and dialog 2 is shown, where onPrepareDialog fills the view from them.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio43619.this.removeDialog(3);
                    // Metadata other than the instance TrackMetadata.empty() returns adds the
                    // stream's song to the title plus a block of status, listener and bitrate
                    // lines. Example: item title "A" and song "B" give "A", two line separators,
                    // then "B".
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String trackTitle = trackMetadata.getSongTitle();
                        if (trackTitle.length() > 0) {
                            Audio43619.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackTitle;
                        } else {
                            Audio43619.this.trackInfoTitle = audioItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A streamStatus other than 0 reads as online.
                        sb.append(trackMetadata.streamStatus != 0 ? Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.metadata_status_online) : Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.metadata_peak_listeners, trackMetadata.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.metadata_max_listeners, trackMetadata.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.metadata_bitrate, trackMetadata.bitrate));
                        Audio43619.this.trackInfoShoutcast = sb.toString();
                    } else {
                        Audio43619.this.trackInfoTitle = audioItem.title;
                        Audio43619.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on this path, so their sections stay
                    // hidden in the dialog.
                    Audio43619.this.trackInfoArtist = "";
                    Audio43619.this.trackInfoAlbum = "";
                    Audio43619.this.trackInfoYear = "";
                    Audio43619.this.trackInfoDescription = audioItem.description;
                    Audio43619.this.trackInfoScrollY = 0;
                    Audio43619.this.trackInfoShowing = true;
                    Audio43619.this.showDialog(2);
                    Audio43619.this.hasNewTrackInfo(audioItem.url);
                }
            });
        }

    }

    /**
     * False for a null URL or the remembered lastFailedStreamUrl, true for any other URL.
     */
    private boolean hasNewTrackInfo(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(this.lastFailedStreamUrl);
    }

    /**
     * Forgets the finished lookup and empties the track info fields before new ones are stored.
     */
    void clearTrackInfoState() {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        this.trackInfoTitle = "";
        this.trackInfoAlbum = "";
        this.trackInfoArtist = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the track info dialog, so the next showDialog(2) inflates a fresh view for it.
     */
    void prepareTrackInfoView() {
        this.removeDialog(2);
    }

    /**
     * Dialog 2 shows track info in a freshly inflated view; dialog 3 is an indeterminate progress
     * dialog for the lookup. Activity keeps each created dialog for its id until removeDialog
     * drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.telretra.orthodoxmezmur.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears trackInfoShowing, so the dialog is not
                        // reopened after recreation.
                        Audio43619.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio43619.this.trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.telretra.orthodoxmezmur.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) creates a new one and starts a fresh lookup.
                        if (Audio43619.this.metadataTask != null) {
                            Audio43619.this.metadataTask.cancel(true);
                            Audio43619.this.metadataTask = null;
                            Audio43619.this.pendingTrackItem = null;
                            Audio43619.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields. onPrepareDialog calls it for
     * dialog 2, and the track info helpers call it after storing new values.
     */
    void refreshTrackInfoView() {
        if (!this.trackInfoShowing || this.trackInfoView == null) {
            return;
        }

        TextView titleText = (TextView) this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.title_text);
        if (titleText != null) {
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                titleText.setText(this.trackInfoTitle);
            } else {
                titleText.setText(this.getString(com.telretra.orthodoxmezmur.R.string.track_has_no_title));
            }
        }

        // Each section below is shown only when its text is non-empty, with heading, divider line
        // and text toggled together.
        View artistHeading = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        View albumHeading = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }

            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }

            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }

            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }

        View yearHeading = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }

            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }

            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }

            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }

            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }

            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved scroll offset is queued with post rather than applied at once, so it
                // lands after the new text is laid out; it is restored only when a description
                // exists.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.telretra.orthodoxmezmur.R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio43619.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }

            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }

            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every showDialog. Dialog 2 is refilled from the fields; dialog 3 starts the lookup
     * that fits the pending item: a stream query for live streams, AssetInfoTask for assets,
     * FileInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            this.refreshTrackInfoView();
        } else if (id == 3) {
            // With no pending item there is nothing to fetch, so the dialog is removed in a posted
            // step that runs after this show completes.
            if (this.pendingTrackItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio43619.this.removeDialog(3);
                        }
                    });
                }

                return;
            }

            final AudioItem audio = this.pendingTrackItem;
            if (audio.type.isLiveStream()) {
                // A stream with no new info shows the dialog at once with empty metadata, without
                // a network query.
                if (!this.hasNewTrackInfo(audio.url)) {
                    this.showTrackInfoDialog(audio, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackItem = audio;
                ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio43619DownloadListener(this, audio));
                this.metadataTask = task;
                String[] params = new String[]{audio.url};
                task.execute(params);
            } else {
                this.pendingTrackItem = audio;
                if (audio.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Audio43619TrackInfoCallback(this, audio));
                    this.metadataTask = task;
                    try {
                        String assetPath = audio.url;
                        String folder = this.playlist != null ? this.playlist.assetFolder : null;
                        // Asset paths are relative to the playlist's asset folder when one is set.
                        // Example: folder "a" and uri "b.mp3" give "a/b.mp3". A dialog restored
                        // before the playlist is loaded again knows no folder.
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + '/' + assetPath;
                        }

                        // openFd throws for an asset it cannot open as a descriptor, such as a
                        // compressed one, which lands in the catch below.
                        AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                        AssetFileDescriptor[] params = new AssetFileDescriptor[]{afd};
                        task.execute(params);
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio43619TrackInfoFallback(this, audio));
                        }
                    }
                } else {
                    FileInfoTask task = new FileInfoTask(new Audio43619TrackInfoCallback(this, audio));
                    this.metadataTask = task;
                    String[] params = new String[]{audio.url};
                    task.execute(params);
                }
            }
        }

    }

    /**
     * Request code 50 is the write-settings screen. If access is now granted and a request is
     * pending, the flow continues with the storage permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules the device
     * out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhoneDevice = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhoneDevice;
    }

    /**
     * Checks run in order, each failure ending with a toast: mounted external storage, a playlist,
     * a valid index with an item, not a live stream, and for ringtones a phone. SetRingtoneService
     * then gets the item, the playlist's asset folder and the type, and reports back through
     * broadcasts that SetRingtoneReceiver listens for.
     */
    private void setSystemSound(int audioIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(audioIndex)) {
                    selectedItem = this.playlist.getItem(audioIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.telretra.orthodoxmezmur.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // 1 is RingtoneManager.TYPE_RINGTONE.
                    if (!this.isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                    intent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.telretra.orthodoxmezmur.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Accepts the RingtoneManager values 1, 2 and 4; 3 and any other value throw
        // IllegalArgumentException.
        switch(ringtoneType) {
            case 1:
                typeName = this.getString(com.telretra.orthodoxmezmur.R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(com.telretra.orthodoxmezmur.R.string.notification_sound);
                break;
            case 3:
            default:
                String msg = "Invalid type: " + ringtoneType;
                throw new IllegalArgumentException(msg);
            case 4:
                typeName = this.getString(com.telretra.orthodoxmezmur.R.string.alarm_sound);
        }

        return typeName;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Describes an item for sharing. With a title, album, artist and year follow in parentheses in
     * that order, separated by commas; example: title "T", artist "R" and year "Y" with no album
     * give "T (R, Y)". The URL follows after a space when shouldShareUrl allows. Without a title
     * the URL alone is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                shareText = title;
                if (audioItem.shouldShareUrl()) {
                    if (title.length() > 0) {
                        shareText = title + " ";
                    }

                    shareText = shareText + audioItem.url;
                }
            } else {
                String fromUri = audioItem.url;
                if (fromUri != null && fromUri.length() > 0) {
                    shareText = audioItem.url;
                }
            }
        }

        // Formatting with listening_to also runs when shareText is still empty.
        shareText = this.getString(com.telretra.orthodoxmezmur.R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Play hands this.playlist to the service and plays its selected index, or 0 without a
     * playlist. Prev and next go to the service when this playlist is active there; otherwise they
     * only move the selection and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.telretra.orthodoxmezmur.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", track);
                    serviceIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == com.telretra.orthodoxmezmur.R.id.pause) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == com.telretra.orthodoxmezmur.R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else {
                Intent serviceIntent;
                if (id == com.telretra.orthodoxmezmur.R.id.prev) {
                    // isCurrentPlaylistActive also guarantees audioService is non-null for the
                    // service branch.
                    if (this.isCurrentPlaylistActive()) {
                        serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == com.telretra.orthodoxmezmur.R.id.next) {
                    if (this.isCurrentPlaylistActive()) {
                        serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.telretra.orthodoxmezmur.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == com.telretra.orthodoxmezmur.R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.telretra.orthodoxmezmur.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.telretra.orthodoxmezmur.R.string.audio_shuffle_is_off));
                    }
                } else if (id == com.telretra.orthodoxmezmur.R.id.indicator_repeat) {
                    // Example: ONE_TRACK moves to ALL_TRACKS and shows repeating_all_songs.
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.telretra.orthodoxmezmur.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.telretra.orthodoxmezmur.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.telretra.orthodoxmezmur.R.string.repeat_is_off));
                    }
                }
            }

        }
    }

    /**
     * Expands the refresh item's action view while work is in progress; before the menu exists the
     * request is stored in startProgressOnReady instead.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressOnReady = false;
        } else {
            this.startProgressOnReady = true;
        }

    }

    /**
     * Also drops any stored request, so a later onCreateOptionsMenu does not show the progress
     * view.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressOnReady = false;
    }

    /**
     * Re-finds seekBar on each call, since onStop clears it. With this playlist active and a track
     * loaded, the bar takes the service's duration as its maximum and its position, the labels are
     * filled and polling starts while playing; with no track loaded only the progress is zeroed.
     * Otherwise everything returns to idle and no_track is shown.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(com.telretra.orthodoxmezmur.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                int position;
                if (this.audioService.isTrackLoaded()) {
                    position = this.audioService.getDuration();
                    this.seekBar.setMax(position);
                    // The title is replaced only when the label has not been found since playTrack
                    // or onStop cleared it, no text is set, or the text is no_track, so broadcast
                    // or error text already shown stays.
                    if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(this.getString(com.telretra.orthodoxmezmur.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    position = this.audioService.getDuration();
                    if (position != -1) {
                        this.setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each call. A user drag seeks only while this playlist
                // is still active, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio43619.this.audioService != null) {
                            if (Audio43619.this.isCurrentPlaylistActive()) {
                                Audio43619.this.audioService.seekTo(progress);
                            }

                            Audio43619.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(com.telretra.orthodoxmezmur.R.string.no_track));
                this.stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.action.LOAD", null, this, Audio43619_PlaylistManager.class);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", "Audio43619_playlist.json");
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        this.startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist slot, the same
     * slot expandPlaylist seeds and PlaylistManagerReceiver reads back with getCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.action.SAVE", null, this, Audio43619_PlaylistManager.class);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", "Audio43619_playlist.json");
        Audio43619_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause while this playlist plays in
     * the service, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean active = playing && this.isCurrentPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.play);
        }

        if (this.playButton != null) {
            if (active) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (active) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current drawable and only tints it primaryColor; other modes reset the
     * drawable and use accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imgBtn = (ImageButton) this.findViewById(com.telretra.orthodoxmezmur.R.id.indicator_shuffle);
        if (imgBtn != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imgBtn.setImageDrawable(this.getResources().getDrawable(com.telretra.orthodoxmezmur.R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgBtn.setImageDrawable(this.getResources().getDrawable(com.telretra.orthodoxmezmur.R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted
     * primaryColor, OFF and unknown modes accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(com.telretra.orthodoxmezmur.R.id.indicator_repeat);
        if (imageView != null) {
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(com.telretra.orthodoxmezmur.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(com.telretra.orthodoxmezmur.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(com.telretra.orthodoxmezmur.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.telretra.orthodoxmezmur.R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(com.telretra.orthodoxmezmur.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String msgText) {
        if (msgText != null && msgText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msgText);
                this.toast.show();
            }
        }

    }

    /**
     * Labels are found lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String totalTimeString) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(com.telretra.orthodoxmezmur.R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTimeString);
        }

    }

    private void setCurrentTimeText(String currentTimeString) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(com.telretra.orthodoxmezmur.R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTimeString);
        }

    }

    /**
     * statusText is updated even when the label is missing, so saved state keeps the latest text.
     */
    private void setTrackTitle(String message) {
        this.statusText = message;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(com.telretra.orthodoxmezmur.R.id.track_title);
        }

        if (this.trackTitleText != null) {
            this.trackTitleText.setText(message);
        }

    }

    /**
     * Leaves the label visible so the blink does not stop in its hidden phase; does nothing before
     * the label has been found.
     */
    private void stopTimeBlink() {
        if (this.blinkController != null && this.currentTimeText != null) {
            this.blinkController.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    private void startTimeBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers set this.playlist to loadedPlaylist first, so the equivalence test compares the
        // service copy with the reloaded one. If they are equivalent only the playback state is
        // copied; if the service holds another playlist it is left alone. Otherwise the service's
        // index is kept when it still points at the same item, else the item is searched by
        // identity and then by URL. Example: service at index 4 on item X, with X at 6 in the
        // loaded copy, selects 6.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareCompare is called before each comparison.
                Playlist.prepareCompare();
                if (!servicePlaylist.isEquivalentTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(activeIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            activeIndex = loadedPlaylist.indexOf(currentItem);
                            if (activeIndex == -1) {
                                activeIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }

                    // A search that found nothing leaves -1, and the loaded copy keeps its own
                    // index.
                    if (loadedPlaylist.isValidIndex(activeIndex)) {
                        loadedPlaylist.setCurrentIndex(activeIndex);
                    }
                }

                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // A service with no playlist gets the loaded copy directly.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean shouldRefreshProgress() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Returns false; onServiceConnected passes this result to setRestorePosition.
     */
    private static boolean shouldSyncCache() {
        return false;
    }

    /**
     * Any status broadcast from the cache service redraws every row, so download states show at
     * once.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldSyncCache();
            RecyclerView.Adapter adapter = Audio43619.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telretra.orthodoxmezmur.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the player in the controls, ignoring every broadcast while the service holds another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio43619.this.isCurrentPlaylistActive()) {
                String state;
                if ("com.telretra.orthodoxmezmur.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.STATE");
                    intent.getIntExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
                    // valueOf requires the extra to name a PlaybackState constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // Preparing shows the new title and the pause button and zeroes the
                        // position; Paused starts the blink; Playing runs the full refresh, which
                        // restarts polling; Stopped zeroes the position and clears the title
                        // unless it is already no_track.
                        case Preparing:
                            if (Audio43619.this.audioService != null) {
                                Audio43619.this.setTrackTitle(Audio43619.this.audioService.getNowPlayingText());
                            }

                            Audio43619.this.updatePlayButtons(true);
                            Audio43619.this.stopTimeBlink();
                            if (Audio43619.this.seekBar != null) {
                                Audio43619.this.seekBar.setProgress(0);
                            }

                            Audio43619.this.setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            Audio43619.this.updatePlayButtons(false);
                            Audio43619.this.startTimeBlink();
                            break;
                        case Playing:
                            shouldRefreshOnPlay();
                            Audio43619.this.updatePlaybackUi();
                            Audio43619.this.updatePlayButtons(true);
                            Audio43619.this.stopTimeBlink();
                            break;
                        case Stopped:
                            if (Audio43619.this.seekBar == null) {
                                Audio43619.this.seekBar = (SeekBar) Audio43619.this.findViewById(com.telretra.orthodoxmezmur.R.id.seekbar);
                            }

                            if (Audio43619.this.seekBar != null) {
                                Audio43619.this.seekBar.setProgress(0);
                            }

                            Audio43619.this.setCurrentTimeText("0:00");
                            Audio43619.this.updatePlayButtons(false);
                            Audio43619.this.stopTimeBlink();
                            if (Audio43619.this.statusText != null && !Audio43619.this.statusText.equals(Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.no_track))) {
                                Audio43619.this.setTrackTitle("");
                            }
                    }

                    // Rows redraw after any state change so their states follow the player.
                    RecyclerView.Adapter adapter = Audio43619.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telretra.orthodoxmezmur.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio43619.this.seekBar != null) {
                        int position = intent.getIntExtra("com.telretra.orthodoxmezmur.extra.SEEK_POSITION", 0);
                        Audio43619.this.seekBar.setProgress(position);
                        Audio43619.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        shouldRefreshProgress();
                    }
                } else if ("com.telretra.orthodoxmezmur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldUpdateNowPlaying();
                    state = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped with a real title shown, the
                    // label is blanked instead.
                    if (state == null || state.length() == 0) {
                        state = Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.no_track);
                    } else if (Audio43619.this.audioService != null && Audio43619.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio43619.this.statusText != null && !Audio43619.this.statusText.equals(Audio43619.this.getString(com.telretra.orthodoxmezmur.R.string.no_track))) {
                        state = "";
                    }

                    Audio43619.this.setTrackTitle(state);
                } else if (!"com.telretra.orthodoxmezmur.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telretra.orthodoxmezmur.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR: TRACK_CHANGED is registered but changes nothing
                    // here. The message, when present, replaces the title.
                    state = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.ERROR_MESSAGE");
                    if (state != null) {
                        Audio43619.this.setTrackTitle(state);
                    }
                }

            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces
     * this.playlist, a missing saved copy triggers expansion, and an expansion error hides the
     * progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needsSync = true;
            if ("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: no service, or a service holding a
                // different playlist, means the service is not given the new copy below, so
                // needsSync true implies a service exists.
                if (Audio43619.this.audioService == null || Audio43619.this.audioService.getPlaylist() != null && !Audio43619.this.audioService.getPlaylist().isSamePlaylist(Audio43619.this.playlist)) {
                    needsSync = false;
                }
                // Saved modes are read before the swap and override those stored in the loaded
                // copy.
                Playlist.RepeatMode repeatMode = Audio43619.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio43619.this.getShuffleMode();
                Playlist loadedPlaylist = Audio43619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio43619.this.playlist = loadedPlaylist;
                    Audio43619.this.playlist.repeatMode = repeatMode;
                    Audio43619.this.playlist.shuffleMode = shuffleMode;
                    Audio43619.this.syncServicePlaylist(Audio43619.this.playlist);
                    Audio43619.this.refreshPlaylistView();
                    Audio43619.this.updateModeIcons();
                    // The merged playlist is saved back through the manager.
                    Audio43619.this.savePlaylist();
                    if (needsSync) {
                        Audio43619.this.audioService.setPlaylist(Audio43619.this.playlist);
                        Audio43619.this.audioService.startPosition = 0;
                    }

                    shouldRefreshOnPlay();
                    Audio43619.this.updatePlaybackUi();
                    shouldRefreshProgress();
                    // A track of this playlist paused in the service starts the blink, as in
                    // onServiceConnected.
                    if (Audio43619.this.audioService != null && Audio43619.this.isCurrentPlaylistActive() && Audio43619.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio43619.this.startTimeBlink();
                    }
                    shouldSyncCache();
                }
                return;
            }
            // No usable saved copy: the playlist is expanded from the arrays instead, which
            // answers with PLAYLIST_EXPANDED.
            if ("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio43619.this.expandPlaylist();
                return;
            }
            // Like PLAYLIST_LOADED without the save, since expandPlaylist already asks the manager
            // to save after expanding; the progress view is hidden even when no playlist came
            // back.
            if ("com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio43619.this.audioService == null || Audio43619.this.audioService.getPlaylist() != null && !Audio43619.this.audioService.getPlaylist().isSamePlaylist(Audio43619.this.playlist)) {
                    needsSync = false;
                }
                Playlist.RepeatMode repeatMode = Audio43619.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio43619.this.getShuffleMode();
                Playlist loadedPlaylist = Audio43619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio43619.this.playlist = loadedPlaylist;
                    Audio43619.this.playlist.repeatMode = repeatMode;
                    Audio43619.this.playlist.shuffleMode = shuffleMode;
                    Audio43619.this.syncServicePlaylist(Audio43619.this.playlist);
                    Audio43619.this.refreshPlaylistView();
                    Audio43619.this.updateModeIcons();
                    if (needsSync) {
                        Audio43619.this.audioService.setPlaylist(Audio43619.this.playlist);
                        Audio43619.this.audioService.startPosition = 0;
                    }
                    shouldSyncCache();
                }

                Audio43619.this.hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs nothing. For ERROR only an expansion failure changes the
            // screen, by hiding the progress view; loading and saving errors return without a
            // change.
            if (!"com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telretra.orthodoxmezmur.Audio43619.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusEnumString = intent.getStringExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.STATUS");
                if (statusEnumString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusEnumString);
                    switch(status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio43619.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with what the player is
     * doing. doInBackground returns a Boolean that is true when it changed any entry, and
     * onPostExecute redraws the list then unless the task was cancelled.
     */
    class CacheSyncTask extends AsyncTask {
        Audio43619 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapterBase = this.activity.recyclerView.getAdapter();
                if (adapterBase != null) {
                    adapterBase.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean isWifi = NetworkChecker.isWifiConnected();
                boolean isOnline = NetworkChecker.isOnline();
                int count;
                if (this.activity.audioService != null) {
                    boolean isActivePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Outside the active playlist the player track is AudioItem.empty(), and the
                    // isActivePlaylist check below guards the status update either way.
                    AudioItem playerTrack = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    updated = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.url;
                            boolean isPlayerTrack = audioItem.isSameItem(playerTrack);
                            boolean isFileCached = false;
                            CacheItem.Status status;
                            File cachedFile;
                            if (this.activity.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uriString);
                                // The downloaded flag is kept only when Wi-Fi is connected and the
                                // named file exists; otherwise it is cleared. An entry marked
                                // DOWNLOADED without the flag gets the flag back when the file is
                                // found, and status NONE when it is not.
                                if (cacheItem.downloaded) {
                                    isFileCached = false;
                                    if (isWifi && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        cachedFile = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        boolean fileExists = cachedFile.exists();
                                        if (fileExists) {
                                            isFileCached = true;
                                        }
                                    }

                                    if (!isFileCached) {
                                        this.activity.audioCacheService.setDownloaded(uriString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    isFileCached = false;
                                    if (isWifi && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        cachedFile = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cachedFile.exists()) {
                                            isFileCached = true;
                                        }
                                    }

                                    if (isFileCached) {
                                        this.activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uriString, CacheItem.Status.NONE);
                                    }

                                    updated = true;
                                }

                                status = cacheItem.status;
                                // Queued entries are started when online, for downloadable
                                // non-live items; entries left PLAYING or STREAMING on any track
                                // other than the player's become STOPPED.
                                if (isOnline && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isActivePlaylist || !isPlayerTrack) {
                                        this.activity.audioCacheService.setStatus(uriString, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The player's current track takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Example:
                            // three tracks, track 0 still marked PLAYING and the player on track 1
                            // give track 0 STOPPED, track 1 PLAYING, and a result of true.
                            if (isActivePlaylist && isPlayerTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uriString, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uriString, CacheItem.Status.PLAYING);
                                    }

                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uriString, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; play statuses are left unchanged.
                    AudioCacheService cacheService = this.activity.audioCacheService;
                    if (cacheService != null) {
                        count = this.activity.playlist.size();
                        updated = false;

                        for(int i = 0; i < count && !this.isCancelled(); ++i) {
                            AudioItem audioItem = this.activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String uriString = audioItem.url;
                                boolean isFileCached = false;
                                File file;
                                if (cacheService.contains(uriString)) {
                                    CacheItem cacheItem = cacheService.getItem(uriString);
                                    if (cacheItem.downloaded) {
                                        isFileCached = false;
                                        if (isWifi && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            file = new File(cacheService.getCachePath(cacheItem.fileName));
                                            boolean fileExists = file.exists();
                                            if (fileExists) {
                                                isFileCached = true;
                                            }
                                        }

                                        if (!isFileCached) {
                                            cacheService.setDownloaded(uriString, false);
                                            updated = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        isFileCached = false;
                                        if (isWifi && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            file = new File(cacheService.getCachePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                isFileCached = true;
                                            }
                                        }

                                        if (isFileCached) {
                                            cacheService.setDownloaded(uriString, true);
                                        } else {
                                            cacheService.setStatus(uriString, CacheItem.Status.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return updated;
        }
    }
}
