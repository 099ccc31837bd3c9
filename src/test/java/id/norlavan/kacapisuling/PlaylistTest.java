/*
 * Checks Playlist's navigation, shuffle, expansion and saving, mostly on small asset playlists
 * from tracks(n), whose items are t0.ogg, t1.ogg and so on. The navigation tests step the index
 * with advance, previous and setCurrentIndex under each repeat mode and play order. The expansion
 * test serves a PLS file from a local HTTP server and expands it together with an asset and an M3U
 * asset. The save test writes a playlist to an app file and reads it back through PlaylistLoader.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import id.norlavan.kacapisuling.Playlist.AdvanceReason;
import id.norlavan.kacapisuling.Playlist.PlayOrder;
import id.norlavan.kacapisuling.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist tracks(int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("t" + i + ".ogg", "T" + i, "", AudioItem.Source.ASSET));
        }
        return new Playlist("Audio241887/p", "P", items);
    }

    @Test
    public void sequentialMovesFollowRepeatMode() {
        Playlist p = tracks(3);
        assertEquals(0, p.currentIndex());
        // previous from index 0 wraps to the last index, 2.
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
        // OFF: the list ends at a track end on the last track; a manual move starts it over.
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.currentIndex());
        // ONE_TRACK keeps the index when a track ends, but a manual advance still moves on, from 1
        // to 2.
        p.repeat = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.currentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.currentIndex());
        p.repeat = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // Under ALL_TRACKS, a track end on the last index 2 wraps to 0.
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.currentIndex());
        // An empty playlist has nowhere to move, so advance returns false.
        assertFalse(tracks(0).advance(AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleWalksEveryTrackOnceAndKeepsTheDisplayOrder() {
        Playlist p = tracks(10);
        p.order = PlayOrder.SHUFFLE;
        p.setCurrentIndex(4);
        List<Integer> walk = new ArrayList<>();
        // A shuffle can come out in display order by chance. Up to five shuffles are tried until
        // the walk is unsorted, so the test fails only if all five are sorted.
        for (int attempt = 0; attempt < 5 && (walk.isEmpty() || isSorted(walk)); attempt++) {
            p.setCurrentIndex(4);
            p.shuffle();
            walk.clear();
            walk.add(p.currentIndex());
            // advance returns false once the shuffled order is used up, which ends the walk.
            while (p.advance(AdvanceReason.TRACK_ENDED)) {
                walk.add(p.currentIndex());
            }
        }
        // The current track stays first in the shuffled order, and all ten indices appear exactly
        // once.
        assertEquals(4, (int) walk.get(0));
        assertEquals(10, new HashSet<>(walk).size());
        assertFalse("play order is shuffled", isSorted(walk));
        // Shuffling changes only the play order; getUri by index still gives display order.
        for (int i = 0; i < 10; i++) {
            assertEquals("t" + i + ".ogg", p.getUri(i));
        }
        // previous walks the same order back; ALL_TRACKS starts it over.
        assertTrue(p.previous());
        // From the last walked track, previous steps back to the ninth walked entry, walk.get(8).
        assertEquals(walk.get(8), (Integer) p.currentIndex());
        p.repeat = RepeatMode.ALL_TRACKS;
        // This advance moves back to the last walked track. Its end then wraps under ALL_TRACKS to
        // the first walked track, 4.
        p.advance(AdvanceReason.TRACK_ENDED);
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(4, p.currentIndex());
    }

    /** True when the tracks after the first follow in display order. */
    private static boolean isSorted(List<Integer> walk) {
        // Starting at i = 2 skips the first element, the fixed starting track. For example, [4, 0,
        // 1, 2] counts as sorted.
        for (int i = 2; i < walk.size(); i++) {
            if (walk.get(i) < walk.get(i - 1)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void expandsAnM3uAssetAndAPlsOverHttp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/list.pls", exchange -> {
            // The PLS body has two entries: the first has a title and the second has none.
            byte[] body = ("[playlist]\nNumberOfEntries=2\nFile1=" + base + "/song.mp3\n"
                    + "Title1=Song\nFile2=" + base + "/live\nVersion=2\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            assertTrue(Playlist.needsExpansion(app,
                    R.array.Audio241887_track_types, R.array.Audio241887_track_files));
            new Playlist.PlaylistExpander(app);
            Playlist p = new Playlist.PlaylistExpander("Audio241887/playlist_1", "N")
                    .addTracks(new String[]{"tone_a.ogg", "more.m3u", base + "/list.pls"},
                            new String[]{"A", "More", "Radio"}, new String[]{"", "", ""},
                            new String[]{"asset", "m3u", "pls"})
                    .build();
            // The asset stays as it is, and the M3U asset is replaced by two tone assets. The PLS
            // gives a remote file titled Song, plus an untitled entry of kind STREAM that takes
            // the list's title, Radio.
            String[] uris = {"tone_a.ogg", "tone_c.ogg", "tone_d.ogg", base + "/song.mp3",
                    base + "/live"};
            String[] kinds = {"ASSET", "ASSET", "ASSET", "REMOTE", "STREAM"};
            String[] titles = {"A", "Tone C", "Tone D", "Song", "Radio"};
            assertEquals(uris.length, p.size());
            for (int i = 0; i < uris.length; i++) {
                assertEquals(uris[i], p.getUri(i));
                assertEquals(kinds[i], p.getItem(i).source.name());
                assertEquals(titles[i], p.getItem(i).title);
            }
            // folder and ownerClass are expected to be set by the expander, since the builder here
            // is never given them.
            assertEquals("audio", p.folder);
            assertEquals(Audio241887.class.getName(), p.ownerClass);
        } finally {
            // Stopping the server in finally releases its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void saveThenLoadGivesBackTheItemsAndIndex() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist p = tracks(4);
        // The artist, current index and repeat mode are set so the round trip must carry more than
        // the plain items.
        p.getItem(1).artist = "Someone";
        p.setCurrentIndex(2);
        p.repeat = RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(p).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        // The loader's timestamp is set when the file is saved, so it must be within a minute of
        // now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist back = loader.build(app);
        assertTrue(back.matches(p));
        assertTrue(back.isEqualTo(p));
        assertEquals(2, back.currentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, back.repeat);
        assertEquals("Someone", back.getItem(1).artist);
        // Moving the index after the round trip breaks isEqualTo while matches held before, so
        // isEqualTo also compares the current position.
        back.advance(AdvanceReason.MANUAL);
        assertFalse(back.isEqualTo(p));
    }
}
