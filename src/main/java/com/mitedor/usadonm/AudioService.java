/*
 * Keeps one MediaPlayer at a time. prepare creates it for each track, and it is released before
 * the next track or on stop, while currentItem and state record what is loaded. A PLAY for a
 * playlist the service does not hold fires the caller's load PendingIntent. Playback then waits
 * until the static onPlaylistLoaded hands that playlist back, and the saved index plays. Player
 * callbacks drive the rest: onPrepared starts the track, onCompletion advances the playlist, and
 * onError stops with an ERROR broadcast. Each state change is copied into the playlist and
 * broadcast as STATE_CHANGED.
 */
package com.mitedor.usadonm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Activities bind to it to read the playback
 * state and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports changes
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepare until onPrepared; only Playing and Paused count as prepared for
     * position, duration and seeking.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PREFIX = "com.mitedor.usadonm.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mitedor.usadonm.broadcast.";
    private static final String EXTRA_PREFIX = "com.mitedor.usadonm.extra.";

    /**
     * The running service, for the static calls made by the playlist manager's worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds to seek to once the next track is prepared, when resume playback is set.
     */
    public int startPosition;

    /**
     * Main-thread handler; onPlaylistLoaded posts through it, so the playlist and the player
     * change only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null while no track is loaded; a new one is created for each track.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Used only while there is no playlist; getRepeatMode prefers the playlist's own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Cleared in onPrepared, so it covers only the next track to finish preparing.
     */
    private boolean resumePlayback;

    /**
     * Set by a PLAY request that waits for its playlist to be loaded by the playlist manager.
     */
    private volatile String pendingPlaylistId;
    /**
     * Written by onStartCommand and read by the posted runnable, both on the main thread.
     */
    private int pendingIndex;

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
    public String getStopAction() { return ACTION_PREFIX + "STOP"; }
    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }
    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this service reachable from the static callbacks.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only while it still points at this service.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call gets a new binder built around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Track 0 when the request names none.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A load is requested only when both the id and the load intent are present and the
            // held playlist has another id. Otherwise the index is played in the current playlist,
            // which does nothing while there is none.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist comes back through onPlaylistLoaded.
                pendingIndex = index;
                pendingPlaylistId = playlistId;
                try {
                    // The answer comes later through onPlaylistLoaded, not from this call.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait, so this PLAY request is dropped.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless a track is playing, including while it prepares.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            // PREVIOUS and NEXT do nothing without a non-empty playlist.
            if (playlist != null && playlist.size() > 0) {
                if (getPreviousAction().equals(action)) {
                    playlist.moveToPrevious();
                } else {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                }
                if (state == PlaybackState.Stopped) {
                    // Nothing plays: only the cursor moves, and the state is told again so that
                    // the screens redraw the list.
                    setState(state);
                } else {
                    // A paused or preparing track is dropped and the new current item is prepared
                    // from its start, so it then plays.
                    prepare(playlist.getCurrentItem());
                }
            }
        }
        // The system is not asked to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // The id is checked on the calling thread to skip posting for other playlists. It is
        // checked again in run, because a later PLAY may have replaced the awaited id before the
        // runnable executes.
        if (service != null && loaded != null && loaded.id != null
                && loaded.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // play checks the index; one outside the loaded playlist leaves the
                        // service idle.
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        if (service != null && expanded != null && expanded.id != null
                && expanded.id.equals(service.pendingPlaylistId)) {
            // A playlist expanded under the awaited id ends the wait without starting playback.
            service.pendingPlaylistId = null;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isTrackLoaded() {
        // True from prepare until stop or the next prepare releases the player.
        return player != null && currentItem != null;
    }

    public String getNowPlayingText() {
        return isTrackLoaded() && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // -1 while preparing or stopped, since the player has no valid duration yet.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Every type other than ASSET and FILE counts as streaming: URL, LIVE_STREAM and PLAYLIST.
        return currentItem != null && currentItem.type != AudioItem.TrackType.ASSET
                && currentItem.type != AudioItem.TrackType.FILE;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            // Seeks are ignored unless prepared. The broadcast reports the requested position, not
            // one read back from the player.
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            send(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // The mode is stored in both places, so it survives a later playlist change through
            // the field only if the new playlist is given it.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition 30000 with resumePlayback set seeks to 30 s before starting; 0 starts from
        // the beginning.
        if (resumePlayback && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // The start position applies to the requested track only.
        resumePlayback = false;
        mp.start();
        setState(PlaybackState.Playing);
        // Sent after STATE_CHANGED Playing, with an empty text for an untitled track.
        sendNowPlayingText(getNowPlayingText());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When moveToNext returns false, playback stops and the track is cleared.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            prepare(playlist.getCurrentItem());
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

    /**
     * Sets the playlist's current index and plays that track: a paused track resumes, a playing
     * or preparing one goes on, any other is prepared from its start.
     */
    private void play(int index) {
        // Without a playlist or with an invalid index, not even the playlist's cursor moves.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // equals compares every field, so an item with the same uri but another title is prepared
        // again.
        if (isTrackLoaded() && item.equals(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            // A track that is playing or preparing is left as it is.
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // The old player is released first, so a null item leaves no player behind.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED goes out before STATE_CHANGED Preparing.
        send(newBroadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                // the uri as it is.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource has returned.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Completes later through onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    /**
     * Stops after a track the player cannot play. The error follows the state change, so the
     * message stays as the title.
     */
    private void fail() {
        // Read before stop, which clears currentItem.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        send(intent);
    }

    private void stop() {
        releasePlayer();
        // Clearing the item makes isTrackLoaded false and the now-playing text empty.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private boolean isPrepared() {
        // Preparing is excluded because the player has no valid position or duration before
        // onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so later checks see no player and release is not repeated.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copies the state into the playlist, so readers of the playlist see the playback
            // state.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        send(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
