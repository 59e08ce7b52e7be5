package com.Solbera.PengabdiSetan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network. No ads are loaded or shown: a banner area it is handed stays
 * empty and interstitials finish at once.
 */
public final class AdController {

    private AdController() {
    }

    public static void initialize() {
    }

    public static void showAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }

    public static void finishInterstitial() {
    }
}
