/*
 * Shows one audio playlist in a RecyclerView and drives playback through the bound AudioService,
 * with transport buttons, a seek bar, shuffle and repeat toggles, sharing, track info dialogs and
 * setting a track as a ringtone. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio241887_PlaylistManager service, which hands the result over
 * through its static current-playlist slot and a local broadcast to PlaylistManagerReceiver.
 * AudioService reports state, position, title and error changes as local broadcasts, and
 * AudioServiceReceiver turns them into UI updates. Binding and receiver registration happen in
 * onStart and are undone in onStop. The shuffle and repeat modes persist in named shared
 * preferences, while the list scroll position and current track persist in the activity's own
 * preferences.
 */
package id.norlavan.kacapisuling;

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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. refreshList passes this instance to the adapter in
 * all three roles.
 */
public class Audio241887 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean adsEnabled = true;
    /**
     * This checker is static, so every instance shares it. isParentReachable asks it with the
     * fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The shuffle and repeat keys live in the SHARED_PREFS_NAME file read by getPrefs, so any
     * instance of the activity sees the stored modes.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to getPreferences(MODE_PRIVATE), the activity's own preference file, not
     * to the named file used for shuffle and repeat.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Each bundle key is written in onSaveInstanceState and read back in onCreate. A key renamed
     * on one side only loses that value after a recreation.
     */
    private static final String BUNDLE_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_STREAM = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_REFRESH_ACTIVE = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * These intent extras are read once in onCreate. AutoPlayTrack picks a track index to start,
     * and fromNotification suppresses the automatic first-track start.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String SHARED_PREFS_NAME = "id.norlavan.kacapisuling.AudioActivity";
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * These fields hold the text shown by the track info dialog. fillShoutcastInfo sets them,
     * onPrepareDialog reads them, and the saved-state bundle carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    MetadataLoadTask trackInfoTask;
    /**
     * This holds a stream URI that isNewBadHtml compares against: opening info for that same URI
     * skips the metadata fetch. It is volatile so that a write from another thread is seen by the
     * UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean initialLoad;
    private int displayRotation = -1;
    /**
     * A value of -1 means no track was requested. onServiceConnected or refreshList consumes a
     * non-negative value once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * This flag is true from onRetainCustomNonConfigurationInstance until the next onPause resets
     * it.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * This records that a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it through updateRefreshMenu once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * When this is false, onCreateOptionsMenu removes the refresh item entirely. It is set only
     * when the playlist needs expansion.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int accentColor = -1;
    /**
     * These ids select the branch in onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO
     * starts the metadata fetch, and the fetch result later opens DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Both fields are -1 when no ringtone request is pending. They are set together by
     * applyRingtone or requestWriteSettingsPermission and cleared together on every outcome.
     * pendingRingtoneType actually holds the track position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Codes 1 to 3 serve two purposes: they are the runtime-permission request codes, and
     * applyRingtone maps them to the RingtoneManager type to apply.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * This code identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private StreamType playerType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Both colours are only starting values. applyThemeColors, called at the end of onCreate,
     * replaces them before any indicator is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindPending stops onStart from calling bindService a second time while a connection is still
     * on its way. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate which context-menu entries are offered, and whether the share action shows
     * in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The blinker runnable flips this flag on every tick, so the time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The Handler is created with the activity on the main thread, so runnables posted to it touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The blinker flashes the elapsed-time text while playback is paused. blinkVisible decides
     * whether a tick shows or hides the view, then flips, so consecutive ticks alternate.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * This updater refreshes the seek bar and elapsed time, then reposts itself after 1000 ms only
     * while the service reports playing. A pause or stop therefore ends the loop on the next tick.
     * A position of -1 still goes to the bar, but the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop sets seekBar to null, so a tick that fires after the activity stops exits
            // here and does not reschedule.
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * The connection stores the service, shows the current state, and then reconciles playlists. A
     * service without a playlist gets this one. A service holding a matching playlist keeps its
     * own instance, which this activity and the adapter adopt so they share its position and
     * state. A different playlist that is already playing is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance comes from the binder's serviceRef. The later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If this playlist is paused when the connection arrives, the time view starts
            // blinking at once, before any state broadcast comes in.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the intent wins over the automatic first-track start. Both
                // markers are cleared, so a reconnect after onStop and onStart does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    playTrack(0);
                    initialLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service selects audio_cache.dat as its current file and merges this
     * activity's Audio241887_cache.dat into it. A disconnect drops both references to the cache
     * service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeIntoCache("Audio241887_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio241887_activity_title);
    }

    /**
     * This asks the shared static checker whether the parent is reachable, using the fixed key
     * "material".
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This builds an analytics event name by lower-casing the type and adding a suffix, so it
     * always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * This handles the return from the write-settings screen. If writing is now allowed and a
     * request is pending, applyRingtone resumes it and may still ask for storage permission. If
     * writing is still refused, the pending request is dropped. The superclass always receives the
     * result.
     */
    @Override protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    applyRingtone(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background colour of -1 means no swatch colour, so the controls keep their colour. In both
     * cases applyThemeColors runs, and it treats swatchIndex as the primary colour value unless it
     * is -1.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int swatchIndex) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchIndex);
    }

    /**
     * This returns true only when both sides exist and the service's playlist matches this one.
     * Seek, previous, next, pause-button visibility and every AudioServiceReceiver update depend
     * on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onUserLeaveHint() {

    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order matters: views and the RecyclerView are set up first, then saved state and intent
     * extras are read, and only then is the playlist loaded or built, because refreshList and the
     * auto-play logic need all of them.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio241887_activity_title);
        // On a fresh layout, music_controls is still the stub, and inflating it puts the player
        // controls into the hierarchy. The null check tolerates layouts that lack it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, inflate() does not override the id the inflated layout root already
            // carries.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                // This hides the stub if inflation returned nothing.
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached in fields. Each listener is set only if its view
        // exists, so a layout missing some controls still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView is required here: it is used without a null check, and the rest of the
        // class assumes it exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The value -1 marks an unresolved accent, so the theme lookup runs only while the field
        // still holds that sentinel.
        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }
        boolean showingInfo = false;
        // Restoring state happens only on recreation. A non-null saved track item means a metadata
        // fetch was running, so showingInfo is forced true even if the dialog itself was not
        // showing.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(BUNDLE_TRACK_INFO);
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_STREAM);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_REFRESH_ACTIVE);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras have defaults, so a plain launch gives autoPlayTrack -1 and
            // fromNotification false.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Only a fresh launch that did not come from the notification starts the first track
        // automatically. Recreation and returning from the notification leave playback as it is.
        initialLoad = (savedInstanceState == null && ! fromNotification);
        // When the manager is idle, needsExpansion chooses the path. An expandable playlist is
        // loaded asynchronously, and its result arrives in PlaylistManagerReceiver. Otherwise the
        // playlist is built synchronously from the four resource arrays and shown at once.
        if (! Audio241887_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(
                    this, R.array.Audio241887_track_types, R.array.Audio241887_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // While track info is showing or being fetched, maxAge 0 is passed instead of one
                // day (24 × 60 × 60 × 1000 = 86,400,000 ms).
                long maxAge = (showingTrackInfo || showingInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // The storage key must be the same string expandPlaylist uses, so that both paths
                // address the same stored playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio241887/playlist_722737_677140_241887";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this, R.array.Audio241887_track_files, R.array.Audio241887_track_titles,
                        R.array.Audio241887_track_descriptions, R.array.Audio241887_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The saved shuffle and repeat modes are applied at build time, so the first list
                // shown already respects them.
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeat = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags. A recreation
            // keeps the values restored from the bundle, and a running expansion gets its spinner
            // back.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.needsExpansion(this,
                                R.array.Audio241887_track_types, R.array.Audio241887_track_files);
            }
            if (Audio241887_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // This routes the hardware volume keys to the music stream while the activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors derive the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * This checks the submenu entry that matches the stored mode. SEQUENTIAL maps to "off" and
     * every other order to "on". For repeat, the default branch maps any unlisted mode to "off".
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayOrder order = getShuffleMode();
                int menuItemId = (order == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the background, an expandable playlist checks the manager's last status.
     * EXPANDED starts a fresh expansion. SAVED reloads with a one-day max age (86,400,000 ms). Any
     * other status changes nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio241887_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * This marks that the activity is being kept across a configuration change. onPause clears the
     * flag again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is written only when non-null, so a restore reads null otherwise. The scroll
     * offset is captured only while the info dialog shows; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_STREAM, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_REFRESH_ACTIVE, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * onStart starts and binds AudioService with the START action and player type 0, unless a bind
     * is already done or pending. It then registers three local receivers. Each receiver is
     * created only when its field is null, and onStop nulls the fields, so every registration has
     * a matching unregister.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);
        if (! serviceBound) {
            if (! bindPending) {
                bindPending = true;
                Intent startServiceIntent = new Intent("id.norlavan.kacapisuling.audio.action.START", null, this, AudioService.class);
                startServiceIntent.putExtra("id.norlavan.kacapisuling.extra.PLAYER_TYPE", 0);
                bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.norlavan.kacapisuling.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.norlavan.kacapisuling.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.norlavan.kacapisuling.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.norlavan.kacapisuling.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.norlavan.kacapisuling.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("id.norlavan.kacapisuling.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("id.norlavan.kacapisuling.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // The connection usually arrives later, so this first call may show the idle state.
        // onServiceConnected calls updatePlaybackUi again with the real data.
        updatePlaybackUi();
    }

    /**
     * The teardown mirrors onStart. The cached title view and seek bar are cleared so the progress
     * loop stops and the next updatePlaybackUi looks the views up again.
     */
    @Override protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving, unless a save is already
        // running.
        if (playlistExpandable) {
            if (! Audio241887_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * When share is enabled, it is forced into the action bar with its icon. The refresh item is
     * kept only when needRefresh is set, and a refresh that started before the menu existed has
     * its spinner started now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem actionItem;
        if (shareMenuEnabled) {
            actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set isHandled return true here. Everything else goes to the superclass, including
     * both shuffle entries, which first apply their mode.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isHandled = false;
        int id = menuItem.getItemId();
        String message = "";
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopServiceIntent);
                }
                isHandled = true;
                break;
            // This entry only shows a "no current track" toast. It does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                isHandled = false;
                break;
            // The repeat entries act only once a playlist exists. Without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            // The share text comes first from the service's current track: its title, unless that
            // title is the no-track placeholder, followed by a space and the link when the item
            // has one. Without a service track, the playlist's current item is used. If the text
            // is still empty, a phrase built from the accent name takes its place.
            case R.id.share:
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && ! trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasLink()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.currentIndex() != -1) {
                            message = describeItem(playlist.getCurrent());
                        }
                    }
                }
                if (message.length() == 0) {
                    String name = AppResources.getAccentName(this, accentColor);
                    message = getString(R.string.listening_to, name);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                isHandled = true;
                break;
            // The scroll position and current track are saved before a new expansion replaces the
            // list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            default:
                break;
        }
        if (! isHandled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Every pause saves the scroll position and current track, so refreshList can restore them on
     * the next build.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog aborts the running metadata task and removes the
                // dialog, so the next showDialog builds it anew.
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return prog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The info dialog is refilled on each showing. Each section has a heading, a divider and a
     * text view, and all three show only when their value is non-empty; otherwise they are set to
     * GONE. The title falls back to a placeholder string.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out the new description text.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog works from trackInfoItem, which the context menu sets before
                // calling showDialog.
                final AudioItem item = trackInfoItem;
                // With no item to fetch, removing the dialog is posted, so it runs after the
                // dialog has finished showing.
                if (item == null) {
                    if (handler != null) {
                        Runnable cancelDialog = new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        };
                        handler.post(cancelDialog);
                    }
                    return;
                }
                // A stream URI is fetched with ShoutcastMetadataTask, unless it equals
                // lastBadHtml; in that case the info is shown without fetching. Non-stream items
                // go through FileMetadataTask instead.
                if (item.source.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio241887PathListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        handler.post(new Audio241887ShowInfoRunnable(this, item));
                    }
                } else {
                    trackInfoItem = item;
                    FileMetadataTask task = new FileMetadataTask(new Audio241887InfoCallback(this, item));
                    trackInfoTask = task;
                    // Asset paths get the playlist's folder in front when that folder is
                    // non-empty. For example, folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException ioEx) {
                            // If the asset cannot be opened, the task and item are cleared and an
                            // error runnable is posted.
                            ioEx.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio241887ErrorRunnable(this));
                            }
                        }
                    } else {
                        task.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * This returns false for a null URI, so a null URI never starts a stream fetch.
     */
    private boolean isNewBadHtml(String uri) {
        return ((uri != null) && ! uri.equals(lastBadHtml));
    }

    /**
     * This turns stream metadata into dialog text. With usable info, the title becomes the item
     * title, two line breaks and the song title, when there is one. The stream block then lists
     * online status (online when serverStatus is non-zero), current and unique listeners, peak and
     * maximum listeners, and bitrate, one per line.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The comparison with ShoutcastInfo.empty() is by identity. Any other info object counts
        // as real data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty, so onPrepareDialog hides those sections for a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clearing the task and item first means a later save or cancel does not restart the fetch.
     * The UI work is posted to the main-thread handler, and it resets the scroll offset so the
     * dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * This saves the first completely visible row. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns -1, which is stored as 0. The player state
     * and current index are stored only when a playlist exists. commit writes synchronously before
     * returning.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topVisible == -1) {
            topVisible = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt(PREF_LIST_INDEX, topVisible);
                if (playlist != null) {
                    ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                    ed.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * This named preference file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This asks the manager to load Audio241887_playlist.json if it is no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        final Intent intent = new Intent("id.norlavan.kacapisuling.Audio241887.PlaylistManager.action.LOAD", null,
                this, Audio241887_PlaylistManager.class);
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.FILENAME", "Audio241887_playlist.json");
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The adapter is created once and afterwards only receives the new playlist, so the
     * RecyclerView keeps its adapter across reloads. The list then scrolls to the saved row, and
     * any pending auto-play is decided.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio241887);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            // Without a service, the method returns before touching initialLoad or autoPlayTrack,
            // so onServiceConnected can still act on them.
            if (audioService == null) {
                return;
            }
            // A playlist from an intent starts only when the service is idle, or paused on a
            // different playlist. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = (playlist.matches(servicePlaylist));
                // A start happens only if the service is neither active nor paused, or is paused
                // on another playlist. If the service is paused on this same playlist, its paused
                // track is kept. The request is consumed in every case.
                if (! (audioService.isActive() || audioService.isPaused()) || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (initialLoad) {
                // The first-track start on a fresh launch follows the same rule, using index 0.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                if (! (audioService.isActive() || audioService.isPaused()) || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            initialLoad = false;
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL. Enum.valueOf turns it back into a value, and an
     * unknown name makes valueOf throw IllegalArgumentException. The fallback chain then checks
     * the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE,
                    Playlist.PlayOrder.SEQUENTIAL.name());
            playOrder = Playlist.PlayOrder.valueOf(modeName);
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.order;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * This applies the order to both playlists, refreshes the indicator and persists the name. A
     * toast appears only for a non-empty message, so menu changes, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.PlayOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            // The service's playlist is reshuffled only when it is not the same instance as the
            // local one, so a shared instance is not shuffled twice.
            if (order == Playlist.PlayOrder.SHUFFLE && (playlist == null || ! servicePlaylist.isSame(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_SHUFFLE_MODE, order.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This mirrors getShuffleMode: the stored name defaults to OFF, and the fallbacks are the
     * playlist's mode, then the service's mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String string = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(string);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeat;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * This pushes the mode to the service and the local playlist, updates the indicator and
     * persists the mode name. The toast rule is the same as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeat = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist's index is set even if no service is bound. The item is looked up through the
     * adapter, so a position with no item leaves playback untouched.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItemAt(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("id.norlavan.kacapisuling.extra.TRACK_INDEX", position);
                startService(playIntent);
                // The cached title view is dropped, so the next setTrackTitle looks the view up
                // again.
                trackTitleView = null;
                // Starting playback binds again if the connection was lost, and onServiceConnected
                // then refreshes the UI.
                if (! serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * This returns true when the telephony manager is unavailable, or when it reports any phone
     * type other than NONE. Only devices that report NONE count as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * This stores the request so a permission callback can finish it. If storage permission is
     * missing, it either shows a rationale dialog or asks directly, and onRequestPermissionsResult
     * continues with the same code. If permission is already granted, the code selects the
     * ringtone type at once and the pending state is cleared.
     */
    private void applyRingtone(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(Audio241887.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio241887.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button, and a cancel, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio241887.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1; pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1; pendingRingtoneType = -1;
                    }
                });
            } else {
                // The request code doubles as the ringtone kind, so onRequestPermissionsResult
                // knows which type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // code sets nothing, but the pending state is still cleared.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1; pendingRingtoneType = -1;
        }
    }

    /**
     * The pending field holds the track position, so it is passed as the index. grantResults is
     * empty when the request is interrupted, hence the length check. The pending state is cleared
     * after every result, including codes for the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * This stores the pending request and asks the user to confirm. OK opens the system
     * write-settings screen for this package, and onActivityResult resumes under
     * REQUEST_WRITE_SETTINGS. Cancel or any other outcome drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.norlavan.kacapisuling"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * A single Toast is reused, so rapid toggles replace the text instead of queuing several
     * toasts. Empty or null text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A running metadata task is cancelled, so it does not call back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, because the
     * save action reads it from there.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("id.norlavan.kacapisuling.Audio241887.PlaylistManager.action.SAVE", null,
                this, Audio241887_PlaylistManager.class);
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.FILENAME", "Audio241887_playlist.json");
        Audio241887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * This builds a playlist that carries only the storage key and the current modes, places it in
     * the manager's slot, and sends the four resource array ids. SAVE_AFTER_EXPANDING writes the
     * result to the same JSON file loadPlaylistWithMaxAge reads. The result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("id.norlavan.kacapisuling.Audio241887.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio241887_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio241887/playlist_722737_677140_241887";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeat = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio241887_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241887_track_files);
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241887_track_titles);
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241887_track_descriptions);
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241887_track_types);
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.FILENAME", "Audio241887_playlist.json");
        intent.putExtra("id.norlavan.kacapisuling.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * If the refresh item does not exist yet, the request is remembered for onCreateOptionsMenu.
     * Otherwise the item's action view is expanded to show progress.
     */
    private void updateRefreshMenu() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (! startProgressWhenReady) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * This collapses the refresh item's action view, if the item exists, and clears any request
     * still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service only when it plays this playlist; otherwise they move the local selection and
     * redraw the list. Shuffle toggles between its two orders. Repeat cycles OFF → ONE_TRACK →
     * ALL_TRACKS → OFF, with a toast for each step.
     */
    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.currentIndex() : 0);
                playIntent.putExtra("id.norlavan.kacapisuling.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("id.norlavan.kacapisuling.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlayOrder order = getShuffleMode();
            if (order == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears it. When this playlist
     * is playing, the bar, the times and the title follow the service, and the progress loop
     * starts while playing. Otherwise the whole panel resets to the idle state with the no-track
     * title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is written only when the title view is not cached yet,
                    // or when the status is empty or the placeholder. A status or error text
                    // already shown therefore survives.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    // A position or duration of -1 means unknown and shows as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormat.formatTime(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Only moves made by the user seek, and only when the service
                                // plays this playlist. The time text follows the thumb in either
                                // case.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                setPlayingControls(audioService.isPlaying());
            } else {
                // In the idle state, the blinking stops and the list redraws so rows drop their
                // playing markers.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing and this playlist is the one in the service.
     * Exactly one of the two buttons is visible after each call.
     */
    private void setPlayingControls(boolean playing) {
        boolean show = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon and uses the secondary tint. SHUFFLE keeps the
     * current icon and uses the primary tint, so the button reads as on.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Both ONE_TRACK and ALL_TRACKS end with the
     * primary tint, and OFF uses the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtil.getColorAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState and the
     * placeholder comparisons rely on it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * When the blinker stops, the time view is left visible, so a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker == null || (currentTimeView == null)) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * This hands a freshly loaded playlist to the service while keeping its place. If the service
     * holds a different playlist that does not match the new one, nothing changes. If it holds a
     * matching one, the current index carries over, and the player state is copied whenever the
     * service has any playlist.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the current item.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by URI. For example, index 3 pointing at another track, with the
                    // current track found at 5, gives 5.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * This returns true only when the cache service is bound, the path is non-empty, and the file
     * at the service's item path exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Each entry's group id encodes the action and its item id the track position.
     * onContextItemSelected reads both back. Group 6 is track info, added only for a non-null
     * item; groups 1 to 4 are ringtone, notification sound, alarm and share, each behind its flag.
     * Ringtone also requires telephony.
     */
    @Override public final void onTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        String title;
        if (item != null) {
            title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 is not a track position, so the superclass handles it, as it does any
     * unknown group. Every other group returns true, even when its action does nothing.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        Intent stopIntent;
        Intent downloadIntent;
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (! ringtoneEnabled) {
                    break;
                }
                // The write-settings check comes first. When allowed, applyRingtone handles the
                // storage permission; otherwise the settings request runs first and
                // onActivityResult resumes.
                if (canWriteSettings()) {
                    applyRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                }
                break;
            case 2:
                if (! notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    applyRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                }
                break;
            case 3:
                if (! alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    applyRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                }
                break;
            case 4:
                if (! shareEnabled) {
                    break;
                }
                Intent sendIntent = null;
                String trackDescription;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        trackDescription = describeItem(item);
                        // describeItem wraps its text in the listening-to phrase. The accent-name
                        // fallback applies only if that phrase comes back empty.
                        if (trackDescription.length() == 0) {
                            String colorName = AppResources.getAccentName(this, accentColor);
                            trackDescription = getString(R.string.listening_to, colorName);
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            // The chosen item is stored for onPrepareDialog, which starts the metadata fetch when
            // the progress dialog appears.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.source.isStream();
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // This downloads a cacheable, non-stream track and then plays it. The play intent
            // carries the index, playlist id, manager prefix, title and a pending load intent, and
            // is wrapped in a PendingIntent that is fired after the download. A bound cache
            // service is called directly; otherwise it is started with the DOWNLOAD action.
            case 11:
                if (playlist != null) {
                    AudioItem specialTrackItem = playlist.getItem(index);
                    if ((specialTrackItem != null) && specialTrackItem.isCacheable()
                            && ! specialTrackItem.source.isStream()) {
                        // Fresh request codes from IdGenerator keep separate downloads from
                        // sharing one PendingIntent, since PendingIntent matching ignores extras.
                        int downloadRequestCode = IdGenerator.nextId();
                        Playlist localPlaylist = playlist;
                        String trackTitle = specialTrackItem.title;
                        Intent playIntent = new Intent(
                                "id.norlavan.kacapisuling.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("id.norlavan.kacapisuling.extra.TRACK_INDEX", index);
                        playIntent.putExtra("id.norlavan.kacapisuling.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("id.norlavan.kacapisuling.extra.PLAYLIST_ID",
                                    localPlaylist.playlistId);
                        }
                        playIntent.putExtra("id.norlavan.kacapisuling.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio241887_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            playIntent.putExtra("id.norlavan.kacapisuling.extra.TITLE",
                                    trackTitle);
                        }
                        Intent loadIntent = Audio241887_PlaylistManager.createLoadIntent(
                                this, "Audio241887_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("id.norlavan.kacapisuling.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent downloadPendingIntent = PendingIntent.getService(this,
                                downloadRequestCode, playIntent, 0);
                        if (downloadPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(specialTrackItem.uri, false,
                                        true, downloadPendingIntent);
                            } else {
                                downloadIntent = new Intent("id.norlavan.kacapisuling.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI",
                                        specialTrackItem.uri);
                                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT",
                                        downloadPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // This downloads without auto-play. Streams are never downloaded.
            case 12:
                if (playlist != null) {
                    AudioItem specialTrackItem = playlist.getItem(index);
                    if (specialTrackItem != null && specialTrackItem.isCacheable()) {
                        if (! specialTrackItem.source.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(specialTrackItem.uri);
                            } else {
                                Intent intent = new Intent("id.norlavan.kacapisuling.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", specialTrackItem.uri);
                                intent.putExtra("id.norlavan.kacapisuling.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service. Without it, this entry does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem specialTrackItem = playlist.getItem(index);
                    if (specialTrackItem != null) {
                        audioCacheService.cancelDownload(specialTrackItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the track at the position.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, and stop in group 17, act only when the service plays this playlist and the
            // item at the position is available.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisItem = (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index));
                    if (isPlayingThisItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisItem = (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index));
                    if (isPlayingThisItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart rewinds the playing item to 0 and resets its download progress. An item that
            // is not playing only has its progress reset, and that still requires the cache
            // service. The list redraws whenever something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisItem = (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index));
                    boolean restart = isPlayingThisItem;
                    if (restart) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // This deletes the cached copy, directly through the bound service or by starting it
            // with the DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem specialTrackItem = playlist.getItem(index);
                    if (specialTrackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(specialTrackItem.uri);
                        } else {
                            stopIntent =
                                    new Intent(
                                            "id.norlavan.kacapisuling.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            stopIntent.putExtra("id.norlavan.kacapisuling.extra.FROM_URI", specialTrackItem.uri);
                            startService(stopIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * A swatchIndex of -1 takes the primary colour from the toolbar theme, and leaves the previous
     * value if the theme attribute does not resolve. Any other value is used directly as the
     * colour. The secondary colour starts equal to the primary and is replaced by the theme's
     * secondary when resolvable.
     */
    private void applyThemeColors(int swatchIndex) {
        if (swatchIndex == -1) {
            int resId = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtil.getPrimaryFromTheme(ThemeUtil.getThemeFor(this, resId));
            }
        } else {
            primaryColor = swatchIndex;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtil.getSecondaryFromTheme(ThemeUtil.getThemeFor(this, resId), primaryColor);
        }
        // Play, pause, previous, next, the title and both time texts get the primary colour. The
        // shuffle and repeat indicators get the secondary colour until their update methods tint
        // them by mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * With a title, this returns the title with the non-empty parts of artist, album and year,
     * comma-separated, in parentheses, followed by a space and the link if there is one. Title
     * "T", artist "A" and year "Y" give "T (A, Y)". Without a title, the URI alone is used. The
     * result is always wrapped in the listening-to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                description += item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.hasLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * All broadcasts are ignored unless the service plays this playlist, so another playlist's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("id.norlavan.kacapisuling.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("id.norlavan.kacapisuling.extra.STATE");
                intent.getIntExtra("id.norlavan.kacapisuling.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Preparing shows the new title and the pause button and resets the time. Paused
                // shows play and starts blinking. Playing refreshes the whole panel. Stopped
                // resets the time and clears the title unless the title is already the
                // placeholder. The list redraws after every state, so row markers follow.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayingControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        setPlayingControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayingControls(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayingControls(false);
                        stopBlinking();
                        if ((statusText != null)
                                && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.norlavan.kacapisuling.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("id.norlavan.kacapisuling.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("id.norlavan.kacapisuling.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder. Text that arrives while stopped
                // blanks the title unless the title is already the placeholder.
                String text = intent.getStringExtra("id.norlavan.kacapisuling.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    boolean isStopped = (audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped);
                    if (isStopped) {
                        if ((statusText != null)
                                && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("id.norlavan.kacapisuling.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("id.norlavan.kacapisuling.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("id.norlavan.kacapisuling.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * This reconciles cache entries with the playlist off the main thread and returns whether
     * anything changed. The loops stop early once the task is cancelled. Without a service, only
     * the pin flags and the download state of downloaded entries are corrected.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio241887 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheOk = NetworkChecker.isCacheAllowed();
                boolean deleteOk = NetworkChecker.isDeleteAllowed();
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i = 0; ((i < size) && ! isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file exists; otherwise it is unpinned. An unpinned entry is
                                // examined only if DOWNLOADED: it is pinned when its file is
                                // usable, and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (cacheOk && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOk && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With a service, the current track counts only when the service plays this
                    // playlist. Otherwise AudioItem.none() stands for it, so no item matches as
                    // the same track.
                    boolean thisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none());
                    int size = activity.playlist.size();
                    for (int i = 0; ((i < size) && ! isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameTrack(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (! (cacheOk && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (cacheOk && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemState cacheState = cacheItem.state;
                                // Queued entries start downloading when deleteOk is set and the
                                // item is cacheable and not a stream.
                                if (deleteOk && cacheState == CacheItem.ItemState.QUEUED) {
                                    if (item.isCacheable() && ! item.source.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.ItemState.PLAYING)
                                        || (cacheState == CacheItem.ItemState.STREAMING))
                                        && (! thisPlaylist || ! sameTrack)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is marked STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the track has a cache entry. The current
                            // track gets STREAMING or PLAYING while playing, PAUSED when paused,
                            // and no change in any other state.
                            if (thisPlaylist && sameTrack) {
                                CacheItem.ItemState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.ItemState.STREAMING;
                                    } else {
                                        state = CacheItem.ItemState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.ItemState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * The result is unboxed from the Boolean returned by doInBackground. The list redraws only
         * if the task was not cancelled and something changed.
         */
        @Override protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override protected final void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, merge it into
     * the service and rebuild the list. Only LOADED saves it again and restarts the paused-state
     * blink. EXPANDED skips the save because the expansion already saved. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed against the old playlist, before it is replaced.
                // Moving this after the assignment would compare the service with the new list
                // instead.
                boolean updateService =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null)
                                        || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio241887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeat;
                    playlist.order = order;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load stores the playlist with the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, a fresh expansion runs, and its result returns as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null)
                                        || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio241887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeat;
                    playlist.order = order;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion result, even if the manager's slot held no
                // playlist.
                stopRefreshAnimation();
            } else if ("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.norlavan.kacapisuling.Audio241887.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error affects the UI: it stops the refresh spinner. Save and
                // load errors are ignored.
                String errorName = intent.getStringExtra("id.norlavan.kacapisuling.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    PlaylistManagerStatus errorValue = PlaylistManagerStatus.valueOf(errorName);
                    switch (errorValue) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.norlavan.kacapisuling.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.norlavan.kacapisuling.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Setting a sound needs mounted external storage, a playlist and a valid index. Streams are
     * refused with a message naming the kind of sound. A phone ringtone also needs telephony,
     * while notification and alarm sounds do not. The item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.norlavan.kacapisuling.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("id.norlavan.kacapisuling.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.norlavan.kacapisuling.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every call in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other
     * value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
}
