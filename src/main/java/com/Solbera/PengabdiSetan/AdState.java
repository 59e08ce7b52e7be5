package com.Solbera.PengabdiSetan;

/**
 * When an interstitial runs the action it was shown with (InterstitialHelperBase.getState()).
 */
public final class AdState {

    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is closed. */
    public static final int ON_CLOSE = 2;
    /** When the ad is closed or fails. */
    public static final int ON_CLOSE_OR_FAILURE = 3;

    /**
     * Holds constants only, so the private constructor stops anyone creating an instance.
     */
    private AdState() {
    }
}
