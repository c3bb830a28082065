/*
 * Plays an audio playlist on a list screen with play, pause, previous, next, shuffle, repeat and a
 * seek bar, while the playback itself runs in AudioService. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop saves, unbinds and
 * unregisters them, so every service call here is guarded by a null or bound check. The playlist
 * is either built straight from the Audio43618 track resource arrays or, when those arrays make it
 * expandable, loaded or expanded by Audio43618_PlaylistManager. The manager's result is read from
 * its static current-playlist slot when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. Shuffle and
 * repeat modes live in a preferences file and override the playlist's own values, and track info
 * lookups start in onPrepareDialog and finish through fetchTrackInfo on the main thread.
 */
package com.telretra.orthodoxmezmur;

import android.Manifest;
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
 * Activity that plays the audio playlist.
 */
@SuppressWarnings("FieldCanBeLocal")
public class Audio43618 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.PlaylistItemClickListener, AudioListAdapter.PlaylistContextMenuListener {
    /**
     * Keys for the instance state bundle: onSaveInstanceState writes each of these and onCreate
     * reads them back, so renaming one breaks the restore of that value only. LAST_BAD7_HTML
     * carries lastFailedStreamUrl and GETTING_TRACK_INFO carries the parcelled pendingItem.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Ids of the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog all
     * switch on these two values, 2 for the track info dialog and 3 for the progress dialog shown
     * while a lookup runs.
     */
    private static final int AUDIO_INFO_DIALOG_ID = 2;
    private static final int AUDIO_GETTING_INFO_DIALOG = 3;
    /**
     * Keys in the activity's own getPreferences store, written by saveListPosition;
     * restoreListPosition reads LIST_POSITION back to scroll the list.
     */
    private static final String LIST_POSITION = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the separate file returned by getPrefs, holding the enum constant names of the
     * repeat and shuffle modes; loadSavedRepeatMode and loadSavedShuffleMode turn them back into
     * constants with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * PLAYLIST_FILE is the name given to every playlist built here, while PLAYLIST_FILENAME is the
     * file that the playlist manager loads from, saves to and expands into.
     */
    private static final String PLAYLIST_FILE = "Audio43618/playlist_1";
    private static final String PLAYLIST_FILENAME = "Audio43618_playlist.json";
    /**
     * Group ids of the playlist context menu. Each entry's item id is the playlist position of the
     * long-pressed row, so onContextItemSelected switches on the group and takes the position from
     * getItemId.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD_NOW = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_MARK_DOWNLOAD_REMOVED = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the choice of ringtone,
     * notification or alarm sound in requestStoragePermission and onRequestPermissionsResult; 50
     * tags the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 and is filled once from AppLabel.getSourceId in onCreate; the share actions
     * pass it to AppLabel.getAppName for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingRingtonePosition, remembers which sound type and which playlist row a
     * ringtone request is for while permission dialogs and the settings screen sit in between. -1
     * in both means no request is pending, and every way out of the flow sets them back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtonePosition = -1;
    /**
     * The activity's playlist. It can be replaced by the service's own instance when the service
     * already holds the same playlist, or by the playlist manager's result, so other code must not
     * keep a reference to an older instance.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both are overwritten by applyToolbarColors: selectedTintColor colours active controls and
     * texts, defaultTintColor colours the shuffle and repeat icons while their mode is off.
     */
    private int selectedTintColor = -536870913;
    private int defaultTintColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, bindingInProgress as soon as bindService is
     * called. onStart binds only when both are false and onStop unbinds when either is true, so
     * onStart makes at most one binding per start cycle.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    // Customization flags
    private boolean ringtoneEnabled = false;
    /**
     * These flags, with ringtoneEnabled above, gate both adding the matching context menu entry
     * and acting on it in onContextItemSelected; shareMenuEnabled decides whether the toolbar
     * share item is kept or removed.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Toggled on each blinker tick. The tick shows the current time view when this is true and
     * hides it when false, so the view alternates from one tick to the next.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted here may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The running track info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by fetchTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URL equals this value is not looked up again; onPrepareDialog goes
     * straight to an empty result for it. The value is kept across recreation through the state
     * bundle.
     */
    volatile String lastFailedStreamUrl;
    /**
     * Records a request for the refresh spinner made before the options menu exists;
     * onCreateOptionsMenu shows the spinner when it finds this true.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; without it the refresh item is removed from the options
     * menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0, under the same
     * conditions as an auto-play request.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * On connection the UI is refreshed, the service and the activity settle on one playlist
     * instance, and any pending auto-play request is carried out once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null after this line, which is why each step below checks
            // it before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Marking the service bound before refreshPlayerState matters; bindingInProgress stays
            // true until onStop unbinds.
            serviceBound = true;
            refreshPlayerState();
            // A service paused on this playlist makes the current time blink, the same cue the
            // STATE_CHANGED receiver gives for Paused.
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Three cases. When the service holds the same playlist, the activity adopts the
            // service's instance so both share the current index and state; when the service holds
            // nothing, it receives the activity's playlist; when it holds a different non-empty
            // playlist, that playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                boolean hasPlaylist = aPlaylist != null && aPlaylist.size() != 0;
                if (hasPlaylist) {
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                        // startPosition is reset and auto-start is turned off so that binding alone
                        // never starts playback. Only an explicit play request below starts a
                        // track.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                // autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra. It is
                // reset to -1 after use so that a later rebind, for example after onStop and
                // onStart, does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // set shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            // getShuffleMode and getRepeatMode prefer the saved preferences, so both icons show
            // the saved modes even when an adopted playlist carries other values.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process goes away; the binding stays
            // registered, so onServiceConnected runs again if the service comes back.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private CacheServiceHolder cacheServiceHolder;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Ticks run through BlinkController. The blinker is started when playback pauses and stopped
     * by resetTimeBlink, which also leaves the time text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Blink current time text view
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private View trackInfoView;
    /**
     * Once bound, the cache service is pointed at its current file and the entries stored for this
     * activity are merged in. A CacheSyncTask then reconciles the cached entries with the playlist
     * in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio43618_cache.dat");
            // A new task is made on each connection, because an AsyncTask can run only once;
            // onStop cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio43618.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };
    private int toolbarColor;
    /**
     * Moves the seek bar and the current time text once a second while the service reports
     * playing. It reschedules itself only while playing, and it stops for good once onStop sets
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update seek bar position
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Set current text to 0
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Update again or done
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Looked up again in refreshPlayerState and set to null in onStop, which ends the
     * progressUpdater loop.
     */
    private SeekBar seekBar;
    
    /**
     * The setters below look these views up on first use and keep them.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide when a new title may
     * replace it.
     */
    private String statusText;
    /**
     * The track info fields are filled by fetchTrackInfo, shown by refreshTrackInfoView and saved
     * in the state bundle, so an open info dialog survives recreation with the same content and
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track to play once the service is connected and the playlist is ready; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True from fetchTrackInfo until the info dialog's OK button or cancel; refreshTrackInfoView
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is parcelled on save, so a recreated activity knows
     * a lookup was under way, and onPrepareDialog reads it to start the lookup.
     */
    AudioItem pendingItem;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio43618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The display's rotation at creation time; -1 until onCreate reads it.
     */
    private int displayRotation = -1;
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the saved state had the info dialog open or a lookup pending; an expandable
        // playlist is then loaded with a maximum age of 0 instead of 24 hours.
        boolean restoredShowingTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio43618_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(View.NO_ID) keeps the inflated view from taking the stub's id.
            // R.id.music_controls then stays unresolved, and onToolbarSwatchReady finds no
            // controls to colour.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // prev, next, shuffle and repeat are all handled in onClick by view id, like play and
        // pause.
        ImageButton aButton = (ImageButton)findViewById(R.id.prev);
        if (aButton != null) {
            aButton.setOnClickListener(this);
        }
        aButton = (ImageButton)findViewById(R.id.next);
        if (aButton != null) {
            aButton.setOnClickListener(this);
        }
        aButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (aButton != null) {
            aButton.setOnClickListener(this);
        }
        aButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (aButton != null) {
            aButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so it
        // can skip relayouting itself on each update.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // themeIndex persists across onCreate calls only while it is not -1. AppLabel.getSourceId is
        // consulted just once per instance.
        if (themeIndex == -1) {
            themeIndex = AppLabel.getSourceId(this);
        }
        // Restores the fields saved by onSaveInstanceState. A non-null pendingItem marks a lookup
        // that was running, which also counts as showing track info for the cache age chosen
        // below.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoredShowingTrackInfo;
            lastFailedStreamUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the saved status text shows it at once, before the service connects and
            // refreshPlayerState runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request; otherwise onServiceConnected or refreshPlaylistView
            // plays the given index once.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The playlist source is chosen here. Unless the manager is loading or expanding, either
        // an expandable list is loaded through Audio43618_PlaylistManager (asynchronously, with the
        // result arriving in PlaylistManagerReceiver), or a fixed list is built from the track
        // resource arrays.
        playFirstPending = false;
        if (!Audio43618_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load default playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio43618_track_types, R.array.Audio43618_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long cacheAge = 86400000L; // 24 hours in milliseconds
                // With the info dialog open or a lookup pending, the maximum age passed to the
                // manager drops to 0.
                if (showingTrackInfo || restoredShowingTrackInfo) {
                    cacheAge = 0L;
                }
                loadPlaylistFile(cacheAge);
            } else {
                // The fixed playlist is built synchronously and shown at once, so no playlist
                // manager broadcast is involved for it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_FILE;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio43618_track_files, R.array.Audio43618_track_titles, R.array.Audio43618_track_descriptions, R.array.Audio43618_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id. isSamePlaylist comparisons and the
                // PLAYLIST_ID extra depend on it staying stable across launches.
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a recreated activity the expandable and refresh flags come from the saved state,
            // so they are computed here only for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio43618_track_types, R.array.Audio43618_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            // If the manager is still expanding when the activity is recreated, the
            // refresh spinner is shown again.
            if (Audio43618_PlaylistManager.isExpanding(this)) {
                // Spinner in Action Bar
                showRefreshAction();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour yet: the tint comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Derives the two tint colours and applies them: play, pause, prev, next and the three texts
     * get selectedTintColor, shuffle and repeat get defaultTintColor. updateShuffleIcon and
     * updateRepeatIcon later recolour the two mode icons according to their current modes.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                selectedTintColor =
                        ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            selectedTintColor = swatchColor;
        }
        // defaultTintColor falls back to the selected colour and is replaced by the theme's
        // inactive variant of it when the toolbar theme attribute resolves.
        defaultTintColor = selectedTintColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            defaultTintColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), selectedTintColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedTintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedTintColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedTintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int swatchColor) {
        // A defaultColor of -1 leaves the controls' background untouched; the tint colours are
        // reapplied either way.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Binds the player service once per start cycle, binds the cache service, registers the
     * broadcast receivers and refreshes the player UI; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
            // not already running.
            Intent intent = new Intent("com.telretra.orthodoxmezmur.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes bindService's return value, so it is true as soon as binding is
        // under way; onStop then unbinds even if the connection never completed.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers go through the LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telretra.orthodoxmezmur.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telretra.orthodoxmezmur.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = AudioCacheService.createStatusFilter();
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }
        // The service may not be connected yet at this point; onServiceConnected refreshes again
        // when it is.
        refreshPlayerState();
    }

    /**
     * For an expandable playlist, the manager's stored status decides what happens on returning to
     * this screen: EXPANDED asks for a new expansion and SAVED reloads the file with a 24 hour
     * maximum age, while any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetContentAds();
            PlaylistStatus status = Audio43618_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L); // 24 hours (1000 * 60 * 60 * 24)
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
        // The list position is saved on every pause so that refreshPlaylistView can scroll back to
        // it later.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist file is written only for expandable playlists, and only while the manager
        // reports no loading, saving or expanding in progress.
        if (playlistExpandable && !(Audio43618_PlaylistManager.isLoadingOrExpanding(this) || Audio43618_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }
        // Cancelling makes the sync task's loops stop at their next isCancelled check and its
        // onPostExecute skip the adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight is undone too, so a later onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // With seekBar null the progressUpdater stops rescheduling, and with trackTitleView null
        // the next refreshPlayerState sets the track title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and forgets the pending item before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Besides the track info fields, the scroll position is read from the live dialog view
        // only while the dialog is showing; otherwise TRACK_INFO_SCROLL_Y is left out and onCreate
        // falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastFailedStreamUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the expandable playlist. An empty playlist with this
     * activity's name, modes and owner goes into the manager's static slot, the intent carries the
     * ids of the four track resource arrays and the file name, and the spinner shows until
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides it.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio43618_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_FILE;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist current = builder.build();
        Audio43618_PlaylistManager.setCurrentPlaylist(current);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43618_track_files);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43618_track_titles);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43618_track_descriptions);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43618_track_types);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING asks the manager to write the file once the expansion is done, so a
        // later LOAD can read it.
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards. It then scrolls to the saved position and, when the service is connected,
     * carries out a pending auto-play or play-first request.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            // On first load
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout
                .audio_list_row_audio43618));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Called after the adapter has the new playlist, so the scroll targets the new rows.
        restoreListPosition();
        // Without a connected service nothing is played here; onServiceConnected checks the same
        // requests when the connection arrives.
        if (playlist != null && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An auto-play or play-first request fires only when the service is stopped, or
                // when it is paused on a different playlist. A paused service on the same list is
                // left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared whether or not the track was started, so an auto-play request fires at
                // most once.
                autoPlayTrackIndex = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts the given track: the playlist's current index is set, the row is checked through the
     * adapter, and the service is handed the playlist with start position 0 before the PLAY action
     * with TRACK_INDEX is sent. Nothing is sent when the adapter has no item for the position or
     * the service is not connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets refreshPlayerState replace whatever title was
            // shown with the new track's text.
            trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * A fixed file name, not tied to this class, holds the shuffle and repeat modes; MODE_PRIVATE
     * keeps the file to this app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telretra.orthodoxmezmur.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon and stores the
     * mode name; commit writes synchronously before returning. Menu callers pass null, so only the
     * repeat button shows a toast.
     */
    private void updateRepeatIconAndSave(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon and stores the mode name. Switching to SHUFFLE reshuffles the activity's playlist right
     * away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        boolean sameLists = false;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                // After onServiceConnected adopts the service's instance, both references point at
                // the same list; when sharesShuffleOrder reports true the service's list is not
                // shuffled a second time, so one shuffle serves both.
                sameLists = playlist != null && serviceList.sharesShuffleOrder(playlist);
                if (!sameLists) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved mode wins. loadSavedRepeatMode supplies OFF when nothing is stored, so the
     * playlist, then the service, then OFF are consulted only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved mode first, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name
                ()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            // Likewise, a stored name that is not a ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL
                .name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences is the activity's own store, separate from the mode file of getPrefs;
        // with nothing saved, the list scrolls to row 0.
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            // Restore list position
            int listIndex = savedState.getInt(LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Save current list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a row taller than the list, and that is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION, listIndex);
                    if (playlist != null) {
                        // The playback state name and the current index are stored along with the
                        // scroll position whenever a playlist exists.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, track);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareMenuEnabled the share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh item. The reference lets showRefreshAction
        // and hideRefreshAction expand and collapse its action view later, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the current modes in the submenus every time the menu opens: any shuffle mode
        // other than SEQUENTIAL checks the on item, and each repeat mode checks its own item.
        MenuItem mt = menu.findItem(R.id.shuffle_mode);
        if (mt != null) {
            SubMenu submenu = mt.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mt = menu.findItem(R.id.repeat_mode);
        if (mt != null) {
            SubMenu submenu = mt.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // Share builds its text from what the service is playing when a track is loaded,
            // otherwise from the playlist's current item, and falls back to the app name; the text
            // is sent with ACTION_SEND as plain text.
            case R.id.share:
                handled = true;
                String infoText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        infoText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        // When the item allows it, the URL follows the title after a space; for
                        // example title text T and URL U give the listening_to text for T, a
                        // space, then U.
                        if (currentAudioItem.shouldShareUrl()) {
                            if (infoText.length() > 0) {
                                infoText += " ";
                            }
                            infoText += currentAudioItem.url;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        infoText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (infoText.length() == 0) {
                    infoText = getString(R.string.listening_to, AppLabel.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, infoText);
                startActivity(sendIntent);
                break;
            // STOP sends the stop action only when the service is connected; otherwise nothing
            // happens.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes need a playlist; without one, handled stays false and the item goes
            // on to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    updateRepeatIconAndSave(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    updateRepeatIconAndSave(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    updateRepeatIconAndSave(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Refresh the playlist
                handled = true;
                // The position is saved first, so refreshPlaylistView can scroll back to it once
                // the expanded playlist arrives.
                saveListPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                handled = true;
                // Shows the no_current_track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist is this activity's by isSamePlaylist, whatever the playback
     * state. The receivers, controls and context menu use it to ignore a service busy with some
     * other playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. A missing playlist or an invalid position gives no
     * entries, and each entry carries the position as its item id.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry also needs telephony; hasPhoneService counts a missing
            // TelephonyManager as present.
            if (hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // Playback and cache entries are offered for downloadable tracks only. The playing row
        // offers pause and stop, a paused one play from the start; by cache state, a queued or
        // running download can be cancelled, a cached file deleted, any other track downloaded.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // The cache entry is looked up only when the cache service is bound and knows the URL;
            // otherwise cacheItem stays null and the track counts as not downloading.
            CacheItem cacheItem = (cacheService != null && cacheService.contains(item.url)) ? cacheService.getItem(item.url) : null;
            boolean downloading = cacheItem != null
                    && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
            // current means this playlist is the service's and the row is its current index;
            // audioService is non-null whenever current is true, because isPlaylistPlaying checks
            // it.
            boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(position);
            if (current && audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            } else if (current && audioService.isPaused()) {
                menu.add(CONTEXT_MENU_GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play_from_start);
            } else {
                menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (current && !audioService.isStopped()) {
                menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (downloading) {
                menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService != null && cacheService.hasFile(item.url)) {
                menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD_NOW, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            // Resetting needs the player, and the cache entry that holds the stored position.
            if (audioService != null && cacheItem != null && !downloading) {
                menu.add(CONTEXT_MENU_GROUP_MARK_DOWNLOAD_REMOVED, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuPosition = item.getItemId();
        // -1 marks an item that carries no playlist position, so it goes to super.
        if (menuPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // Setting pendingItem before showDialog matters: onPrepareDialog for dialog 3
                // reads it to start the lookup.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(AUDIO_GETTING_INFO_DIALOG);
                    }
                }
                break;
            // Both play entries go through playTrack, which sets the service's startPosition to 0
            // and turns position restoring off before sending PLAY.
            case CONTEXT_MENU_GROUP_PLAY_NOW:
                playTrack(menuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(menuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause the audio service
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // A menu built for a row that is no longer the current track does nothing
                    // here.
                    if (playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio43618.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                // Stop the audio service
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio43618.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the stored position. For the service's current track the player is also
            // sought to 0; for any other row only the cache progress for its URL is reset, which
            // needs the cache service. The rows are redrawn when something changed.
            case CONTEXT_MENU_GROUP_MARK_DOWNLOAD_REMOVED:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUrl(menuPosition), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUrl(menuPosition), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent for the URL and
                        // AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DOWNLOAD", null, Audio43618.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        // Same pattern as download: a direct call when bound, otherwise a DELETE
                        // intent for the URL.
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DELETE", null, Audio43618.this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Downloads the track and hands over a PLAY intent for AudioService, wrapped in a
            // PendingIntent, carrying the track index, player type 0, the playlist id, the
            // manager's action prefix, the title and a second PendingIntent that loads the
            // playlist file.
            case CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodeGenerator keep these PendingIntents
                        // distinct, because Android matches PendingIntents by action, data,
                        // component and request code but not by extras, and with flags 0 a match
                        // would return the older one with its old extras.
                        int requestCode = RequestCodeGenerator.nextId();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent pendingIntent = new Intent("com.telretra.orthodoxmezmur.audio.action.PLAY", null, Audio43618.this, AudioService.class);
                        pendingIntent.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", menuPosition);
                        pendingIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            pendingIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_ID", current.id);
                        }
                        String prefix = Audio43618_PlaylistManager.getActionPrefix();
                        pendingIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            pendingIntent.putExtra("com.telretra.orthodoxmezmur.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio43618_PlaylistManager.createLoadIntent(Audio43618.this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio43618.this,
                                RequestCodeGenerator.nextId(), loadIntent, 0);
                        pendingIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent resultIntent = PendingIntent.getService(Audio43618.this, requestCode, pendingIntent, 0);
                        // A null PendingIntent is reported with the unable-to-start message
                        // instead of a download.
                        if (resultIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true, resultIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DOWNLOAD", null, Audio43618.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Shares the text that getNowPlayingText builds for one row; a missing item or
            // playlist gives an error toast instead.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(menuPosition);
                        if (shareItem != null) {
                            String infoText = getNowPlayingText(shareItem);
                            if (infoText.length() == 0) {
                                infoText = getString(R.string.listening_to, AppLabel.getAppName(this, themeIndex));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, infoText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Setting a sound needs two permissions in turn: write-settings first, requested
            // through the system settings screen, then storage, after which setAsRingtone runs.
            // The alarm and notification cases follow the same path.
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_RINGTONE, menuPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, menuPosition);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_ALARM, menuPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, menuPosition);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, menuPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, menuPosition);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then acts at once when storage permission is already granted,
     * shows an explanation dialog before asking, or asks directly. The answer to an asked request
     * arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, final int menuPosition) {
        permissionRequestCode = requestCode;
        pendingRingtonePosition = menuPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field set at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio43618.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the explanation forgets the pending
                                // request.
                                permissionRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission has been granted, continue as usual
            switch (requestCode) {
                case REQUEST_CODE_SET_ALARM:
                    setAsRingtone(menuPosition, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsRingtone(menuPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(menuPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            // Cleared here because no permission callback follows in this branch.
            permissionRequestCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The result carries no playlist position, so the stored pendingRingtonePosition is used, and
     * an empty grantResults array means the request was cancelled. The pending request is cleared
     * afterwards for every request code, including ones passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Explains the write-settings need first; OK opens the system screen with request code 50, and
     * onActivityResult handles the return and goes on to the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, final int menuPosition) {
        permissionRequestCode = requestCode;
        pendingRingtonePosition = menuPosition;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        goToSettings.setData(Uri.parse("package:com.telretra.orthodoxmezmur"));
                        Audio43618.this.startActivityForResult(goToSettings, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer there is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Receives a lookup result. The task and pending item are cleared at once, and the rest runs
     * on the main thread through handler: the progress dialog is removed, the info fields are
     * filled from the item and the metadata, and the info dialog is shown.
     */
    void fetchTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio43618.this.removeDialog(AUDIO_GETTING_INFO_DIALOG);
                    // TrackMetadata.empty() marks a failed lookup, as does null. In both cases
                    // only the item's own title and description are shown.
                    if (info != null && info != TrackMetadata.empty()) { // Data obtained is empty if error occurred
                        // Example: item title A with song title B gives A, two line separators,
                        // then B; an empty song title leaves just A.
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // streamStatus != 0 counts as online. The other listener and bitrate
                        // figures are shown as they were received.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string
                            .metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so refreshTrackInfoView hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog: onPrepareDialog calls refreshTrackInfoView,
                    // which fills the view only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(AUDIO_INFO_DIALOG_ID);
                    hasNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup and empties the track info fields before new ones are stored.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Drops the track info dialog, so the next showDialog inflates a fresh view for it.
     */
    void prepareTrackInfoView() {
        removeDialog(AUDIO_INFO_DIALOG_ID);
    }

    /**
     * Dialog 2 inflates a new view each time it is created and keeps it in trackInfoView for
     * refreshTrackInfoView and for the scroll position saved in onSaveInstanceState. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case AUDIO_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case AUDIO_GETTING_INFO_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops the managed dialog, so the next showDialog creates it
                        // again and onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(AUDIO_GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields. onPrepareDialog calls it for
     * dialog 2, and the track info helpers call it after storing new values.
     */
    void refreshTrackInfoView() {
        TextView textView;
        View heading;
        textView = null;
        heading = null;
        // Nothing is filled unless the dialog is marked as showing and its view exists.
        if (showingTrackInfo && (trackInfoView != null)) {
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the track_has_no_title text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown together when its field has
            // text and set to GONE otherwise, so empty sections take no space.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    // Without the description view the scroll restore below is skipped.
                    return;
                }
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posting delays scrollTo until after the next layout pass; before layout the
                    // ScrollView's content has no height and the scroll would be clamped to 0.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * onPrepareDialog runs every time showDialog shows a dialog. For the progress dialog it starts
     * the lookup that suits the pending item: a stream task for live streams, an asset task for
     * items inside the app's assets and a file task for the rest, each reporting back through its
     * callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AUDIO_INFO_DIALOG_ID) { // Track info
            refreshTrackInfoView();
        } else if (id == AUDIO_GETTING_INFO_DIALOG) {
            // Track Details progress dialog
            final AudioItem item = pendingItem;
            // With no pending item, for example when fetchTrackInfo or the fallback has already
            // cleared it, the progress dialog is removed once the current call returns.
            if (item != null) {
                // Live streams are looked up with ShoutcastInfoTask, unless this URL matches
                // lastFailedStreamUrl, in which case the result goes straight to empty.
                if (item.type.isLiveStream()) {
                    String streamUrl = item.url;
                    if (hasNewTrackInfo(streamUrl)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio43618DownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(streamUrl);
                    } else {
                        fetchTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio43618TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            // Asset paths sit under the playlist's folder when one is set, for
                            // example folder "a" and path "b.mp3" give "a/b.mp3". A dialog restored
                            // before the playlist is loaded again knows no folder.
                            String subfolder = (playlist != null) ? playlist.assetFolder : null;
                            if (subfolder != null && !"".equals(subfolder)) {
                                path = subfolder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset or for one stored
                            // compressed in the APK; the posted fallback then shows the item's own
                            // info.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio43618TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(new Audio43618TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio43618.this.removeDialog(AUDIO_GETTING_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reports false for a null URL, and for a URL equal to the stored lastFailedStreamUrl value.
     */
    boolean hasNewTrackInfo(String streamUrl) {
        return (streamUrl != null) && !streamUrl.equals(lastFailedStreamUrl);
    }

    /**
     * The settings screen's result code is not consulted; canWriteSettings is asked again. If
     * writing is now allowed and a request is pending, the storage step follows, otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtonePosition != -1) {
                    requestStoragePermission(permissionRequestCode, pendingRingtonePosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone service; PHONE_TYPE_NONE, as on devices without a
     * radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item and a non-live track,
     * and the ringtone type also needs phone service. SetRingtoneService then gets the item, the
     * playlist's asset folder and the type; each failed check shows a toast instead.
     */
    private void setAsRingtone(int menuPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(menuPosition)) {
                    item = playlist.getItem(menuPosition);
                }
                if (item != null) {
                    boolean live = item.type.isLiveStream();
                    if (!live) {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            ringtoneIntent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName
                            (ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName
                (ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types below; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * MEDIA_MOUNTED means external storage is present with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Builds the share text for one item: the title followed by the non-empty album, artist and
     * year in brackets, plus the URL when the item allows sharing it; with no title the URL alone
     * is used. Example: title S, album A, empty artist and year Y give "S (A, Y)". The result is
     * always formatted through listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String info;
        info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                info = title;
                if (item.shouldShareUrl()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.url;
                }
            } else {
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    info = item.url;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        Intent i;
        // Play hands the playlist to the service and starts its current index with player type 0;
        // without a playlist index 0 is sent.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                i.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", position);
                i.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop only send their actions when the service is connected.
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, Audio43618.this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, Audio43618.this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this playlist, previous and next go to it; otherwise only the
            // playlist's cursor moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                i = new Intent(audioService.getPreviousAction(), null, Audio43618.this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                i = new Intent(audioService.getNextAction(), null, Audio43618.this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    updateRepeatIconAndSave(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    updateRepeatIconAndSave(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    updateRepeatIconAndSave(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress spinner. Before the menu exists the
     * request is only recorded, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false; // Already started
        } else {
            startProgressWhenReady = true; // Requested
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops a recorded request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false; // Cancel
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Everything is live only when
     * the service holds this playlist; otherwise the seek bar is disabled, both times read 0:00,
     * the title becomes no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view reference was cleared, after onStop
                    // or playTrack, or when the status is missing or the no_track text; an error
                    // message set by the receiver is otherwise kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Set current text to 0
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress loop is started here only while playing; progressUpdater keeps
                    // it going from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Only drags by the user seek, and only
                // when this playlist is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                        if (isFromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                // The current time text follows the thumb even when this playlist isn't playing
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null here because isPlaylistPlaying was checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable SeekBar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // Set current time to 0:00
                setCurrentTime("0:00");
                // Set total time to 0:00
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends LOAD with the file name and the maximum age in milliseconds. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to requestPlaylistExpand.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.action.LOAD", null, this, Audio43618_PlaylistManager
            .class);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to write is put into the manager's
     * static slot first.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.action.SAVE", null, this, Audio43618_PlaylistManager
            .class);
        intent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio43618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only a playing service on this playlist shows pause; every other case shows play, so exactly
     * one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistPlaying();
        // Hide play button if playing
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Show pause button if playing
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other value set the plain shuffle drawable with the inactive tint;
     * SHUFFLE only changes the tint to the selected colour and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat drawable and differ by tint; ONE_TRACK switches to
     * the repeat-one drawable with the selected tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        View view = findViewById(R.id.indicator_repeat);
        ImageView repeatIcon = (view != null) ? (ImageView)view : null;
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick toggles update the visible message
     * instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blink and forces the time visible, since stopping in the middle of a cycle could
     * otherwise leave it hidden.
     */
    private void resetTimeBlink() {
        if (blinker == null) {
            return;
        }
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareCompare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here. If the service's list is equivalent, only the playback
                // state is copied; if it is a different playlist, the method returns without
                // handing anything over.
                if (!currentPlaylist.isEquivalentTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's track selected in the new list. The index carries over
                    // when the new list has the same item there; otherwise the item is searched by
                    // identity, then by URL. Example: the service plays the item at index 3 and
                    // the new list has one more track in front, so index 3 no longer matches,
                    // indexOf finds 4 and the new list's current index becomes 4.
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows and controls reflect
                // whether it is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no playlist in the service, the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reconciles the cache entries of the playlist's tracks with the files on disk and the
     * player's state in the background, and redraws the rows when any entry changed. activity must
     * be set before execute, and the raw AsyncTask type makes the Boolean cast in onPostExecute
     * necessary.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio43618 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so unboxing here never meets null.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // Both network flags are read once per run and used for every row.
                boolean networkOnline = NetworkChecker.isOnline();
                boolean mobileNetworkAllowed = NetworkChecker.isMobileDataAllowed();
                String path = "";
                AudioItem currentItem = null;
                boolean playlistIsPlaying = false;
                if (activity.audioService != null) {
                    playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, rows are compared against an empty
                        // item instead of that playlist's track.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        path = item.url;
                        boolean isCurrentlyPlaying = item.isSameItem(currentItem);
                        if ((activity.cacheService.contains(path))) {
                            CacheItem cacheItem = activity.cacheService.getItem(path);
                            // An entry marked downloaded keeps the mark only when the network is
                            // online, a file name is recorded and that file exists under the cache
                            // path; otherwise the mark is cleared.
                            if (cacheItem.downloaded) {
                                boolean downloaded = networkOnline && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!downloaded) {
                                    activity.cacheService.setDownloaded(path, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // An entry whose status says DOWNLOADED but whose mark is unset
                                // gets the mark when the file checks out, and falls back to NONE
                                // when it does not.
                                boolean downloaded = networkOnline && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                if (downloaded) {
                                    activity.cacheService.setDownloaded(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.Status state = cacheItem.status;
                            // Queued downloads are started again when mobile data is allowed and
                            // the track is downloadable and not a live stream.
                            if (mobileNetworkAllowed && (state == CacheItem.Status.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if ((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) {
                                // A PLAYING or STREAMING status on a row that is not the service's
                                // current track is turned into STOPPED.
                                if (!playlistIsPlaying || !isCurrentlyPlaying) {
                                    activity.cacheService.setStatus(path, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left unchanged otherwise.
                        if (playlistIsPlaying && isCurrentlyPlaying) {
                            // PLAYING, STREAMING, or PAUSED state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(path, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.Status.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(path, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else { /* activity.audioService == null */
                    // Without a player service only the download marks are checked.
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        path = item.url;
                        if ((activity.cacheService.contains(path))) {
                            CacheItem cacheItem = activity.cacheService.getItem(path);
                            if (cacheItem.downloaded) {
                                boolean downloaded = networkOnline && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!downloaded) {
                                    activity.cacheService.setDownloaded(path, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean downloaded = networkOnline && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                if (downloaded) {
                                    activity.cacheService.setDownloaded(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }
    }

    /**
     * Reacts to the player's broadcasts and ignores all of them while the service is on another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.telretra.orthodoxmezmur.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.STATE");
                intent.getIntExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows play and blinks the time; Playing does a full refresh, which
                    // restarts the progress loop; Stopped resets the time and clears the title;
                    // Preparing shows the new title and the pause button before the track starts.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // A stopped player blanks the title, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telretra.orthodoxmezmur.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null before refreshPlayerState first runs and after onStop, and the
                // position update is then dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.telretra.orthodoxmezmur.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.telretra.orthodoxmezmur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; with the player stopped, a
                // non-placeholder status is replaced by an empty title instead of the new text.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.telretra.orthodoxmezmur.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.telretra.orthodoxmezmur.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message replaces the title; refreshPlayerState leaves it alone
                    // while the title view stays cached.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telretra.orthodoxmezmur.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist with the saved modes and hand it to the service, LOADED also saves it back and
     * refreshes the player, NOT_LOADED starts an expansion, and the spinner is hidden after an
     * expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matched = true;
                // matched is decided before the playlist is replaced: true when the service is
                // connected and holds either no playlist or the same one as before.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    matched = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio43618_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may return without handing the list over; in the matched
                    // case the list is handed over below in any event.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written back with the current modes.
                    savePlaylistFile();
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matched = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    matched = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio43618_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when the manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.telretra.orthodoxmezmur.Audio43618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; load and save errors end here
                    // without any UI change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any status broadcast from the cache service redraws every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
