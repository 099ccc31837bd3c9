/*
 * Opens Audio241887's track info dialog from its context menu and checks what it shows for two
 * kinds of entry. A bundled asset's tags come from Robolectric's metadata retriever. A stream's
 * status comes from a local HTTP server acting as a Shoutcast v1 status page. setUp starts that
 * server on a free port and launches the screen; tests point a playlist entry's uri at it, then
 * call openTrackInfo, which waits until the screen reports the dialog shown. pageHits counts
 * status page requests, so a test can show that a page found unreadable is not fetched again.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the context menu of Audio241887: file tags and a Shoutcast server's status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Playlist positions: 0 is the tone_a.ogg asset and 2 is a stream entry whose uri the tests
     * rewrite.
     */
    private static final int ASSET = 0, STREAM = 2;

    private Device device;
    private Audio241887 screen;
    private HttpServer server;
    /**
     * Body served to a browser request; each stream test sets it first.
     */
    private String page;
    private final AtomicInteger pageHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Like Shoutcast v1, the server sends its status page only to a browser.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Tests give the stream as /stream, yet the hit count shows requests arriving here, so the
        // status page is looked up at /7.html on the same host and port.
        server.createContext("/7.html", exchange -> {
            pageHits.incrementAndGet();
            // Only this exact User-Agent gets the page; any other gets the bare ICY reply.
            boolean browser = "Mozilla/5.0".equals(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = (browser ? page : "ICY 200 OK").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The screen plays its first track on a fresh start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        device = new Device(RuntimeEnvironment.getApplication());
        screen = device.launch(Audio241887.class).get();
    }

    @After
    public void tearDown() {
        // Stops without delay so the port is freed between tests.
        server.stop(0);
    }

    @Test
    public void assetShowsItsTagsAndHidesTheMissingOne() throws Exception {
        // Keys an asset descriptor as asset@ plus its start offset, so metadata added under that
        // key is found when the screen reads the asset by descriptor.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("audio/tone_a.ogg")) {
            String asset = "asset@" + afd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kacapi Trio");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        Dialog dialog = openTrackInfo(ASSET);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Kacapi Trio", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        // No album tag was added, so the album line is hidden rather than left blank.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void streamShowsItsServerStatus() throws Exception {
        // Read back by the assertions: 12 and 9 fill the current-listeners line, 1 marks the
        // server online, 40 is the peak, 500 the maximum, 128 the bitrate, and the rest, comma
        // included, is the song title.
        page = "<html><body>12,1,40,500,9,128,Artist - Song, live</body></html>";
        item(STREAM).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Dialog dialog = openTrackInfo(STREAM);
        // The entry's name, a blank line, then the song taken from the page.
        assertEquals("Local stream\n\nArtist - Song, live", text(dialog, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + "\n"
                + screen.getString(R.string.metadata_peak_listeners, 40) + "\n"
                + screen.getString(R.string.metadata_max_listeners, 500) + "\n"
                + screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreadablePageIsRememberedAndNotFetchedAgain() throws Exception {
        // Nothing is expected to listen on port 1, so this fetch fails before reaching the server.
        String unreachable = "http://127.0.0.1:1/stream";
        String badPage = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        page = "<html><body>Server is down for maintenance</body></html>";
        // Each round must record its uri in lastBadHtml; the third repeats the bad page, and the
        // single hit counted at the end shows only the second round reached the server.
        for (String uri : new String[]{unreachable, badPage, badPage}) {
            item(STREAM).uri = uri;
            Dialog dialog = openTrackInfo(STREAM);
            assertEquals("Local stream", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(uri, screen.lastBadHtml);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            device.settle();
        }
        assertEquals(1, pageHits.get());
    }

    @Test
    public void unopenableAssetGivesToast() throws Exception {
        // Not a file in the assets, so opening it fails.
        item(ASSET).uri = "missing.ogg";
        screen.onContextItemSelected(menuItem(6, ASSET));
        device.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog does not dismiss.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** Track info from the context menu, then the info dialog. */
    private Dialog openTrackInfo(int position) throws Exception {
        screen.onContextItemSelected(menuItem(6, position));
        // Settles up to 20 times while the screen gathers the info, so a dialog that never appears
        // ends the wait instead of hanging the test.
        for (int i = 0; i < 20 && !screen.showingTrackInfo; i++) {
            device.settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private AudioItem item(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Tests set the uri on the entry returned here before opening the menu.
        return ((PlaylistAdapter) list.getAdapter()).getItemAt(position);
    }

    /**
     * The item id is the playlist position; group 6 is the Track info action used by openTrackInfo
     * and unopenableAssetGivesToast.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(group);
        return menuItem;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
