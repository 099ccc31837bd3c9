package id.norlavan.kacapisuling;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import id.norlavan.kacapisuling.Playlist.PlaylistExpander;
import id.norlavan.kacapisuling.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Contains methods to control playlist related operations. Each action is handled on a worker
 * thread provided by the {@link IntentService} class.
 */
public class Audio241887_PlaylistManager extends IntentService {
  /**
   * Broadcast action: playlist was not loaded.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      Audio241887_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast action: playlist was loaded successfully.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      Audio241887_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast action: playlist was expanded successfully.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      Audio241887_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast action: playlist was saved successfully.
   */
  private static final String BROADCAST_PLAYLIST_SAVED =
      Audio241887_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  /**
   * When this is passed, the value is the current status of the playlist manager as text.
   */
  public static final String EXTRA_STATUS =
      "id.norlavan.kacapisuling.PlaylistManager.extra.STATUS";

  /**
   * When this is passed, the value is the filename of the playlist being operated on.
   */
  public static final String EXTRA_FILENAME =
      "id.norlavan.kacapisuling.PlaylistManager.extra.FILENAME";

  /**
   * When this is passed, the value is the id of the playlist being operated on.
   */
  public static final String EXTRA_PLAYLIST_ID =
      "id.norlavan.kacapisuling.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * When this is passed, the value is the resource id for the array of filenames to expand the
   * playlist with.
   */
  public static final String EXTRA_FILES_RES_ID =
      "id.norlavan.kacapisuling.PlaylistManager.extra.FILES_RES_ID";

  /**
   * When this is passed, the value is the resource id for the array of titles to expand the
   * playlist with.
   */
  public static final String EXTRA_TITLES_RES_ID =
      "id.norlavan.kacapisuling.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * When this is passed, the value is the resource id for the array of descriptions to expand the
   * playlist with.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "id.norlavan.kacapisuling.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * When this is passed, the value is the resource id for the array of types of tracks to expand
   * the playlist with.
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "id.norlavan.kacapisuling.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * When this is passed, the value is the flag to save the expanded playlist.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "id.norlavan.kacapisuling.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * When this is passed, the value is the maximum age of the playlist on storage in milliseconds.
   * If the playlist is older, it is not loaded.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "id.norlavan.kacapisuling.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Local broadcast manager this class uses to send broadcast notifications.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Current status of the playlist manager.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  /**
   * Set when a cancel action was received.
   */
  private volatile boolean cancelled;

  /**
   * Playlist loader instance.
   */
  private volatile PlaylistLoader loader;

  /**
   * Playlist expander instance.
   */
  private volatile PlaylistExpander expander;

  /**
   * Initializes a new instance of the {@link Audio241887_PlaylistManager} class by calling the
   * base class constructor. <br>
   * <br>
   * <b>Note</b>: The base class constructor requires a name for the worker. It is used only for
   * debugging purposes.
   */
  public Audio241887_PlaylistManager() {
    super("Audio241887_PlaylistManager");
  }

  /**
   * Creates a new {@link Intent} to get a playlist. The intent loads the file whose name is
   * passed in <code>filename</code> and returns its playlist and information about it.
   *
   * @param context The {@link Context} that created the intent.
   * @param filename The name of the file to load the playlist from.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The action string must equal the one onHandleIntent compares against: prefix plus
    // "action.LOAD".
    Intent intent = new Intent(
        Audio241887_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
        Audio241887_PlaylistManager.class);
    intent.putExtra(Audio241887_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 switches off the age check in loadPlaylist. The one-day default only applies
    // when this extra is absent.
    intent.putExtra(Audio241887_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a playlist from a specified file.
   *
   * @param filename The name of the file to load the playlist from.
   * @param maxAgeMillisecs Playlist files older than this will not be loaded.
   * @return The playlist, or null if it was not loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // The loader is kept in a field so onStartCommand and onDestroy can cancel it from the main
    // thread while this worker thread is still loading.
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A failed or stopped load returns null without setting a status. The caller decides which
        // status to report.
        if (!loader.hasFailed() && !loader.isStopped()) {
          long ageMillisecs = now - loader.timestamp;
          // A timestamp in the future, which gives a negative age, is also treated as stale.
          // Example: max age 86,400,000 with a file saved 25 hours ago gives an age of 90,000,000,
          // which is STALE.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            this.updateStatus(PlaylistManagerStatus.STALE);
            return null;
          }
          playlist = loader.build(this);
          this.updateStatus(PlaylistManagerStatus.FRESH);
          // AudioService is notified here, before onHandleIntent sends the LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        this.updateStatus(PlaylistManagerStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.updateStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the playlist status from the shared preferences.
   *
   * @param context The current context.
   * @return The playlist status.
   */
  static PlaylistManagerStatus readStatus(ContextWrapper context) {
    // The preference file name is the action prefix without its trailing dot. It must match the
    // name used in updateStatus. A stored name that is not an enum constant makes valueOf throw.
    SharedPreferences prefs = context.getSharedPreferences(
        Audio241887_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistManagerStatus.valueOf(prefs.getString(
            "STATUS", PlaylistManagerStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Gets the action prefix for all playlist related operations.
   */
  public static String getActionPrefix() {
    return "id.norlavan.kacapisuling.Audio241887.PlaylistManager.";
  }

  /**
   * Gets the current playlist used for all operations.
   */
  static Playlist getCurrentPlaylist() {
    return Audio241887_PlaylistManager.currentPlaylist;
  }

  /**
   * The current playlist used for all operations.
   */
  private static Playlist currentPlaylist;

  /**
   * Sets the playlist to be used for all operations.
   */
  static void setCurrentPlaylist(Playlist value) {
    Audio241887_PlaylistManager.currentPlaylist = value;
  }

  /**
   * Determines if the playlist is being expanded.
   *
   * @param context The current context.
   * @return <b>true</b> if the playlist is being expanded, <b>false</b> otherwise.
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status, so callers need no binding to the service.
    return Audio241887_PlaylistManager.readStatus(context) == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * Determines if the playlist is being loaded.
   *
   * @param context The current context.
   * @return <b>true</b> if the playlist is being loaded, <b>false</b> otherwise.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistManagerStatus status = Audio241887_PlaylistManager.readStatus(context);
    // EXPANDING counts as loading, and also as saving in isSaving, because an expansion can end
    // with a save.
    return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * Determines if the playlist is being saved.
   *
   * @param context The current context.
   * @return <b>true</b> if the playlist is being saved, <b>false</b> otherwise.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistManagerStatus status = Audio241887_PlaylistManager.readStatus(context);
    return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Loading is marked cancelled on destroy unless the status is SAVING, so a save reported by
    // status runs on.
    if (status != PlaylistManagerStatus.SAVING && loader != null
        && (loader.isLoading() || loader.isSaving())) {
      loader.state = PlaylistLoader.State.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the {@link Intent} sent by <i>startService((Intent)&lt;intent&gt;)</i> <br>
   * <br>
   * <b>Note</b>: This method will be called on a separate thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Actions are matched on the full prefixed string. A receiver or sender must build the same
      // string.
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        this.updateStatus(PlaylistManagerStatus.LOADING);
        String filename = intent.getStringExtra(Audio241887_PlaylistManager.EXTRA_FILENAME);
        // When the extra is absent the default is one day. createLoadIntent always sends 0
        // instead.
        long maxAgeMillisecs = intent.getLongExtra(
            Audio241887_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            86400 * 1000); // One day = 24 hours = 86400 seconds = 86400 * 1,000 msecs
        // A missing or empty filename gives ERROR_LOADING and an error broadcast without a
        // filename.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked only after loading returns. A stopped loader is reported as
          // CANCELLED_LOADING; a load error keeps its own status.
          if (cancelled || (loader != null && loader.isStopped())
              || (expander != null && expander.isCancelled())) {
            this.updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            this.broadcastError(filename,null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent loaded = new Intent();
              loaded.setAction(Audio241887_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
              loaded.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the broadcast is sent, so receivers
              // calling getCurrentPlaylist see the new one.
              Audio241887_PlaylistManager.currentPlaylist = playlist;
              loaded.putExtra(Audio241887_PlaylistManager.EXTRA_FILENAME, filename);
              loaded.putExtra(Audio241887_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(loaded);
            }
          } else {
            // Reached for stale, missing or unreadable files, and for a stopped loader. The status
            // name tells receivers which case occurred.
            Intent notLoaded = new Intent();
            notLoaded.setAction(Audio241887_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            notLoaded.putExtra(Audio241887_PlaylistManager.EXTRA_STATUS, status.name());
            notLoaded.putExtra(Audio241887_PlaylistManager.EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(notLoaded);
          }
          return;
        } else {
          this.updateStatus(PlaylistManagerStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        this.updateStatus(PlaylistManagerStatus.EXPANDING);
        // Expansion works on the playlist set by an earlier load. If none is set, the result is
        // ERROR_EXPANDING with no ids.
        Playlist rawPlaylist = Audio241887_PlaylistManager.currentPlaylist;
        Playlist expandedPlaylist = null;

        if (rawPlaylist != null) {
          final String rawPlaylistId = rawPlaylist.id;
          // All four resource ids must be supplied. The default of 0 is not a valid resource, and
          // getStringArray throws Resources.NotFoundException for it.
          final int filesResId =
              intent.getIntExtra(Audio241887_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
              intent.getIntExtra(Audio241887_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(Audio241887_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(Audio241887_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(Audio241887_PlaylistManager.EXTRA_FILENAME);
          // A save requires the flag and a non-empty filename. A null filename passes this test,
          // but savePlaylist then reports ERROR_SAVING.
          final boolean savePlaylist =
              !"".equals(filename)
                  && intent.getBooleanExtra(
                      Audio241887_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

          // This only catches a cancel that arrived before expansion started. A cancel during
          // expansion is seen through the expander below.
          if (cancelled) {

            this.updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, rawPlaylist.id);
            return;
          } else {

            if (rawPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                expander = new PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.description = rawPlaylist.description;
                  expander.category = rawPlaylist.category;
                  expander.source = rawPlaylist.source;
                  expander.language = rawPlaylist.language;
                  expandedPlaylist =
                      expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // A cancelled expander takes priority even if a playlist was built.
          if (expander != null && expander.isCancelled()) {
            this.updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, rawPlaylistId);
          } else if (expandedPlaylist != null) {
            this.updateStatus(PlaylistManagerStatus.EXPANDED);
            // AudioService receives the expanded playlist, the one that becomes current.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expanded = new Intent();
              expanded.setAction(Audio241887_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              expanded.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before broadcasting and saving, so
              // a later SAVE action writes the expanded playlist.
              Audio241887_PlaylistManager.currentPlaylist = expandedPlaylist;
              expanded.putExtra(Audio241887_PlaylistManager.EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(expanded);
            }
            if (savePlaylist)
              this.savePlaylist(expandedPlaylist, filename);
          } else {
            this.updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            this.broadcastError(null, rawPlaylistId);
          }
        } else {
          this.updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // Saves whatever playlist is current. With no playlist or no filename the result is
        // ERROR_SAVING.
        this.updateStatus(PlaylistManagerStatus.SAVING);
        String filename = intent.getStringExtra(Audio241887_PlaylistManager.EXTRA_FILENAME);
        this.savePlaylist(Audio241887_PlaylistManager.currentPlaylist, filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued. That lets CANCEL reach a worker
    // that is busy, which onHandleIntent could not do.
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued. Its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Save the specified playlist with the specified filename.
   *
   * @param playlist The playlist to save.
   * @param filename The name of the file to use when saving the playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Requires a non-null playlist and a non-empty filename. Otherwise it falls through to
    // ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      this.updateStatus(PlaylistManagerStatus.SAVING);
      // Replacing the loader field lets onDestroy see a save in progress.
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        this.updateStatus(PlaylistManagerStatus.SAVED);
        Intent saved = new Intent();
        saved.setAction(Audio241887_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(Audio241887_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saved);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on invalid input or after an IOException.
    this.updateStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }

  /**
   * Updates the playlist manager status and stores it in the shared preferences.
   *
   * @param status The new status.
   */
  private void updateStatus(PlaylistManagerStatus status) {
    // The field is set first because broadcasts read it. commit() writes synchronously, so
    // readStatus sees the new value once this returns.
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences(
        Audio241887_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error with the current status.
   *
   * @param filename The name of the file related to the error.
   * @param playlistId The id of the playlist related to the error.
   */
  private void broadcastError(String filename, String playlistId) {
    // Reports the current status field, so updateStatus must be called before this method.
    Intent error = new Intent();
    error.setAction(getActionPrefix() + "broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(Audio241887_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      error.putExtra(Audio241887_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(Audio241887_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(error);
  }
}
