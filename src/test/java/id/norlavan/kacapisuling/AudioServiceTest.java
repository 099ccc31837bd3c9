/*
 * Drives AudioService under Robolectric by calling onStartCommand with action intents, then checks
 * both its accessors and the local broadcasts it sends. setUp registers one receiver for five
 * broadcast actions, which records each one in heard as an "ACTION:value" string. It then builds
 * the service. Media info for every data source is fixed at 3000 ms, so prepare succeeds and
 * durations are known. Each command idles the main looper afterwards, so posted broadcasts and
 * player callbacks have run before the assertions. The tests share the three-track playlist from
 * playlist(): one asset and two remote URLs.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, extra and broadcast names are built by adding a suffix to these prefixes, so they
     * must stay equal to the strings AudioService uses.
     */
    private static final String ACTION = "id.norlavan.kacapisuling.audio.action.";
    private static final String EXTRA = "id.norlavan.kacapisuling.extra.";
    private static final String BROADCAST = "id.norlavan.kacapisuling.broadcast.";

    private Application app;
    private AudioService service;
    /** The broadcasts the service sent, as "ACTION:value". */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer needs media info for a data source before prepare can succeed. Every
        // source here reports a 3000 ms duration, which the first test reads back through
        // getDuration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // For a broadcast with the default category, the prefix is stripped to leave the
                // short name. Otherwise the full action is kept, which matches no branch below and
                // is recorded with an empty value.
                String name = intent.hasCategory(Intent.CATEGORY_DEFAULT)
                        ? intent.getAction().substring(BROADCAST.length()) : intent.getAction();
                // TRACK_CHANGED has no branch, so it is recorded as "TRACK_CHANGED:" with an empty
                // value.
                String value = "";
                if (name.equals("STATE_CHANGED")) {
                    value = intent.getStringExtra(EXTRA + "STATE");
                } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    value = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                } else if (name.equals("POSITION_CHANGED")) {
                    // A missing position extra becomes -1, so its absence shows as
                    // "POSITION_CHANGED:-1".
                    value = "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                } else if (name.equals("ERROR")) {
                    value = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                heard.add(name + ":" + value);
            }
        }, filter);
        // The service is created only after the receiver is registered, so broadcasts sent during
        // creation are recorded too.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Each call builds a fresh playlist with the given id. ownerClass names the screen that the
     * first test expects the notification to open.
     */
    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Tones", Arrays.asList(
                new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.Source.ASSET),
                new AudioItem("http://127.0.0.1/b.mp3", "Track B", "", AudioItem.Source.REMOTE),
                new AudioItem("http://127.0.0.1/c.mp3", "Track C", "", AudioItem.Source.REMOTE)));
        playlist.playlistId = id;
        playlist.folder = "audio";
        playlist.ownerClass = Audio241887.class.getName();
        return playlist;
    }

    /**
     * Sends an action the way a started-service intent would. An index of -1 means no TRACK_INDEX
     * extra is sent, not a track number. The looper is idled afterwards so posted work has run.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (index != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPlaying(String uri) {
        // The expected URI goes through DataSource.toDataSource so it compares equal to what the
        // shadow player stored.
        assertEquals(DataSource.toDataSource(uri), shadowOf(service.player).getDataSource());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playPreparesThenPlaysTheAssetTrackWithANotificationBackToItsScreen() {
        service.setPlaylist(playlist("p"));
        command("PLAY", 0);

        // The order shows the track change and title are announced before preparation starts, and
        // Playing follows Preparing once the shadow's prepare completes on the looper.
        assertEquals(Arrays.asList("TRACK_CHANGED:", "NOW_PLAYING_TEXT_CHANGED:Tone A",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), heard);
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getDuration());
        assertEquals("Tone A", service.getTrackTitle());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is read back from the PendingIntent shadow. It must open the playlist's
        // owner screen and carry the fromNotification flag.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio241887.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseSeekResumeAndStop() {
        service.setPlaylist(playlist("p"));
        command("PLAY", 1);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        // Pausing keeps the notification; it is only removed after STOP.
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        // The paused player object is kept so the later PLAY can be shown to resume this same
        // player rather than prepare a new one.
        Object pausedPlayer = service.player;
        // Clearing here limits the later check to what the seek and resume broadcast.
        heard.clear();
        service.seekTo(1200);
        idle();
        assertEquals(1200, service.getPosition());

        command("PLAY", 1);
        // The seek is announced as a position broadcast, and resuming goes straight to Playing
        // with no Preparing step.
        assertEquals(Arrays.asList("POSITION_CHANGED:1200", "STATE_CHANGED:Playing"), heard);
        assertTrue(pausedPlayer == service.player);

        command("STOP", -1);
        assertEquals("STATE_CHANGED:Stopped", heard.get(heard.size() - 1));
        // After STOP, the player is released to null and the title falls back to the no_track
        // string.
        assertNull(service.player);
        assertFalse(service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void nextAndPreviousFollowThePlaylist() {
        Playlist playlist = playlist("p");
        service.setPlaylist(playlist);
        command("PLAY", 1);
        // Starting from index 1, NEXT goes to 2 and two PREVIOUS steps go to 0. A third PREVIOUS
        // wraps to the last index, 2, under the playlist's default repeat mode.
        command("NEXT", -1);
        assertEquals(2, playlist.currentIndex());
        assertPlaying("http://127.0.0.1/c.mp3");
        command("PREVIOUS", -1);
        command("PREVIOUS", -1);
        assertEquals(0, playlist.currentIndex());
        assertEquals("Tone A", service.getCurrentItem().title);
        command("PREVIOUS", -1);
        assertEquals(2, playlist.currentIndex());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = playlist("p");
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command("PLAY", 1);
        // invokeCompletionListener fakes the end of a track. With OFF, the end of track 1 moves on
        // to track 2 and plays it. The end of the last track then stops the service and clears the
        // track.
        shadowOf(service.player).invokeCompletionListener();
        idle();
        assertPlaying("http://127.0.0.1/c.mp3");
        shadowOf(service.player).invokeCompletionListener();
        idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());

        // ONE_TRACK replays the same track at its end, so the index stays 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 2);
        shadowOf(service.player).invokeCompletionListener();
        idle();
        assertEquals(2, playlist.currentIndex());
        assertPlaying("http://127.0.0.1/c.mp3");

        // Switching to ALL_TRACKS while the last track plays makes its end wrap to index 0 and
        // keep playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(service.player).invokeCompletionListener();
        idle();
        assertEquals(0, playlist.currentIndex());
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayerErrorBecomesTheErrorBroadcast() {
        service.setPlaylist(playlist("p"));
        command("PLAY", 1);
        heard.clear();
        // Fires the player's error listener. The service must stop and then broadcast an error
        // message formatted with the failing track's title.
        shadowOf(service.player).invokeErrorListener(1, 0);
        idle();
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped",
                "ERROR:" + app.getString(R.string.error_playing_track, "Track B")), heard);
        assertFalse(service.isActive());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysOnceLoaded() throws Exception {
        // The service holds a playlist with id "held", so a PLAY naming "wanted" cannot be served
        // from it.
        service.setPlaylist(playlist("held"));
        Intent load = new Intent("LOAD", null, app, Audio241887_PlaylistManager.class);
        // The load request travels as a PendingIntent. The service is expected to send it instead
        // of playing, so LOAD appears as a started service and the state stays Stopped.
        PendingIntent loadIntent = PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE);
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "wanted")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", loadIntent);
        service.onStartCommand(play, 0, 1);
        idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("LOAD", started.getAction());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        final Playlist wanted = playlist("wanted");
        // onPlaylistLoaded is static and is called here from a separate thread. Only the idle
        // after join lets the service adopt the playlist and play the remembered index 2.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(wanted));
        worker.start();
        worker.join();
        idle();
        assertTrue(service.getPlaylist() == wanted);
        assertEquals(2, wanted.currentIndex());
        assertPlaying("http://127.0.0.1/c.mp3");
    }

    @Test
    public void aPlayWaitingForAPlaylistPlaysFromItsExpansion() {
        // The unexpanded playlist is set as the manager's current one under the storage key the
        // PLAY names. PLAY then waits until EXPAND runs; onHandleIntent is called directly, so
        // that work runs in this thread.
        Playlist.PlaylistExpander raw = new Playlist.PlaylistExpander(app);
        raw.storageKey = "Audio293480/playlist";
        Audio293480_PlaylistManager.setCurrentPlaylist(raw.build());
        service.onStartCommand(new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio293480/playlist"), 0, 1);

        // Each extra names a string-array resource. Together they describe the tracks to expand,
        // and index 1 of the result is expected to be titled Tone D.
        String extra = Audio293480_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX;
        Robolectric.buildService(Audio293480_PlaylistManager.class).create().get().onHandleIntent(
                new Intent("id.norlavan.kacapisuling.Audio293480.PlaylistManager.action.EXPAND")
                        .putExtra(extra + "FILES_RES_ID", R.array.Audio293480_track_files)
                        .putExtra(extra + "TITLES_RES_ID", R.array.Audio293480_track_titles)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio293480_track_descriptions)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio293480_track_types));
        idle();
        assertTrue(service.getPlaylist() == Audio293480_PlaylistManager.getCurrentPlaylist());
        assertEquals("Tone D", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }
}
