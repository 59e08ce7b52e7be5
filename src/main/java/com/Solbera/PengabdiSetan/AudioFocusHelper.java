package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for and gives back the audio focus for an AudioService, which pauses when it loses it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True when the focus is granted.
     * @param durationHint an AudioManager.AUDIOFOCUS_GAIN* value
     */
    boolean requestFocus(int durationHint) {
        // Any answer but GRANTED, including a refusal, returns false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient can-duck loss is ignored, so playback goes on. A focus gain resumes nothing;
        // the user must play again.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            service.pauseIfPlaying();
        }
    }
}
