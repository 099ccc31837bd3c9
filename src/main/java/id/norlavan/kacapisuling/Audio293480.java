/*
 * Shows the tracks of one playlist in a list and plays a tapped track through the bound
 * AudioService. onCreate asks Audio293480_PlaylistManager to load the saved playlist file. The
 * manager answers with local broadcasts to PlaylistManagerReceiver. A NOT_LOADED answer starts an
 * expansion from the resource arrays, and any other answer makes the list show the manager's
 * current playlist. onStop hands the playlist back to the manager to save and releases the service
 * binding and the receiver, so onStart and onStop must stay paired. The Track info menu item shows
 * a progress dialog, and preparing that dialog starts the metadata fetch. Its result fills the
 * trackInfo fields, which onPrepareDialog copies into the info dialog.
 */
package id.norlavan.kacapisuling;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The second audio screen: its playlist comes through Audio293480_PlaylistManager, a tapped track
 * plays through AudioService, and Track info runs through the Audio293480 helper classes.
 */
public class Audio293480 extends AndromoActivity implements
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * The same file name goes into the load, SAVE and EXPAND intents, so all three address one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio293480_playlist.json";
    /**
     * Actions, broadcasts and extras are named by appending a suffix such as SAVE, PLAYLIST_LOADED
     * or FILENAME to these prefixes. The full strings must match the ones the manager uses.
     */
    private static final String MANAGER_ACTION_PREFIX = "id.norlavan.kacapisuling.Audio293480.PlaylistManager.action.";
    private static final String MANAGER_BROADCAST_PREFIX = "id.norlavan.kacapisuling.Audio293480.PlaylistManager.broadcast.";
    private static final String MANAGER_EXTRA_PREFIX = "id.norlavan.kacapisuling.PlaylistManager.extra.";
    /**
     * These are the ids passed to showDialog; onCreateDialog and onPrepareDialog branch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Created with the activity on the main thread. showTrackInfo and the error and info paths
     * post through it, so the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on unbind or disconnect; onStart checks it so the
     * service is not bound twice.
     */
    private boolean serviceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private RecyclerView recyclerView;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * The dialog's text is kept in these package-visible fields because the info dialog is filled
     * later, in onPrepareDialog, and not when the data arrives.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; trackInfoTask is the fetch still running. onDestroy
     * drops both.
     */
    AudioItem trackInfoItem;
    MetadataLoadTask trackInfoTask;
    /**
     * Volatile, so a value written on another thread is seen on the main thread. A stream whose
     * uri equals it is shown without a status fetch.
     */
    volatile String lastBadHtml;
    /**
     * onPrepareDialog fills the info view only once this is set, so the info dialog never shows
     * stale empty fields before showTrackInfo has run.
     */
    boolean showingTrackInfo;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object is read from the binder's serviceRef; this only works for a
            // binder of type ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared, so the next onStart binds again.
            serviceBound = false;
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
        return getString(R.string.Audio293480_activity_title);
    }

    @Override protected boolean isParentReachable() {
        return false;
    }

    /**
     * isParentReachable returns false, so the base class shows no Up arrow even though these names
     * exist.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected void onToolbarSwatchReady(int backgroundColor, int swatchIndex) {
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already set the layout and toolbar, so findViewById and
        // setToolbarTitle work from here on.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio293480_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // While the manager is busy, its broadcast delivers the playlist later.
        if (! Audio293480_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = Audio293480_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
            // 24 * 60 * 60 * 1000L = 86,400,000 ms, one day. The L makes the extra a long.
            intent.putExtra(MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            startService(intent);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // The service is bound in onStart and unbound in onStop. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (! serviceBound) {
            bindService(new Intent("id.norlavan.kacapisuling.audio.action.START", null, this, AudioService.class),
                    playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver lives from onStart to onStop, so broadcasts sent while the screen is
        // stopped are not received.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
            filter.addAction(MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // The SAVE intent carries only the file name, so the playlist is placed on the manager
        // first. Nothing is saved before a playlist has arrived or while the manager is still
        // saving or expanding.
        if (playlist != null && ! Audio293480_PlaylistManager.isSavingOrExpanding(this)) {
            Audio293480_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(MANAGER_ACTION_PREFIX + "SAVE", null, this, Audio293480_PlaylistManager.class)
                    .putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME));
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override protected void onDestroy() {
        // The running fetch is cancelled and the references dropped so nothing is kept for a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The raw playlist goes to the manager, which expands the resource arrays and saves the result.
     */
    private void expandPlaylist() {
        // Called by the receiver on PLAYLIST_NOT_LOADED. The receiver also listens for
        // PLAYLIST_EXPANDED and then reads the manager's current playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio293480/playlist_722737_677140_293480";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClass = getClass().getName();
        // Set before the service starts, because the EXPAND intent carries only resource ids and
        // the file name.
        Audio293480_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(new Intent(MANAGER_ACTION_PREFIX + "EXPAND", null, getApplicationContext(), Audio293480_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio293480_track_files)
                .putExtra(MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio293480_track_titles)
                .putExtra(MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio293480_track_descriptions)
                .putExtra(MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio293480_track_types)
                .putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * The first call creates the adapter with this screen as both the click and the context menu
     * listener; later calls only swap in the new playlist.
     */
    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293480));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override public final void onTrackClick(int position) {
        // Taps before the playlist has arrived or the service is bound are ignored.
        if (position < 0 || playlist == null || audioService == null) {
            return;
        }
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        // The tapped position is sent both as the playlist's current index and as the TRACK_INDEX
        // extra of the service's play action.
        startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra("id.norlavan.kacapisuling.extra.TRACK_INDEX", position));
        // Every row is redrawn after the current index changes.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The item sits in group 6 with the track's position as its id, so onContextItemSelected
        // recovers the track from getItemId.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        // Items of other groups go to the base class, as does a position the playlist no longer
        // holds.
        if (menuItem.getGroupId() != 6 || playlist == null || playlist.getItem(menuItem.getItemId()) == null) {
            return super.onContextItemSelected(menuItem);
        }
        trackInfoItem = playlist.getItem(menuItem.getItemId());
        // Only the progress dialog is shown here; its onPrepareDialog starts the fetch.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown;
                // onCreateDialog runs once per id until removeDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                return prog;
        }
        return super.onCreateDialog(id);
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only once showTrackInfo has set the flag and the view exists.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == DIALOG_GETTING_TRACK_INFO && trackInfoItem != null) {
            AudioItem item = trackInfoItem;
            // A stream with no uri, or with the uri stored in lastBadHtml, shows the item's own
            // info without fetching.
            if (item.source.isStream()) {
                if (item.uri != null && ! item.uri.equals(lastBadHtml)) {
                    ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio293480PathListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    handler.post(new Audio293480ShowInfoRunnable(this, item));
                }
            } else {
                FileMetadataTask task = new FileMetadataTask(new Audio293480InfoCallback(this, item));
                trackInfoTask = task;
                // Asset paths are the playlist's folder plus the uri, e.g. folder "audio" and uri
                // "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {
                    try {
                        AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                        task.execute(afd);
                    } catch (IOException ioEx) {
                        // If the asset cannot be opened, the fetch state is cleared and the error
                        // is reported through a posted runnable.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Audio293480ErrorRunnable(this));
                    }
                } else {
                    // A uri that is neither a stream nor an asset is handed to the task as it is.
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Shows a heading, its line and its text only when the text is non-empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // For example, null or "" gives GONE and "1999" gives VISIBLE; the text is set either way.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A stream's server status, or its title alone when the status page gave nothing.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared at once; the dialog work is posted to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog discards the progress dialog, so the next request creates a new one
                // and prepares it again.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The check uses !=, so only that same empty() object counts as no data, besides
                // null.
                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        // For example, track "Radio" playing "Song" gives "Radio\n\nSong".
                        trackInfoTitle = item.title + "\n\n" + info.getSongTitle();
                    }
                    // A non-zero serverStatus reads as online. Five lines follow: status, current
                    // and unique listeners, peak listeners, max listeners and bitrate.
                    trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + "\n"
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + "\n"
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + "\n"
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + "\n"
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A stream carries no artist, album or year, so these sections are cleared and
                // hidden; the description comes from the playlist item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The scroll offset is reset, and the flag lets onPrepareDialog fill the view
                // before the dialog shows.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_NOT_LOADED starts an expansion. LOADED or EXPANDED shows the manager's current
         * playlist, if it has one.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (Audio293480_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio293480_PlaylistManager.getCurrentPlaylist();
                refreshList();
            }
        }
    }
}
