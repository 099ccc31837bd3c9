/*
 * Drives the Audio241887 screen through a Device helper: launch opens activities, settle runs
 * pending work, and audioService exposes the playing service. ShadowMediaPlayer reports every
 * source as 90 seconds long. Each user action goes through a small helper (click, tapRow, pick)
 * that ends by settling, so the assertions that follow see the views and the service after
 * callbacks have run. The checks look at service state, on-screen text, toasts, started intents
 * and the preferences the play modes are kept in.
 */
package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The Audio241887 screen's jobs, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio241887Test {
    private Device device;
    private ActivityController<Audio241887> controller;
    private Audio241887 screen;

    @Before
    public void open() {
        // MediaInfo takes a duration of 90000 ms and a preparation delay of 0, so every track
        // reports 1:30 at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        device = new Device(RuntimeEnvironment.getApplication());
        controller = device.launch(Audio241887.class);
        // Relaunching makes a new activity, so tests that relaunch reassign screen.
        screen = controller.get();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        device.settle();
    }

    private void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        device.settle();
    }

    private Menu menu() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The shadow hands back the menu already created; onPrepareOptionsMenu runs again so the
        // check marks match the current modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pick(int id) {
        shadowOf(screen).clickMenuItem(id);
        device.settle();
    }

    private String pickContext(int group, int position) {
        // No context menu is opened. The item is built by hand: its id carries the row position
        // and its group id picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // The share goes out as a started activity, so its text is read from the shadow's queue of
        // started intents.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithToolbarRowsAndControls() {
        assertEquals("Kacapi Suling", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertNotNull(screen.findViewById(R.id.play));
        // A fresh start plays the first track once the playlist is in.
        assertEquals(AudioService.PlayerState.Playing, device.audioService.getState());
        assertEquals("Tone A", text(R.id.track_title));
        // The controls take the toolbar theme's colour.
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        // The expanded playlist was saved by the manager, so the next start loads it.
        assertTrue(screen.getFileStreamPath("Audio241887_playlist.json").exists());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveTheService() {
        tapRow(1);
        AudioService service = device.audioService;
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone B", text(R.id.track_title));
        // 90000 ms from the media info formats as 1:30.
        assertEquals("1:30", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        // A paused track blinks its time.
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Runs the main looper's delayed tasks for 600 ms so the blink timer fires. The visibility
        // is only compared with what it was before, not with a fixed value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shown != time.getVisibility());
        // The notification leads back to the screen without restarting playback.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(Audio241887.class, open).setup();
        device.settle();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Opening the screen again leaves the playing track alone.
        device.launch(Audio241887.class);
        assertEquals("Tone B", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Local stream", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone B", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 61000 ms shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        device.settle();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(R.id.time_current));

        pick(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Repeat cycles on each click: the first click repeats the current song and the second
        // repeats all songs.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The modes are kept in a preferences file named for AudioActivity, not for this screen.
        SharedPreferences prefs = screen.getSharedPreferences(
                "id.norlavan.kacapisuling.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // A restarted screen shows the kept modes in its menu, and the menu sets them.
        controller.pause().stop().destroy();
        controller = device.launch(Audio241887.class);
        screen = controller.get();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        pick(R.id.repeat_mode_single);
        pick(R.id.shuffle_mode_off);
        // prefs came from the destroyed screen but names the same file, so it sees the new
        // screen's write.
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // Turning shuffle off shows up as SEQUENTIAL order on the service's playlist.
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, device.audioService.getPlaylist().order);
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void menuAndContextMenuShareTheTrack() {
        pick(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapRow(0);
        pick(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone A"),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 at position 2 is the local stream row, whose shared text ends with the stream's
        // URL.
        String streamText = pickContext(4, 2);
        assertTrue(streamText, streamText.startsWith(screen.getString(R.string.listening_to, "Local stream")));
        assertTrue(streamText, streamText.endsWith("http://127.0.0.1:8000/stream"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerTurning() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        screen.onOptionsItemSelected(refresh);
        // The expanded action view stands for the turning spinner while the playlist is expanded
        // again; settle lets that finish, and the view then collapses.
        assertTrue(refresh.isActionViewExpanded());
        device.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Reads back the manager's saved status through the screen's context.
        assertEquals(PlaylistManagerStatus.SAVED, Audio241887_PlaylistManager.readStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
    }
}
