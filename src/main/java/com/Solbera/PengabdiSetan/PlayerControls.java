package com.Solbera.PengabdiSetan;

/**
 * What a service's player can do besides play and pause.
 */
interface PlayerControls {

    /**
     * Each feature guards a method here: check isSupported(SEEK_TO) before calling seekTo.
     */
    enum Feature { SEEK_TO }

    /** True when the player can do feature now. */
    boolean isSupported(Feature feature);

    /** Moves to position (ms) of the current track. */
    void seekTo(int position);
}
