package id.norlavan.kacapisuling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer. Screens bind it for its state and send
 * it intents for the actions; it tells them what happens through local broadcasts, and keeps a
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "id.norlavan.kacapisuling.audio.action.";
    private static final String BROADCAST_PREFIX = "id.norlavan.kacapisuling.broadcast.";
    private static final String EXTRA_PREFIX = "id.norlavan.kacapisuling.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static notices. */
    private static AudioService instance;

    /** The track played when a playlist is set while autoStart is on. */
    public int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    /** The track loaded in the player; null when none. */
    private AudioItem item;
    MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** A PLAY for a playlist not held yet waits here until its manager has loaded it. */
    private String waitingPlaylistId;
    private int waitingIndex = -1;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.playlistId))) {
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.currentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.currentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist. A PLAY that
     * waits for this playlist plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.waitingPlaylistId != null
                        && service.waitingPlaylistId.equals(loaded.playlistId)) {
                    int index = service.waitingIndex;
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread after an expansion, with the expanded
     * playlist. A PLAY that waits for this playlist plays from it, as from a loaded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            playTrack(startIndex);
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    Playlist.PlayOrder getShuffleMode() {
        return (playlist != null) ? playlist.order : Playlist.PlayOrder.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeat : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeat = repeatMode;
        }
    }

    AudioItem getCurrentItem() {
        return item;
    }

    boolean hasTrack() {
        return item != null;
    }

    String getTrackTitle() {
        return (item != null) ? item.title : getString(R.string.no_track);
    }

    boolean isStreaming() {
        return item != null && item.source.isStream() && state == PlayerState.Playing;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isActive() {
        return state == PlayerState.Preparing || state == PlayerState.Playing;
    }

    /** The position in the track in ms, -1 while none is known. */
    int getPosition() {
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, -1 while none is known. */
    int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            send(intent);
        }
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Plays the track at index, or with -1 the current one. A paused player resumes when asked for
     * the track it holds.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.currentIndex(), 0);
        }
        if (state == PlayerState.Paused && AudioItem.areSame(item, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            playTrack(index);
        }
    }

    /** Loads the track at index into a new player; onPrepared starts it. */
    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        item = playlist.getCurrent();
        if (item == null) {
            stop();
            return;
        }
        send(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title);
        send(text);
        setState(PlayerState.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification());
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        item = null;
        setState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** Drops the player after an error and tells the screens why. */
    private void fail() {
        String title = (item != null) ? item.title : "";
        releasePlayer();
        item = null;
        setState(PlayerState.Stopped);
        stopForeground(true);
        // Sent after the Stopped state, which blanks the screen's title, so the message stays.
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        send(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end the playlist moves on as its repeat mode and order say. */
    @Override public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        send(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The track's title; a tap opens the playlist's screen again without restarting playback. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(item.title)
                .setOngoing(true);
        if (playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
