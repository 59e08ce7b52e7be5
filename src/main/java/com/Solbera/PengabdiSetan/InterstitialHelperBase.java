/*
 * Base for interstitial ad helpers. Subclasses supply the state, the loaded check and showAd, and
 * show() runs the caller's callback at the moment that state selects: before the ad, right after
 * it, on close, or on close or failure. The callback is held per instance and cleared once run, so
 * it fires at most once per show() call. The close and failure states depend on subclasses calling
 * onClosed or onFailed. A static receiver shared by all helpers stores the current audio item when
 * a pause broadcast arrives while capturePending is set.
 */
package com.Solbera.PengabdiSetan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean capturePending;
    static boolean isShowing;
    static Context appContext;
    static AudioItem currentItem;
    private static AudioServiceReceiver stateReceiver;
    boolean isEnabled = true;
    private Runnable pendingAction;

    static void registerStateReceiver(Context context) {
        // The null check stops a second call from registering another receiver, and keeping the
        // receiver static lets unregisterStateReceiver find it.
        if (stateReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The field is cleared even if unregistering threw because the receiver was not
            // registered with this context, so a later registerStateReceiver creates and registers
            // a fresh receiver.
            stateReceiver = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    private void runPendingAction() {
        // Clearing the action after running it means a second call does nothing, for example
        // onClosed after show() has already run it.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable onClose) {
        pendingAction = onClose;
        // In this state the pending action runs before the ad is shown.
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdController.finishInterstitial();
        }
        boolean showing = showAd(activity);
        // The pending action runs now if no ad was shown or if it should run right after showing.
        if (!(showing) || (getState() == AdState.AFTER_SHOW)) {
            runPendingAction();
            AdController.finishInterstitial();
        }
        return showing;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean showAd(Activity activity);

    protected final void onClosed() {
        if ((getState() == AdState.ON_CLOSE) || (getState() == AdState.ON_CLOSE_OR_FAILURE)) {
            runPendingAction();
        }
        AdController.finishInterstitial();
    }

    protected void onResume(Activity mainActivity) {
    }

    protected final void onFailed() {
        if (getState() == AdState.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdController.finishInterstitial();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receiver for intents sent by AudioService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String playState = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.STATE");
                // playState must exactly match a PlaybackState constant name, because valueOf
                // throws on any other string; only Paused is acted on.
                switch (AudioService.PlaybackState.valueOf(playState)) {
                    case Paused:
                        if (capturePending) {
                            currentItem = intent.getParcelableExtra("com.Solbera.PengabdiSetan.extra.CURRENT_ITEM");

                            capturePending = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
