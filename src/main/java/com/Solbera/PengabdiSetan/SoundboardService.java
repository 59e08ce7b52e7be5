/*
 * A started and bound audio service for the soundboard that reuses AudioService playback and maps
 * intent actions to playback calls. onStartCommand sends each known action string to
 * startPlayback, pause, skip, stop, rewind, startUrl, pauseIfPlaying or playIfPaused. A null
 * intent or an unknown action does nothing. startPlayback rewinds a player that is already playing
 * before it hands over to the superclass, so starting a sound again restarts it. onPrepared marks
 * the state as Playing and refreshes the notification text, and the other playback callbacks are
 * left empty.
 */
package com.Solbera.PengabdiSetan;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final void startPlayback(final Intent intent) {

        // Restart from the beginning when already playing
        if (state == AudioService.PlaybackState.Playing && player != null && player.isSupported(PlayerControls.Feature.SEEK_TO)) {
            // The seek only happens when the player reports SEEK_TO support; otherwise
            // super.startPlayback runs without a rewind.
            player.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    final void updateState() {
        
        // requestFocus is only called when the mode is not already ALL_TRACKS, so a repeat call
        // makes no new focus request. If audioFocus is null or the transient, duckable focus
        // request is refused, repeatMode keeps its old value.
        if (repeatMode != Playlist.RepeatMode.ALL_TRACKS && audioFocus != null
                && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        }
	}

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getServiceMode() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(final String source) {
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onProgress(final String source, final long duration) {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    public final String getPlayAction() {
        return "com.Solbera.PengabdiSetan.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.Solbera.PengabdiSetan.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.Solbera.PengabdiSetan.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.Solbera.PengabdiSetan.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.Solbera.PengabdiSetan.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        setState(AudioService.PlaybackState.Playing);
        // The text takes the form "<title> (<playing string>)", and updateNotification then pushes
        // it out after the state has been set to Playing.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The system may pass a null intent, so it is checked before the action is read; in that
        // case nothing is dispatched.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getNextAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getPreviousAction().equals(action)) {
                rewind();
            }
            else if ("com.Solbera.PengabdiSetan.soundboard.action.URL".equals(action)) {
                startUrl(intent);
            }
            else if ("com.Solbera.PengabdiSetan.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.Solbera.PengabdiSetan.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return START_NOT_STICKY;
    }
}
