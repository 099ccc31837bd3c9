/*
 * Opens the Audio293480 screen, plays a tapped row, and opens the Track info dialog twice: once
 * for a local track and once for the stream row. For the stream, a local HTTP server answers the
 * 7.html status page. Track info is reached through a hand-built context item in group 6, and the
 * dialog that is checked is the latest one Robolectric has shown.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The second screen: its expanded rows, a tapped track playing, and Track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio293480Test {
    @Test
    public void opensPlaysAndShowsTrackInfo() throws Exception {
        // Every source reports 5000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Device device = new Device(RuntimeEnvironment.getApplication());
        Audio293480 screen = device.launch(Audio293480.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The m3u entry was expanded into the tracks it lists.
        assertEquals(5, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        device.settle();
        assertEquals(AudioService.PlayerState.Playing, device.audioService.getState());
        assertEquals("Tone C", device.audioService.getTrackTitle());

        View info = trackInfo(screen, device, 1);
        assertEquals("Tone D", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Port 0 lets the system choose a free port; the stream URI is built from the port the
        // server gets.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body has the layout ShoutcastMetadataTask.parse splits: 3 current listeners,
            // status 1, peak 9, max 50, 2 unique, bitrate 128, then the title.
            byte[] page = "<html><body>3,1,9,50,2,128,Evening Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        try {
            AudioItem stream = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItemAt(2);
            // ShoutcastMetadataTask keeps only the scheme, host and port of this URI and asks for
            // /7.html there, so the /stream path is never served.
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            info = trackInfo(screen, device, 2);
        } finally {
            // The finally stops the server at once even when opening the dialog fails.
            server.stop(0);
        }
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The 128 from the page's sixth field has to appear in the status text, formatted by
        // metadata_bitrate.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Evening Song"));
    }

    private View trackInfo(Audio293480 screen, Device device, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 selects Track info, and the item id carries the row position.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The caller reads the info views from inside the dialog's scroll view.
        return dialog.findViewById(R.id.scrollview);
    }
}
