/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and stores the result
 * in the static currentPlaylist. Expand and save then work from that shared playlist, so a
 * successful load or a setCurrentPlaylist call must come first. Expansion builds a new playlist
 * from four string-array resources with Playlist.PlaylistExpander and can save it afterwards. Each
 * branch writes its status to shared preferences, which the static query methods read from other
 * components, and a cancel intent marks the running loader or expander as cancelled from the main
 * thread.
 */
package id.norlavan.kacapisuling;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293480_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the persisted status under the key "STATUS"; the same
     * string plus a dot is handed out by getPrefix.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "id.norlavan.kacapisuling.Audio293480.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFIX = PLAYLIST_MANAGER_PREFS_NAME + ".";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "id.norlavan.kacapisuling.Audio293480.PlaylistManager.action.";
    /**
     * Extra keys are built on this prefix, including EXTRA_STATUS and EXTRA_PLAYLIST_ID, which
     * receivers of the broadcasts read.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "id.norlavan.kacapisuling.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "id.norlavan.kacapisuling.Audio293480.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name(), so a receiver can recover the enum with
     * PlaylistManagerStatus.valueOf.
     */
    public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Broadcast containing filename extra
     */
    public static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Broadcast containing filename and playlist id extras
     */
    public static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Broadcast containing status and filename extras
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Broadcast containing playlist id extra
     */
    public static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Broadcast containing status extra and optionally a filename or playlist id extra
     */
    public static final String ACTION_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value persisted by setStatus.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Replaced on every load and save; the main thread reaches it through onStartCommand and
     * onDestroy to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance between intents; set only when a load or an
     * expansion succeeds, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after loadPlaylist
     * returns, and the expand branch checks it before building an expander.
     */
    private volatile boolean cancelRequested;

    public Audio293480_PlaylistManager() {
        super("Audio293480_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
        // being set; broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms (24 hours) applies only when the extra is absent;
                // buildLoadIntent passes 0, which turns the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading finishes, so a playlist read despite a
                    // cancel is discarded and reported as a CANCELLED_LOADING error rather than as
                    // loaded.
                    if (cancelRequested || ( loader != null && loader.isStopped()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result carries whichever status loadPlaylist last set, such
                            // as STALE, NOT_FOUND or ERROR_LOADING, in the broadcast.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // Reached for a null or empty filename; no file access is attempted.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                // Expansion needs a playlist from an earlier load or setCurrentPlaylist call.
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                String playlistId = playlist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename always disables saving. For example, "a.json" with the extra
                // true gives true. A null filename makes the left side true, so the boolean extra
                // decides, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // All four extras must name string-array resources; getStringArray
                            // throws Resources.NotFoundException for an id with no resource, such
                            // as the default 0.
                            String urls[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);

                            // construct the expander's playlist
                            // These version fields are copied from the source playlist so that the
                            // expanded playlist keeps its version metadata rather than starting
                            // fresh.
                            expander.versionUpdateTimestampMillis = playlist.versionUpdateTimestampMillis;
                            expander.versionSeq = playlist.versionSeq;
                            expander.organizerId = playlist.organizerId;
                            expander.versionCreatedTimestampMillis = playlist.versionCreatedTimestampMillis;

                            // If build yields null, the final else branch below reports
                            // ERROR_EXPANDING.
                            expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Catches an expander.cancel() made by onStartCommand while tracks were being
                // added; the built playlist is then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                    // also replaces currentPlaylist, so later save intents store the expanded
                    // version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // A failure here sets ERROR_SAVING and sends an error broadcast after
                        // EXPANDED has already been announced.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was queued.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also leads to onDestroy, which marks any non-saving loader
                // and any pending or running expander as cancelled.
                stopSelf();
            }
        }
        // The superclass queues every intent, including a cancel, for the worker; a cancel then
        // reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    static PlaylistManagerStatus getSavedStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                status = PlaylistManagerStatus.valueOf(name);
            }
        }
        return status;
    }

    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously before returning, so a static query made right after
                // sees the new status.
                editor.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getSavedStatus(context);
        // Reads the persisted status rather than the instance field, so callers need no reference
        // to a running service.
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getSavedStatus(context);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getSavedStatus(context);
        return status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components seed the playlist that later expand or save intents will use.
        currentPlaylist = playlist;
    }

    static Intent buildLoadIntent(Context context, String filename) {

        // A maximum age of 0 makes loadPlaylist accept a file of any age.
        return new Intent(ACTION_LOAD, null, context, Audio293480_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
    }

    /**
     * Loads the playlist with the given filename; returns null if it is stale, missing or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist ret = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is captured before load, so time spent reading is not counted. For example,
                // with a limit of 86400000 and a timestamp 90000000 ms before now, age exceeds the
                // limit, giving STALE and a null result. A timestamp in the future gives a
                // negative age and is also STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A stopped or failed load returns null without changing the status set by the
                // caller.
                if (!(loader.isStopped() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSeconds > 0 && (age < 0L || age > maxAgeMilliSeconds)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        ret = loader.build(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is notified before the caller broadcasts and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned here, so currentPlaylist changes only when a load succeeds and is not
            // cancelled.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name reflects the outcome that loadPlaylist recorded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and playlist id appear only when non-null,
        // so receivers should check hasExtra before reading them.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the given playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Storing the wrapping loader in the field lets a cancel intent reach this save as
            // well.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(ACTION_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
