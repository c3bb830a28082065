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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity listens to its own control buttons and to AudioListAdapter rows, so row taps come
 * back to onPlaylistItemClick and long presses to onCreatePlaylistContextMenu, and all later work
 * is routed through the fields below.
 */
public class Audio43620 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.PlaylistItemClickListener, AudioListAdapter.PlaylistContextMenuListener
{
	/**
	 * -1 means not yet resolved. onCreate fills it in from AppLabel.
	 */
	int appLabelId = -1;

	/**
	 * Cached title view. onStop and playTrack set it to null, which makes setTrackTitle look it up
	 * again and makes updatePlayerUi take the title from the service on its next run.
	 */
	private TextView trackTitleView;


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio43620_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    private static boolean defaultEnabled = true;
    /**
     * Being static, one checker is shared by every instance of this activity; isParentReachable
     * asks it with the "material" key each time.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True while the track info result dialog should be on screen. It is saved under
	 * ShowingTrackInfo, cleared by the dialog's OK button or cancel, and refreshTrackInfoView does
	 * nothing while it is false.
	 */
	boolean showingTrackInfo;

	@SuppressWarnings("ResourceType")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// onCreate sets up views, restores saved track info and status, then chooses how the
		// playlist is obtained: if the manager service is already loading or expanding it, only
		// flags are set and the result arrives later by broadcast; otherwise an expandable
		// playlist is loaded from its saved file and a plain one is built from resources and shown
		// at once.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio43620_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id from being given to the inflated layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are fields that setPlayPauseVisible also fills lazily, so
		// each is looked up only while still empty.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Each optional control gets this activity as its listener and onClick dispatches on the
		// view id; a layout lacking a control just skips it.
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);

		// The layout manager is kept in a field because saveListPosition and restoreListPosition
		// read and scroll it later.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = AppLabel.getSourceId(this);

		// True if the track info dialog was showing or being fetched before the restart.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The field keeps only the saved flag, while the local also turns true when a fetch
			// was under way (a GettingTrackInfo item was saved); both feed the max-age choice
			// further down.
			this.showingTrackInfo = showingTrackInfo;
			this.lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
				showingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Pushing the restored status back into the title view keeps the text shown before
			// recreation, such as an error message from the player.
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is an index to start once the service connects or the adapter is
			// refreshed; -1 means nothing to start, and both consumers reset it to -1 after use.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// playFirstOnLoad is cleared on every creation, so the play-first branches in
		// onServiceConnected and refreshPlaylistAdapter run only if something sets it later.
		playFirstOnLoad = false;

		// A load or expansion started by an earlier instance is still running, so a second one is
		// not started; its result comes to PlaylistManagerReceiver, which onStart registers.
		boolean isLoadingOrExpanding = Audio43620_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding)
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio43620_track_types,
					R.array.Audio43620_track_files);
			if (playlistExpandable)
			{
				// needRefreshAction keeps the refresh item in the options menu; it is only ever
				// set for expandable playlists.
				needRefreshAction = true;

				// Reload the saved playlist only if it's less than a day old, unless track info is being shown.
				long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylistWithMaxAge(maxAgeMillis);
			}
			else
			{
				// Playlist isn't expandable, so we can just read local data and update immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same name, source and owner class are set on the shell built in
				// expandPlaylist, so both ways of obtaining the playlist describe it alike.
				builder.name = "Audio43620/playlist_0";
				builder = builder.addTracks(this, R.array.Audio43620_track_files,
					R.array.Audio43620_track_titles,
					R.array.Audio43620_track_descriptions,
					R.array.Audio43620_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// playlist is still null here, so the modes come from the stored preferences,
				// which give SEQUENTIAL and OFF when nothing was stored yet.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// Building the adapter now also runs the auto-play checks, though they do nothing
				// until the audio service is connected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// With saved state, playlistExpandable was already restored from the bundle, so it
				// is recomputed only for a fresh instance.
				needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio43620_track_types,
						R.array.Audio43620_track_files);
			}

			if (Audio43620_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

        // Passing -1 makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors(-1);
	}

	/**
	 * preferredColor -1 means derive the color from the toolbar theme; if that theme attribute is
	 * 0 as well, themeColor keeps its current value. Play, pause, previous, next, title and time
	 * views get themeColor, while shuffle and repeat get inactiveColor until
	 * updateShuffleIndicator and updateRepeatIndicator repaint them by mode.
	 */
	private void applyToolbarColors(int preferredColor)
	{
		if (preferredColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				this.themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			this.themeColor = preferredColor;
		}

		// inactiveColor falls back to themeColor and is replaced by a theme-derived variant only
		// when the toolbar theme attribute is set.
		this.inactiveColor = this.themeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(this.themeColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.themeColor);

		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(this.themeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int controlsBackgroundColor, int preferredColor)
	{
		// A background of -1 means none was supplied, so the controls keep their current
		// background and only the foreground colors are reapplied below.
		if (controlsBackgroundColor != -1)
		{
			controlsColor = controlsBackgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsColor);
		}

        applyToolbarColors(preferredColor);
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	//
	// Native audio player
	//

	private int controlsColor;
	/**
	 * Both colors hold this starting value until applyToolbarColors replaces them.
	 */
	private int themeColor = -536870913;
	private int inactiveColor = -536870913;

	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// The holder for the options menu item.
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshAction request made before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation as StartProgressWhenActionReady.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Hold the sound action (one of the three sound GROUP_ values) and the track it targets while
	 * permissions are requested; -1 means nothing is pending, and every outcome of the chain
	 * resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The activity's own playlist. It is replaced by the service's copy when both describe the
	 * same playlist, and by the manager's result when a load or expansion finishes.
	 */
	private Playlist playlist;
	private CacheServiceHolder mediaLoader;
	private boolean playFirstOnLoad;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so that quick toggles of shuffle or repeat replace the message instead
	 * of queueing several.
	 */
	private Toast toast = null;

	/**
	 * serviceBinding turns true when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still pending is undone too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds bindService's return value, so onStop unbinds only a binding the system accepted.
	 */
	private boolean cacheServiceBound;

	private boolean playlistExpandable;

	/**
	 * Feature switches read by both the context menu and the options menu; each starts as true
	 * here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean timeBlinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * touch views on that thread.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private int rotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * Last text put in the title view; it is saved across recreation and compared with the
	 * no_track string to tell a real title from the idle text.
	 */
	private String statusText;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One task per cache-service connection; onStop cancels it so a finished scan cannot update a
	 * stopped screen.
	 */
	private CacheStateTask cacheTask;

	/**
	 * Inflated by onCreateDialog for the result dialog and read by refreshTrackInfoView and by
	 * onSaveInstanceState for the scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Contents of the track info dialog. They are saved and restored so the dialog can be rebuilt
	 * with the same text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a lookup is pending or running, and
	 * onPrepareDialog reads it to start the lookup.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose lookup failed with code -3 or -1; a stream with this URL
	 * is shown without a network query. It survives recreation under the LastBad7Html key.
	 */
	volatile String lastFailedStreamUrl;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The steps below still check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;
			updatePlayerUi();

			// If the service is already paused on this playlist, the time label starts blinking
			// right away instead of waiting for a state broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// Reconciliation: when the service holds a non-empty playlist that is the same one,
			// its copy replaces ours so the service's current index and order show in the list;
			// when it holds none or an empty one, ours is handed over. A different non-empty
			// playlist in the service is left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				}

				// A track requested by the intent wins over playing the first track; both flags
				// are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			// Refreshed after every connection, since the service's modes become a fallback once
			// it is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			mediaLoader = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once connected, the cache service is pointed at its file, this screen's cache file
			// is merged in, and a CacheStateTask reconciles every row's cache state in the
			// background.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio43620_cache.dat");
			cacheTask = new CacheStateTask();
			cacheTask.activity = Audio43620.this;
			cacheTask.execute();
		}
	};

	// Toggles the current time label on and off while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * False when the service is missing or the name is null or empty; otherwise the file's
	 * presence at the service's cache path decides.
	 */
	private boolean cacheFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * Background pass over the playlist that brings each cached entry's flags and status in line
	 * with the disk, the network and the player, and starts queued downloads. It returns whether
	 * anything changed, so onPostExecute redraws the list once. The activity field must be set
	 * before execute.
	 */
	final class CacheStateTask extends AsyncTask<Object, Object, Object>
	{
		Audio43620 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean isUIDirty = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean isOnline = NetworkChecker.isOnline();
				boolean onlineAllowed = NetworkChecker.isMobileDataAllowed();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem actualItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop also stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String path = item.url;
						boolean isCurrent = item.isSameItem(actualItem);

						// Only rows with a cache entry are reconciled. Example: an entry flagged
						// downloaded whose file was deleted, while online, fails cacheFileExists,
						// so its flag is cleared and the list is marked dirty.
						if (activity.audioCacheService.contains(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(path);

							if (cacheItem.downloaded)
							{
								// Marked as downloaded, but offline or the file is gone.
								if (!(isOnline && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(path, false);
									isUIDirty = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (isOnline && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(path, true);
								else
									activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
								isUIDirty = true;
							}

							// Queued entries are started when mobile data is allowed, for
							// downloadable tracks that are not live streams; entries marked
							// playing or streaming that are not the service's current item are
							// reset to STOPPED.
							CacheItem.Status cacheState = cacheItem.status;
							if (onlineAllowed && cacheState == CacheItem.Status.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.url);
							}
							else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
									&& (!onCurrentPlaylist || !isCurrent))
							{
								activity.audioCacheService.setStatus(path, CacheItem.Status.STOPPED);
								isUIDirty = true;
							}
						}

						// The row the service is on takes STREAMING, PLAYING or PAUSED from the
						// player; a stopped current row is skipped by the continue and does not
						// mark the list dirty.
						if (onCurrentPlaylist && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(path, CacheItem.Status.STREAMING);
								else
									activity.audioCacheService.setStatus(path, CacheItem.Status.PLAYING);
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								activity.audioCacheService.setStatus(path, CacheItem.Status.PAUSED);
							}
							isUIDirty = true;
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String path = item.url;

						if (activity.audioCacheService.contains(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(path);

							if (cacheItem.downloaded)
							{
								// A downloaded file that is still present while online needs no
								// change, so the row is skipped without marking the list dirty.
								if (isOnline && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setDownloaded(path, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (isOnline && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(path, true);
								else
									activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
							}
							isUIDirty = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService checkLocalsService = activity.audioCacheService;
			}

			return isUIDirty;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast always has a value to unbox.
			boolean isUIDirty = (Boolean)result;

			// A cancelled task leaves the list alone even when it found changes.
			if (!isCancelled() && isUIDirty && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Every second while playing, copies the service's position into the seek bar and the time
	 * label. It reposts itself only while isPlaying is true, so a pause ends the loop, and
	 * updatePlayerUi starts it again; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int progressSecs = audioService.getCurrentPosition();
			if (progressSecs != -1)
			{
				seekBar.setProgress(progressSecs);
				setCurrentTime(TimeFormatter.format(progressSecs));
			}
			else
			{
				seekBar.setProgress(progressSecs);
				setCurrentTime("0:00");
			}

			// Don't post forever - go to sleep if we're not PLAYING
			if (audioService.isPlaying())
			{
				// Posted on the seek bar; after onStop clears seekBar, the next run returns at its
				// second check and the loop ends.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Asks the manager service to rebuild the playlist from the track arrays. A shell playlist
	 * carrying the name, modes and owner is stored as the manager's current playlist, then EXPAND
	 * is started with the array resource ids and file name and a request to save afterwards. The
	 * result returns as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, and meanwhile the
	 * refresh progress is shown.
	 */
	private void expandPlaylist()
	{
		Intent startIntent = new Intent("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio43620_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio43620/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio43620_PlaylistManager.setCurrentPlaylist(builder.build());
		startIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43620_track_files);
		startIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43620_track_titles);
		startIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43620_track_descriptions);
		startIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43620_track_types);
		startIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", "Audio43620_playlist.json");
		startIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		showRefreshAction();
	}

	/**
	 * Binds the audio service once (the flags stop a second bind while one is pending), binds the
	 * cache service, and registers the four local receivers, each guarded so it is registered only
	 * once. updatePlayerUi then shows the idle state until the service connection fills it in.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on every start, so a change made elsewhere
		// applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.telretra.orthodoxmezmur.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Rebound on every start because onStop always unbinds it.
		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telretra.orthodoxmezmur.broadcast.STATE_CHANGED");
			filter.addAction("com.telretra.orthodoxmezmur.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telretra.orthodoxmezmur.broadcast.POSITION_CHANGED");
			filter.addAction("com.telretra.orthodoxmezmur.broadcast.TRACK_CHANGED");
			filter.addAction("com.telretra.orthodoxmezmur.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((audioServiceReceiver = new AudioServiceReceiver()) != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telretra.orthodoxmezmur.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((setRingtoneReceiver = new SetRingtoneReceiver()) != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((playlistManagerReceiver = new PlaylistManagerReceiver()) != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = AudioCacheService.createStatusFilter();
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		// For an expandable playlist, onRestart follows the manager's last recorded status:
		// EXPANDED starts a new expansion, SAVED reloads the file with a one-day limit, and any
		// other status leaves the playlist as it is.
		super.onRestart();

		if (playlistExpandable)
		{
			// Content ads are reset only on this expandable-playlist path.
			AdManager.resetContentAds();

			PlaylistStatus status = Audio43620_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save the list position for resuming
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onStop()
	{
		// onStop releases everything onStart took: the playlist is saved, the cache scan
		// cancelled, both services unbound and all receivers unregistered, and the cached title
		// view and seek bar are dropped so the next start looks them up afresh.
		super.onStop();

		// savePlaylist hands the playlist to the manager through setCurrentPlaylist, so no save is
		// started while the manager is loading, expanding or saving and using that shared slot.
		if (playlistExpandable && !(Audio43620_PlaylistManager.isLoadingOrExpanding(this) || Audio43620_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still in progress is undone too, so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;
		// Clearing seekBar also ends the progressUpdater loop at its next run.
		seekBar = null;

		hideRefreshAction();

	}

	@Override
	public void onDestroy()
	{
		// onSaveInstanceState has already run, so a lookup in progress is still recorded in the
		// bundle and started again by the recreated activity.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Set true when the framework retains state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here are the ones onCreate reads back; the dialog's scroll offset is
		// read live from its view rather than from the field.
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);

		outState.putString("LastBad7Html", this.lastFailedStreamUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// END LIFECYCLE

	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request, so a later menu creation does not show progress that has
	 * already ended.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row. A pending autoPlayTrack or playFirstOnLoad starts playback only when the
	 * service is stopped, or paused on a different playlist. Example: the service is playing
	 * another playlist, so neither condition holds, nothing plays, and autoPlayTrack is still
	 * reset to -1.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio43620);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (playFirstOnLoad)
			{
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					playTrack(0);
			}
			else
				return;

			playFirstOnLoad = false;
		}
	}

	@Override
	public final void onPlaylistItemClick(int trackIndex)
	{
		// A negative index, such as a row without a position, is ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Sets the playlist's current index, then, only when the adapter returns an item and the
	 * service exists, hands this playlist to the service from position 0 without restoring a
	 * stored position and starts its play action for the index. Without a service only the index
	 * moves.
	 */
	private void playTrack(int trackIndex)
	{
		// This sets the current track in the adapter
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestorePosition(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Just set this so we can redraw the UI.
			trackTitleView = null;

			if (!serviceBound)
			{
				this.serviceBinding = true;
				// The same play intent is used for binding, so the connection callback runs the
				// usual reconciliation once the service is up.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in the
		// activity's own preferences instead.
		return getSharedPreferences("com.telretra.orthodoxmezmur.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and the playlist, repaints the indicator, stores the
	 * mode and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode state, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(state);

		if (playlist != null)
			playlist.repeatMode = state;

		updateRepeatIndicator(state);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", state.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and the service's playlist, repaints the
	 * indicator, stores the mode and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode state, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = state;
			if (state == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = state;
			// The service's playlist is reshuffled only when it does not already share this order,
			// so a playlist that shares the activity's new order is not scrambled a second time.
			if (state == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(state);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", state.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stored preferences come first; since loadRepeatMode defaults to OFF when nothing is stored,
	 * the playlist and service fallbacks are reached only when no preferences object is returned.
	 * Example: a fresh install yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = loadRepeatMode();

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = loadShuffleMode();

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return result;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// With nothing saved the list scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager == null)
			return;

		int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, and the top row is stored instead.
		if (currentIndex == -1)
			currentIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", currentIndex);
				if (playlist != null)
				{
					// Playback state and current track are written alongside the list position in
					// the same commit.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Starts the manager's LOAD for the playlist file with the given age limit; it answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
	 * expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		// Start IntentService to load the playlist.
		Intent loadIntent = new Intent("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.action.LOAD",
				null, this, Audio43620_PlaylistManager.class);
		loadIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", "Audio43620_playlist.json");
		loadIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		// Start IntentService to save the playlist.
		Intent saveIntent = new Intent("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.action.SAVE",
				null, this, Audio43620_PlaylistManager.class);
		saveIntent.putExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.FILENAME", "Audio43620_playlist.json");
		// The playlist is placed in the manager's shared slot before the service starts, since the
		// intent carries only the file name.
		Audio43620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True when the service's playlist is the same as this screen's, whatever the playback state;
	 * receivers and buttons use it to ignore another screen's playback.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService == null || playlist == null)
			return false;

		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(servicePlaylist);
	}

	/**
	 * Each menu item's id is the track index and its group id the action, which
	 * onContextItemSelected decodes. An invalid index gives an empty menu, and the ringtone entry
	 * appears only on devices with telephony.
	 */
	@Override
	public final void onCreatePlaylistContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isPhone())
				menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);

			if (notificationSoundEnabled)
				menu.add(GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);

			if (alarmSoundEnabled)
				menu.add(GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);

			// Playback and cache entries are offered for downloadable tracks only. The playing row
			// offers pause and stop, a paused one play from the start; by cache state, a queued or
			// running download can be cancelled, a cached file deleted, any other track downloaded.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				CacheItem cacheItem = audioCacheService != null && audioCacheService.contains(item.url) ? audioCacheService.getItem(item.url) : null;
				boolean downloading = cacheItem != null
						&& (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
				// current requires both that the service holds this playlist and that this row is
				// its current index; when true, isPlayingThisPlaylist has already proved
				// audioService is non-null for the calls that follow.
				boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
				if (current && audioService.isPlaying())
					menu.add(GROUP_PAUSE_TRACK, trackIndex, 0, R.string.audio_context_menu_pause);
				else if (current && audioService.isPaused())
					menu.add(GROUP_START_FROM_BEGINNING, trackIndex, 0, R.string.audio_context_menu_play_from_start);
				else
					menu.add(GROUP_PLAY_TRACK, trackIndex, 0, R.string.audio_context_menu_play);
				if (current && !audioService.isStopped())
					menu.add(GROUP_STOP_TRACK, trackIndex, 0, R.string.audio_context_menu_stop);
				if (downloading)
					menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				else if (audioCacheService != null && audioCacheService.hasFile(item.url))
					menu.add(GROUP_DELETE_TRACK, trackIndex, 0, R.string.audio_context_menu_delete_download);
				else
				{
					menu.add(GROUP_AUDITION_TRACK, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(GROUP_DOWNLOAD_TRACK, trackIndex, 0, R.string.audio_context_menu_download);
				}
				// Resetting needs the player, and the cache entry that holds the stored position.
				if (audioService != null && cacheItem != null && !downloading)
					menu.add(GROUP_RESET_TRACK, trackIndex, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}

	/**
	 * Inflates the options menu, pins the share item to the toolbar or removes it, and keeps a
	 * handle on the refresh item only for expandable playlists so showRefreshAction and
	 * hideRefreshAction can expand and collapse it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// BEGIN Refresh command

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a progress request made before the menu existed.
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// END Refresh command

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked submenu entries follow mode changes made with
	 * the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle indicator
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubmenu != null)
			{
				Playlist.ShuffleMode currentMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int id = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeSubmenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Repeat indicator
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubmenu != null)
			{
				Playlist.RepeatMode currentMode = getRepeatMode();
				// OFF and any unlisted repeat mode check the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (currentMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatModeSubmenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// Builds the share text: the service's now-playing text unless it is the no_track
			// placeholder, plus the track URL when the item allows sharing it; with nothing
			// loaded, the playlist's current item; and as a last resort the app name. Example: now
			// playing "X" with a shareable URL "u" gives the listening_to text for "X" followed by
			// " u".
			case R.id.share:
				String nowPlaying = "";
				boolean trackLoaded = audioService != null && audioService.isTrackLoaded();
				if (trackLoaded)
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelId));
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries are acted on only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id carries the track index; -1 falls through to the superclass. Every recognised
	 * group returns true, even when its guards skip the action, and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				case GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							this.trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case GROUP_RINGTONE:
					// Setting a sound is a chain: write-settings access first (Android M and
					// later), then storage permission, then setRingtone.
					// requestWriteSettingsPermission resumes through onActivityResult, and
					// requestStoragePermission through onRequestPermissionsResult.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(GROUP_RINGTONE, trackIndex);
						else
							requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
					}
					break;

				case GROUP_NOTIFICATION_SOUND:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(GROUP_NOTIFICATION_SOUND, trackIndex);
						else
							requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, trackIndex);
					}
					break;

				case GROUP_ALARM_SOUND:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(GROUP_ALARM_SOUND, trackIndex);
						else
							requestWriteSettingsPermission(GROUP_ALARM_SOUND, trackIndex);
					}
					break;

				case GROUP_SHARE:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								// getNowPlayingText builds the title with album, artist or year
								// credits and an optional URL, and wraps it in the listening_to
								// text.
								String nowPlaying = getNowPlayingText(audioItem);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;

				case GROUP_START_FROM_BEGINNING:
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Download the track and play it once it's cached.
				case GROUP_AUDITION_TRACK:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Two ids from RequestCodeGenerator are used so the play and
							// playlist-load pending intents get different request codes and stay
							// separate PendingIntents.
							int requestCode = RequestCodeGenerator.nextId();
							String title = audioItem.title;
							Intent playIntent = new Intent("com.telretra.orthodoxmezmur.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								playIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_MANAGER_PREFIX", Audio43620_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.telretra.orthodoxmezmur.extra.TITLE", title);
							// The play intent carries a pending intent that reloads the playlist
							// file, so the service can get the playlist when the download finishes
							// even if this screen is gone.
							Intent plIntent = Audio43620_PlaylistManager.createLoadIntent(this, "Audio43620_playlist.json");
							PendingIntent plPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.nextId(), plIntent, 0);
							playIntent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYLIST_LOAD_INTENT", plPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// download is requested by starting the service with an equivalent
								// DOWNLOAD intent.
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", true);
									intent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case GROUP_DOWNLOAD_TRACK:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.telretra.orthodoxmezmur.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.url);
					}
					break;

				case GROUP_PLAY_TRACK:
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case GROUP_PAUSE_TRACK:
					// Pause and stop act only while the row is still the service's current item on
					// this playlist, so a menu opened before a track change does nothing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case GROUP_STOP_TRACK:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// For the playing row the player seeks to 0 and the cached position is cleared;
				// for any other row only the cached position is cleared. handled decides whether
				// the rows are redrawn.
				case GROUP_RESET_TRACK:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setRestorePosition(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getTrackUrl(trackIndex), 0);

							handled = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getTrackUrl(trackIndex), 0);
							handled = true;
						}

						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case GROUP_DELETE_TRACK:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteDownload(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.telretra.orthodoxmezmur.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telretra.orthodoxmezmur.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Group ids for the context menu actions; they must stay distinct. The three sound groups also
	 * serve as permission request codes and as values of permissionRequestCode.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_START_FROM_BEGINNING = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESET_TRACK = 18;
	private static final int GROUP_AUDITION_TRACK = 11;
	private static final int GROUP_DELETE_TRACK = 19;
	private static final int GROUP_DOWNLOAD_TRACK = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;

	/**
	 * Records the pending action, then either asks for storage permission (after an explanation
	 * dialog when the system suggests one) or, when already granted, maps the group to a
	 * RingtoneManager type, runs setRingtone at once and clears the pending state.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex)
	{
		this.permissionRequestCode = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the button is
								// pressed, which still holds the group stored above.
								ActivityCompat.requestPermissions(Audio43620.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case GROUP_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a back
	 * press or outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			case GROUP_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingTrackIndex was stored by requestStoragePermission before the system
					// dialog appeared.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case GROUP_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case GROUP_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending action is cleared after every result, including request codes that went to
		// the superclass.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Always explains first; OK opens the system write-settings screen for this package, and the
	 * answer returns to onActivityResult under RESULT_WRITE_SETTINGS, with the pending action kept
	 * until then.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		this.permissionRequestCode = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.telretra.orthodoxmezmur"));
						startActivityForResult(intent, RESULT_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int RESULT_WRITE_SETTINGS = 50;

	private boolean canWriteSettings()
	{
		// Before Android M this access is granted at install time, so the check passes without
		// asking.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Called by TrackInfoDownloadListener with a live stream's metadata and by onPrepareDialog
	 * with empty metadata. Task and item are cleared first so the lookup is not started again,
	 * then the dialog work is posted to the handler to run on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String newline = System.getProperty("line.separator");

					if (metaData == null || metaData == TrackMetadata.empty())
					{
						// No stream info available; just display what we know.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// With a song title, the track title and song title are joined by an empty
						// line, for example "Radio", blank line, "Song", using the platform line
						// separator.
						if (metaData.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + metaData.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero streamStatus reads as online; the listener counts and bitrate
						// each follow on their own line.
						trackInfoShoutcast = getString(metaData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, metaData.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, metaData.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					// The result is not used, and lastFailedStreamUrl is never assigned here.
					isTrackInfoChanged(item.url);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from the last failed one; while lastFailedStreamUrl is
	 * null any non-null URL counts as changed.
	 */
	private boolean isTrackInfoChanged(String url)
	{
		return url != null && !url.equals(lastFailedStreamUrl);
	}

	/**
	 * Forgets the finished fetch and empties the track info fields before new ones are stored.
	 */
	void clearTrackInfoState()
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;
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
	void prepareTrackInfoView()
	{
		removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; the result dialog
	 * inflates a fresh view each time and stores it in trackInfoView. Any other id goes to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				result = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both closing the dialog with OK and cancelling it clear the flag, so the
						// dialog is not restored after the next recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Without a running task the cancel only closes the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Fills the track info dialog's view from the trackInfo fields. onPrepareDialog calls it for
	 * DIALOG_SHOW_TRACK_INFO, and the track info helpers call it after storing new values.
	 */
	void refreshTrackInfoView()
	{
		if (!this.showingTrackInfo || this.trackInfoView == null)
			return;

		TextView tv;

		tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
		if (tv != null)
		{
			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				tv.setText(trackInfoTitle);
			else
				tv.setText(getString(R.string.track_has_no_title));
		}

		View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
		View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
		tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if (artistHeadingView != null)
				artistHeadingView.setVisibility(View.VISIBLE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);

			if (tv != null)
			{
				tv.setText(trackInfoArtist);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingView != null)
				artistHeadingView.setVisibility(View.GONE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			if (tv != null)
				tv.setVisibility(View.GONE);
		}

		View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
		View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
		tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if (albumHeadingView != null)
				albumHeadingView.setVisibility(View.VISIBLE);
			if (albumLineView != null)
				albumLineView.setVisibility(View.VISIBLE);
			if (tv != null)
			{
				tv.setText(trackInfoAlbum);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (albumHeadingView != null)
				albumHeadingView.setVisibility(View.GONE);
			if (albumLineView != null)
				albumLineView.setVisibility(View.GONE);
			if (tv != null)
				tv.setVisibility(View.GONE);
		}

		View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
		View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
		tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if (yearHeadingView != null)
				yearHeadingView.setVisibility(View.VISIBLE);
			if (yearLineView != null)
				yearLineView.setVisibility(View.VISIBLE);
			if (tv != null)
			{
				tv.setText(trackInfoYear);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (yearHeadingView != null)
				yearHeadingView.setVisibility(View.GONE);
			if (yearLineView != null)
				yearLineView.setVisibility(View.GONE);
			if (tv != null)
				tv.setVisibility(View.GONE);
		}

		View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
		tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if (shoutcastHeadingView != null)
				shoutcastHeadingView.setVisibility(View.VISIBLE);
			if (shoutcastLineView != null)
				shoutcastLineView.setVisibility(View.VISIBLE);
			if (tv != null)
			{
				tv.setText(trackInfoShoutcast);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (shoutcastHeadingView != null)
				shoutcastHeadingView.setVisibility(View.GONE);
			if (shoutcastLineView != null)
				shoutcastLineView.setVisibility(View.GONE);
			if (tv != null)
				tv.setVisibility(View.GONE);
		}

		View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
		View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
		tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if (descriptionHeadingView != null)
				descriptionHeadingView.setVisibility(View.VISIBLE);
			if (descriptionLineView != null)
				descriptionLineView.setVisibility(View.VISIBLE);
			if (tv != null)
			{
				tv.setText(trackInfoDescription);
				tv.setVisibility(View.VISIBLE);

				final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null)
				{
					// Restore the scroll position once the scroll view has been laid out.
					scroller.post(new Runnable()
					{
						@Override
						public void run()
						{
							scroller.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else
		{
			if (descriptionHeadingView != null)
				descriptionHeadingView.setVisibility(View.GONE);
			if (descriptionLineView != null)
				descriptionLineView.setVisibility(View.GONE);
			if (tv != null)
				tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Preparing the progress dialog is what starts a lookup, so both the context menu's showDialog
	 * and the framework re-showing the dialog after recreation start one. The kind of item picks
	 * the task: a live stream gets a network query, an asset or a file has its tags read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				refreshTrackInfoView();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem itemInfo = this.trackInfoItem;
				if (itemInfo == null)
				{
					// With no item to look up, the dialog is removed in a posted runnable rather
					// than inside its own preparation.
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				if (itemInfo.type.isLiveStream())
				{
					// A live stream is queried over the network only when its URL differs from
					// lastFailedStreamUrl. Otherwise the known fields are shown without stream
					// statistics.
					if (this.isTrackInfoChanged(itemInfo.url))
					{
						this.trackInfoItem = itemInfo;

						ShoutcastInfoTask urlInfoTask = new ShoutcastInfoTask(new TrackInfoDownloadListener(this, itemInfo));
						this.trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{itemInfo.url});
					}
					else
					{
						showTrackInfo(itemInfo, TrackMetadata.empty());
					}
				}
				else
				{
					this.trackInfoItem = itemInfo;

					// Assets are opened through the AssetManager, and other items are read as
					// files from their URL.
					if (itemInfo.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackTagsCallback(this, itemInfo));
						this.trackInfoTask = assetInfoTask;
						try
						{
							String assetName = itemInfo.url;
							// Asset tracks live under the playlist's folder when one is set, so
							// "a.mp3" in folder "f" opens "f/a.mp3". A dialog restored before the
							// playlist is loaded again knows no folder.
							String assetFolderName = (playlist != null) ? playlist.assetFolder : null;
							if (assetFolderName != null && !"".equals(assetFolderName))
							{
								assetName = assetFolderName + "/" + itemInfo.url;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null)
							{
								this.handler.post(new TrackInfoErrorRunnable(this));
							}
						}
					}
					else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(new TrackTagsCallback(this, itemInfo));
						this.trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{itemInfo.url});
					}
				}

				break;

		}
	} // END onPrepareDialog

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen: if access is now granted and an action is pending, the
		// chain moves on to the storage permission step; otherwise the pending action is dropped.
		// The superclass always gets the result as well.
		if (requestCode == RESULT_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
		// does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for a ringtone, that the device has telephony, showing a
	 * toast for the first check that fails. Otherwise SetRingtoneService is started with the item,
	 * the asset folder and the type, and reports back to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem itemInfo = null;
				if (playlist.isValidIndex(trackIndex))
					itemInfo = playlist.getItem(trackIndex);

				if (itemInfo != null)
				{
					if (itemInfo.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.AUDIO_ITEM", itemInfo);
							intent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only RingtoneManager's ringtone, notification and alarm types; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String result;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Example: title "Song" with album "A", no artist and year "1999" gives "Song (A, 1999)", then
	 * " " and the URL when the item allows sharing it. An untitled item uses its URL alone. The
	 * result is always wrapped in the listening_to text, even for a null item.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null)
		{
			String itemName = audioItem.title;
			if (itemName != null && itemName.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveCredits = haveAlbum || haveArtist || haveYear;

				nowPlaying = itemName;
				if (haveCredits)
				{
					nowPlaying += " (";
					if (haveAlbum)
					{
						nowPlaying += album;
						if (haveArtist)
							nowPlaying += ", " + artist;
						if (haveYear)
							nowPlaying += ", " + year;
					}
					else if (haveArtist)
					{
						nowPlaying += artist;
						if (haveYear)
							nowPlaying += ", " + year;
					}
					else if (haveYear)
						nowPlaying += year;

					nowPlaying += ")";
				}

				if (audioItem.shouldShareUrl())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.url;
				}
			}
			else
			{
				String url = audioItem.url;
				if (url != null && url.length() > 0)
					nowPlaying = audioItem.url;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service each time, replacing whatever it held,
				// and starts the playlist's current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.telretra.orthodoxmezmur.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only when it holds this playlist; otherwise they
			// just move this playlist's cursor and redraw the rows.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when asked for and the service
	 * holds this playlist.
	 */
	private void setPlayPauseVisible(boolean visible)
	{
		boolean showPauseButton = visible && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn == null)
			return;

		switch (shuffleMode)
		{
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				// SHUFFLE only changes the tint and keeps the current icon.
				btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null)
			return;

		switch (repeatMode)
		{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			// Only ONE_TRACK uses the repeat-one icon; OFF is drawn in the inactive color and
			// ALL_TRACKS in the theme color.
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(Audio43620.this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the text is still saved with the
		// instance state.
		this.statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	// Stops the paused-time blinking and leaves the current time visible.
	private void stopTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar each time. When the service holds this playlist, the bar is enabled
	 * and filled from the service's duration and position, the title is taken from the service if
	 * needed, the progress loop starts while playing, and a new seek listener is set. Otherwise
	 * everything resets to the idle state with the no_track title and the rows are redrawn.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title is used only when the view was dropped, no status exists
					// yet or the status is the no_track text, so a message set by a broadcast
					// stays in place.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String itemTitle = audioService.getNowPlayingText();
						setTrackTitle(itemTitle);
					}

					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						String currentTime = TimeFormatter.format(progress);
						setCurrentTime(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					// Don't post forever - go to sleep if we're not PLAYING
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{ }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{ }

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service still holds this
						// playlist; the time label follows the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								String currentTime = TimeFormatter.format(progress);
								setCurrentTime(currentTime);
							}
						}
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
		}
	}

	// Hands the given playlist to the service, keeping the current track if the service was playing an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist is not equivalent to this screen's and is not the same
		// playlist, the method returns without handing anything over. Otherwise the service's
		// track is located in the new playlist: first by the service's index, then by item, then
		// by URL. Example: the service is on index 3 playing T, and T sits at 5 in the new list,
		// so index 3 does not match, indexOf gives 5 and the current index becomes 5.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// prepareCompare is called right before isEquivalentTo.
				Playlist.prepareCompare();
				if (!servicePlaylist.isEquivalentTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem itemInfo = audioService.getCurrentItem();
						if (itemInfo != null)
						{
							trackIndex = newPlaylist.indexOf(itemInfo);

							// Item wasn't found, look it up by its URL
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUrl(itemInfo.url);
						}
						else
							trackIndex = -1;
					}

					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes over the service's playback state before it is handed to
				// the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist with the stored modes, sync it with the
	 * service, redraw and repaint the indicators; LOADED also saves and refreshes the player UI,
	 * while EXPANDED hides the refresh progress. NOT_LOADED starts an expansion, and of the errors
	 * only an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playNew = true;
			if ("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// && binds tighter than ||, so playNew is false when there is no service, or when
				// the service holds a playlist that is not this one. Example: the service is
				// playing another screen's playlist, so the new one is not handed over.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playNew = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio43620_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (playNew)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playNew = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio43620_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playNew)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();

			}
			else if ("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.telretra.orthodoxmezmur.Audio43620.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.telretra.orthodoxmezmur.PlaylistManager.extra.STATUS");
				if (statusString == null)
					return;

				// The status extra must be a PlaylistStatus constant name, or valueOf throws.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
				switch (playlistStatus)
				{
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
				}
			}
		}
	} // END PlaylistManagerReceiver

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; both outcomes are
	 * received without further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telretra.orthodoxmezmur.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.telretra.orthodoxmezmur.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	} // END SetRingtoneReceiver

	/**
	 * Any cache status broadcast redraws every row, since rows show each track's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	} // END AudioCacheServiceReceiver

	/**
	 * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED drives the
	 * buttons, blinking and title by playback state, POSITION_CHANGED moves the seek bar,
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.telretra.orthodoxmezmur.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackString = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.STATE");
				intent.getIntExtra("com.telretra.orthodoxmezmur.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState constant name, or valueOf throws.
				switch (AudioService.PlaybackState.valueOf(playbackString))
				{
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						setPlayPauseVisible(false);
						stopTimeBlink();

						// Stopping blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updatePlayerUi();

						setPlayPauseVisible(true);
						stopTimeBlink();
						break;

					case Paused:
						setPlayPauseVisible(false);

						if (blinker != null)
							blinker.start();
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						setPlayPauseVisible(true);
						stopTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						break;

					default:
						break;
				} // END switch playback state

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.telretra.orthodoxmezmur.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.telretra.orthodoxmezmur.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.telretra.orthodoxmezmur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track text; while stopped, real text is replaced by an
				// empty title unless the no_track text is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.telretra.orthodoxmezmur.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.telretra.orthodoxmezmur.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.telretra.orthodoxmezmur.extra.ERROR_MESSAGE");

				if (error != null)
					setTrackTitle(error);
			}
		}
	} // END AudioServiceReceiver

	/**
	 * Hands a finished live-stream lookup to the owner, which shows it in the track info dialog.
	 */
	static final class TrackInfoDownloadListener implements ShoutcastInfoTask.DownloadListener {
		TrackInfoDownloadListener(Audio43620 audio, AudioItem audioItem){
			this.owner = audio;
			this.item = audioItem;
		}

		@Override
		public final void onDownloadComplete(TrackMetadata downloadResult) {
			// showTrackInfo does its dialog work in a runnable posted to the activity's handler.
			owner.showTrackInfo(item, downloadResult);
		}

		@Override
		public final void onDownloadFailed(String body, int status) {
			// Only codes -3 and -1 mark the stream's URL as bad, so it is not asked again; other
			// error codes are ignored.
			if(status == -3 || status == -1) {
				owner.lastFailedStreamUrl = item.url;
			}
		}

		private final Audio43620 owner;
		private final AudioItem item;
	}

	/**
	 * Shows the tags read from an asset or a file (artist, album, year) in the track info dialog.
	 */
	static final class TrackTagsCallback implements TrackInfoCallback {
		TrackTagsCallback(Audio43620 audio, AudioItem audioItem){
			this.owner = audio;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			// The progress dialog is dismissed before the info dialog is shown; a missing trackInfo
			// leaves blank fields rather than stale values from an earlier track.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.clearTrackInfoState();
			owner.trackInfoTitle = item.title;
			if(trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.prepareTrackInfoView();
			owner.showingTrackInfo = true;
			owner.refreshTrackInfoView();
			owner.showDialog(DIALOG_SHOW_TRACK_INFO);
		}

		private final Audio43620 owner;
		private final AudioItem item;
	}

	/**
	 * Shows the track info dialog with the item's own title and description only.
	 */
	static final class TrackInfoFallback implements Runnable {
		TrackInfoFallback(Audio43620 audio, AudioItem audioItem){
			this.owner = audio;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.clearTrackInfoState();
			owner.refreshTrackInfoView();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.prepareTrackInfoView();
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_SHOW_TRACK_INFO);
		}

		private final Audio43620 owner;
		private final AudioItem item;
	}

	/**
	 * Closes the progress dialog and tells the user that no track info could be read.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		TrackInfoErrorRunnable(Audio43620 audio){
			this.owner = audio;
		}

		@Override
		public final void run() {
			// The progress dialog is dismissed first so it does not remain on screen behind the toast.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		private final Audio43620 owner;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Ids of the two managed dialogs; onCreateDialog and onPrepareDialog pass any other id to the
	 * superclass.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
}
