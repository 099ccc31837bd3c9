/*
 * Exercises Audio241887_PlaylistManager with start intents built as the screen builds them, and
 * records each local broadcast it answers with as "NAME STATUS". run reuses one service controller
 * across calls within a test and feeds each intent with a rising start id. It idles the non-main
 * loopers before the main one, so the worker's results and their broadcasts arrive before the list
 * is copied. The status saved by readStatus is checked alongside the broadcasts. setUp clears the
 * manager's static current playlist.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio241887_PlaylistManager driven the way the Audio241887 screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio241887_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audio241887_playlist.json";
    /**
     * One day in milliseconds, used as the max age for loads. The stale test backdates the file by
     * 25 hours to exceed it.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private ServiceController<Audio241887_PlaylistManager> manager;
    /**
     * Start ids keep rising within a test because the same service instance is reused.
     */
    private int startId;
    /** Each broadcast as "NAME STATUS" (STATUS "-" when the broadcast has none). */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra is shown as "-", so broadcasts without one still compare as a
            // single string.
            String status = intent.getStringExtra(Audio241887_PlaylistManager.EXTRA_STATUS);
            // Removing PREFIX plus "broadcast." leaves the short name, the same suffix the filter
            // was built from.
            broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + " "
                    + (status != null ? status : "-"));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static state on the manager class, so it is reset before each
        // test.
        Audio241887_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the manager with the intent and lets its worker and the main looper run. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        // The service is built and created only on the first call; later calls reuse it. This is
        // why a CANCEL carries over to the intents that follow it.
        if (manager == null) {
            manager = Robolectric.buildService(Audio241887_PlaylistManager.class, intent).create();
        }
        manager.withIntent(intent).startCommand(0, ++startId);
        // Worker loopers are idled first, so any result they post to the main looper is already
        // queued when the main looper is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned because broadcasts is cleared at the start of the next run.
        return new ArrayList<>(broadcasts);
    }

    /**
     * maxAge is the oldest file age, in milliseconds, that the load accepts.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD", null, app, Audio241887_PlaylistManager.class)
                .putExtra(Audio241887_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio241887_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /** As Audio241887.expandPlaylist: the raw playlist goes to the manager, then EXPAND. */
    private Intent expand() {
        Playlist.PlaylistExpander raw = new Playlist.PlaylistExpander(app);
        raw.storageKey = "Audio241887/playlist_722737_677140_241887";
        // The raw playlist must be current before EXPAND, since the intent carries only resource
        // ids and the file name.
        Audio241887_PlaylistManager.setCurrentPlaylist(raw.build());
        return new Intent(PREFIX + "action.EXPAND", null, app, Audio241887_PlaylistManager.class)
                .putExtra(Audio241887_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio241887_track_files)
                .putExtra(Audio241887_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio241887_track_titles)
                .putExtra(Audio241887_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio241887_track_descriptions)
                .putExtra(Audio241887_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio241887_track_types)
                .putExtra(Audio241887_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio241887_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private PlaylistManagerStatus status() {
        return Audio241887_PlaylistManager.readStatus(app);
    }

    @Test
    public void firstStartExpandsAndSavesThenALaterStartLoadsIt() {
        // With no file yet, LOAD reports NOT_FOUND both in its broadcast and in the saved status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(DAY)));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());

        // EXPAND with save-after-expanding sends two broadcasts in this order: expanded, then
        // saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED -", "PLAYLIST_SAVED -"), run(expand()));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio241887_PlaylistManager.getCurrentPlaylist();
        // The expansion of the resource arrays yields five tracks, one of them a stream URL.
        assertEquals(Arrays.asList("tone_a.ogg", "tone_b.ogg", "http://127.0.0.1:8000/stream",
                "tone_c.ogg", "tone_d.ogg"), uris(expanded));

        // Clearing the current playlist makes the next LOAD rebuild it from the saved file.
        Audio241887_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED -"), run(load(DAY)));
        assertEquals(PlaylistManagerStatus.FRESH, status());
        assertTrue(Audio241887_PlaylistManager.getCurrentPlaylist().matches(expanded));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        run(expand());
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating the timestamp by 25 hours puts it one hour past the one-day max age, so LOAD
        // reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(DAY)));
        assertEquals(PlaylistManagerStatus.STALE, status());
        // createLoadIntent turns the age check off.
        assertEquals(Arrays.asList("PLAYLIST_LOADED -"),
                run(Audio241887_PlaylistManager.createLoadIntent(app, FILE)));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        run(expand());
        // CANCEL goes to the same reused service, so later LOAD and EXPAND intents answer with an
        // ERROR broadcast and a matching CANCELLED status.
        run(new Intent(PREFIX + "action.CANCEL", null, app, Audio241887_PlaylistManager.class));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(load(DAY)));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expand()));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
    }

    /**
     * Lists the URIs by index, which follows display order.
     */
    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
        }
        return uris;
    }
}
