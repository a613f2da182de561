/*
 * Owns one MediaPlayer for its whole life, created in onCreate and released in onDestroy. Commands
 * arrive as start intents and are resolved against the Playlist that a bound screen set. play()
 * resets the player, broadcasts the new track and prepares asynchronously, then onPrepared starts
 * playback. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts STATE_CHANGED. Completion advances with next(AUTOMATIC), and load failures or player
 * errors end in fail().
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks through a MediaPlayer. Screens bind to it, hand it their playlist, and
 * start it with its play, pause, stop, next and previous actions; it tells them what it does with
 * broadcasts (state, position, now-playing text, track, error).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String P = "net.ixvoro.abuhanzalah.chilat.";
    /**
     * An optional extra of PLAY that names the track to play. Without it, the playlist's current
     * index is used, or 0 when there is no playlist.
     */
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next reset. Position, duration and seeking are guarded
     * by it, because the player cannot answer them before it is prepared.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * PLAY sets this back to true after each use, so a false value from setAutoResume affects only
     * the next PLAY.
     */
    private boolean autoResume = true;
    /**
     * The title of the current track, kept so the ERROR message can name it after the player has
     * been reset.
     */
    private String nowPlayingText = "";

    String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    String getStopAction() {
        return P + "audio.action.STOP";
    }

    String getNextAction() {
        return P + "audio.action.NEXT";
    }

    String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // The stream type is set before any data source is given, and the three listeners route
        // player events back to this service.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // The service resumes only when it is paused, auto-resume is allowed and PLAY names
            // the current track. For example, paused on index 2, PLAY with index 2 calls start(),
            // while PLAY with index 4 loads track 4 from the start.
            if (state == PlaybackState.Paused && autoResume && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                if (playlist != null && !playlist.isValidIndex(index)) {
                    // No track chosen yet: start at the first track of the play order.
                    playlist.setCurrentIndex(-1);
                    // After moving to -1, next(MANUAL) picks the first track. play() checks the
                    // index again and does nothing if it is still invalid.
                    playlist.next(AdvanceMode.MANUAL);
                    index = playlist.getCurrentIndex();
                }
                play(index);
            }
            autoResume = true;
        } else if (getPauseAction().equals(action)) {
            // A pause while Preparing is ignored, so the track still starts once onPrepared fires.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The new current track is played only when next reports a move. Otherwise playback is
            // left untouched.
            if (playlist != null && playlist.next(AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    /** Loads the playlist's track at index and plays it once prepared. */
    private void play(int index) {
        // This guard covers PLAY before any playlist is set and an index out of range.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // reset() returns the player to idle, which setDataSource requires when a source was set
        // before. prepared drops with it.
        player.reset();
        prepared = false;
        streaming = !currentItem.isAsset();
        nowPlayingText = currentItem.getTitle();
        // The state and both broadcasts go out before loading, so screens show the new track even
        // if the load fails right after.
        setState(PlaybackState.Preparing);
        send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        send(new Intent(P + "broadcast.TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.getFolder();
                // For example, folder "a" and uri "b.mp3" open "a/b.mp3", while an empty folder
                // opens "b.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder.length() == 0 ? currentItem.getUri() : folder + "/" + currentItem.getUri());
                // The offset and length confine the player to this asset within the package file.
                // The descriptor can be closed once the source is set.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        } catch (RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
        // Position 0 is broadcast so screens reset their seek bars on every stop, error and end of
        // list.
        send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", 0));
    }

    private void fail() {
        stop();
        // The saved nowPlayingText is used because stop() has already reset the player.
        send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track, goes on by the playlist's play order and repeat mode. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode. When it reports no next track,
        // playback stops.
        if (playlist != null && playlist.next(AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, which refreshPlaylist carries over to
            // a newly set playlist.
            playlist.setPlaybackState(newState);
        }
        send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // CATEGORY_DEFAULT is added so that every broadcast matches only filters that list it.
        sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * This leaves the player and currentItem untouched, so refreshPlaylist should follow to align
     * the new playlist.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Takes the current track and state over to the playlist just set. */
    void refreshPlaylist() {
        if (playlist != null && currentItem != null) {
            // The match is tried first by uri and title, then by uri alone. With no match, the new
            // playlist keeps its current index but still receives the state.
            int index = playlist.indexOf(currentItem);
            if (index == -1) {
                index = playlist.indexOfUri(currentItem.getUri());
            }
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            playlist.setPlaybackState(state);
        }
    }

    /** When false, the next PLAY of the paused track starts it over instead of resuming it. */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlaybackState getState() {
        return state;
    }

    /** A track is loaded and ready: its position and duration are known. */
    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** No track has been loaded yet. */
    boolean isIdle() {
        return currentItem == null;
    }

    /** The current track comes from the network. */
    boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 when unknown. */
    int getCurrentPosition() {
        // Both readings are guarded by prepared, since MediaPlayer cannot report them before it is
        // prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        // A seek before preparation is dropped without a broadcast.
        if (prepared) {
            player.seekTo(ms);
            send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    RepeatMode getRepeatMode() {
        // Without a playlist, the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    PlayOrder getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }
}
