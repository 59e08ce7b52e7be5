package com.Solbera.PengabdiSetan;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist's tracks (assets, files, URLs, live streams) with a MediaPlayer. The screens
 * bind to it, hand it their playlist and start it with its play, pause, stop, previous and next
 * actions. Every change is broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, ERROR), and while a track is loaded a foreground notification shows its title.
 * Subclasses change the action names and are told of each step through the package-private hooks.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Playing, Preparing, Paused, Stopped
    }

    /**
     * Broadcast, extra and action names are one of these prefixes plus a suffix, e.g. BROADCAST +
     * "STATE_CHANGED". Receivers must use the same full strings.
     */
    private static final String BROADCAST = "com.Solbera.PengabdiSetan.broadcast.";
    private static final String EXTRA = "com.Solbera.PengabdiSetan.extra.";
    private static final String ACTION = "com.Solbera.PengabdiSetan.audio.action.";
    /**
     * One id, so each updateNotification replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The track a play action starts when its TRACK_INDEX names none. */
    public int startIndex;
    PlaybackState state = PlaybackState.Stopped;
    PlayerControls player;
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    AudioFocusHelper audioFocus;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    /** The track in the player; kept after it stops. */
    private AudioItem currentItem;
    /**
     * False from each reset until Controls.onPrepared. While it is false, position, duration,
     * pause and seeking leave the MediaPlayer alone.
     */
    private boolean prepared;
    private boolean autoPlay;
    private String nowPlayingText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Controls controls = new Controls();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(controls);
        mediaPlayer.setOnCompletionListener(controls);
        mediaPlayer.setOnErrorListener(controls);
        player = controls;
        audioFocus = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        // stop() resets the player and drops the foreground first; a released MediaPlayer cannot
        // be used again.
        stop();
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing; only the mode is returned.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if (getNextAction().equals(action)) {
                skip();
            }
        }
        // 0 here is Service.START_STICKY_COMPATIBILITY unless a subclass overrides getServiceMode.
        return getServiceMode();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "REWIND";
    }

    public String getNextAction() {
        return ACTION + "SKIP";
    }

    /** The PLAYER_TYPE of the STATE_CHANGED broadcasts. */
    int getServiceType() {
        return 0;
    }

    /** What onStartCommand returns (a Service.START_* value). */
    int getServiceMode() {
        return 0;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /** Takes the list and its repeat mode; with autoplay on, plays its track at startIndex. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            // An invalid startIndex, e.g. -1 or past the end, only stores the list; nothing plays.
            if (autoPlay && playlist.isValidIndex(startIndex)) {
                play(startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Position (ms) in the current track, -1 until it is prepared. */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Length (ms) of the current track, -1 until it is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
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

    /** True while a track is loaded (preparing, playing or paused). */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /** True while the loaded track comes over the network. */
    public boolean isStreaming() {
        // currentItem is set before the state first leaves Stopped, so it is not null here.
        return isActive() && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        // The stored text is kept after a stop, but the no_track string is shown.
        return isActive() ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // A seek before the track is prepared, or on a live stream, is dropped with no broadcast.
        if (player.isSupported(PlayerControls.Feature.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    /** Used for the next completed track, and kept in the playlist. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Also stored in the playlist, so a later setPlaylist with the same list keeps the
            // mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track TRACK_INDEX names, or the one at startIndex when it names none. The track
     * already loaded goes on (resumed when paused).
     */
    void startPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        // -1 when the extra is absent. It then falls back to startIndex, and nothing happens if
        // that is invalid too.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // The same track is already loaded, so it is resumed rather than reopened. A playing or
        // preparing track goes on untouched.
        if (isActive() && playlist.getItem(index).isSameItem(currentItem)) {
            playIfPaused(intent);
        } else {
            play(index);
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void startUrl(Intent intent) {
        // The title and description are null. Unless the playlist's current item matches that,
        // onCompletion stops after this track instead of advancing.
        open(new AudioItem(intent.getDataString(), null, null, StreamType.URL));
    }

    /**
     * Pauses a playing or preparing track (a prepared one then stays paused).
     * @param abandonFocus true when the user paused, so the audio focus is given back
     */
    void pause(boolean abandonFocus) {
        // A stopped or already paused track is left as it is.
        if (state != PlaybackState.Playing && state != PlaybackState.Preparing) {
            return;
        }
        // A track still preparing is not paused in the MediaPlayer. Controls.onPrepared then sees
        // Paused and does not start it.
        if (prepared) {
            mediaPlayer.pause();
        }
        // pauseIfPlaying passes false on a focus loss, so the focus is kept.
        if (abandonFocus) {
            audioFocus.abandonFocus();
        }
        setState(PlaybackState.Paused);
        onPlaybackPause();
        updateNotification();
    }

    /** Pauses only a playing track (the audio focus is kept). */
    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    /** Resumes only a paused track. */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            if (prepared) {
                start();
                setState(PlaybackState.Playing);
            } else {
                // The track was paused while preparing, so it goes back to Preparing and
                // Controls.onPrepared starts it.
                setState(PlaybackState.Preparing);
            }
            updateNotification();
        }
    }

    void stop() {
        mediaPlayer.reset();
        // reset() returns the MediaPlayer to idle, so prepared must fall with it.
        prepared = false;
        audioFocus.abandonFocus();
        setState(PlaybackState.Stopped);
        onPlaybackStop();
        updateNotification();
    }

    /** Plays the next track in play order, if there is another. */
    void skip() {
        if (playlist != null) {
            int index = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // An unchanged index means there is no other track, and nothing is reopened.
            if (playlist.getCurrentIndex() != index) {
                open(playlist.getCurrentItem());
            }
        }
    }

    /** Plays the previous track in play order, if there is another. */
    void rewind() {
        if (playlist != null) {
            int index = playlist.getCurrentIndex();
            playlist.previous();
            if (playlist.getCurrentIndex() != index) {
                open(playlist.getCurrentItem());
            }
        }
    }

    /** Sets the state, also in the playlist for its rows, and broadcasts it. */
    void setState(PlaybackState newState) {
        // The field and playlist are set before broadcasting, so a receiver that asks the service
        // sees the new state.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // CURRENT_ITEM is null when the service stops before any track was opened.
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getServiceType())
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
        updateState();
    }

    /** Sets and broadcasts the now-playing text; updateNotification shows it. */
    void setNotificationText(String text) {
        nowPlayingText = text;
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    /** Shows the now-playing notification in the foreground while a track is loaded. */
    void updateNotification() {
        if (isStopped()) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(nowPlayingText)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** The current track's title, its URL when it has none. */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    /** Called once the prepared track has started: it is now playing. */
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        updateNotification();
    }

    /** Called after each state change. */
    void updateState() {
    }

    /** Called when the player is given a new source. */
    void onSourceChanged(String source) {
    }

    /** Called when the player starts or resumes. */
    void onPlaybackStart() {
    }

    /** Called when a source is prepared, with its duration (ms). */
    void onProgress(String source, long duration) {
    }

    void onPlaybackPause() {
    }

    void onPlaybackStop() {
    }

    /** Called when a track has played to its end, before the next one is chosen. */
    void onPlaybackComplete() {
    }

    private void play(int index) {
        playlist.setCurrentIndex(index);
        open(playlist.getItem(index));
    }

    /** Loads item (an asset from the playlist's folder, else a path or URL) and prepares it. */
    private void open(AudioItem item) {
        // Set before the reset and broadcasts, so getTitle and receivers of TRACK_CHANGED see the
        // new track.
        currentItem = item;
        prepared = false;
        // reset() allows a new data source whatever state the player was in.
        mediaPlayer.reset();
        setNotificationText(getTitle());
        sendBroadcast(broadcast("TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                // E.g. folder "music" and url "a.mp3" open the asset "music/a.mp3".
                String path = playlist.folder == null ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The MediaPlayer needs the descriptor only while setDataSource runs, so it
                    // can be closed afterwards.
                    afd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.url);
            }
        } catch (IOException e) {
            // A missing asset or an unreadable path or URL stops the player and broadcasts ERROR
            // before any focus request.
            fail();
            return;
        }
        onSourceChanged(item.url);
        audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        setState(PlaybackState.Preparing);
        updateNotification();
        // Returns at once. Controls.onPrepared starts the track, or onError fails it.
        mediaPlayer.prepareAsync();
    }

    private void start() {
        mediaPlayer.start();
        onPlaybackStart();
    }

    /** Stops and broadcasts ERROR for the current track. */
    private void fail() {
        String message = getString(R.string.unable_to_play, getTitle());
        stop();
        // ERROR follows the STATE_CHANGED Stopped broadcast sent by stop().
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** The MediaPlayer's controls and listeners. */
    private class Controls implements PlayerControls, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        /** Seeking needs a prepared track that is not a live stream. */
        @Override
        public boolean isSupported(Feature feature) {
            // SEEK_TO is the only feature ever supported.
            return feature == Feature.SEEK_TO && prepared && !currentItem.streamType.isLive();
        }

        @Override
        public void seekTo(int position) {
            mediaPlayer.seekTo(position);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }

        /** Starts the prepared track unless it was paused while preparing. */
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set first, so position and duration are readable from here on, even if the track
            // stays paused.
            prepared = true;
            onProgress(currentItem.url, mp.getDuration());
            // A pause during preparation left the state Paused, and the track waits for
            // playIfPaused.
            if (state == PlaybackState.Preparing) {
                start();
                AudioService.this.onPrepared(mp);
            }
        }

        /**
         * A playlist track moves on as the repeat and shuffle modes say, or stops at the end of
         * the list; a track played by URL stops.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            onPlaybackComplete();
            // Only the playlist's current item advances the list. A track started by startUrl, or
            // replaced in the list, stops here.
            if (playlist != null && currentItem.isSameItem(playlist.getCurrentItem())) {
                // The playlist is given the service's repeat mode before it advances.
                playlist.repeatMode = repeatMode;
                playlist.advance(Playlist.AdvanceReason.COMPLETED);
                // -1 means the list has ended, so this falls through to stop().
                if (playlist.getCurrentIndex() != -1) {
                    open(playlist.getCurrentItem());
                    return;
                }
            }
            stop();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so the MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }
}
