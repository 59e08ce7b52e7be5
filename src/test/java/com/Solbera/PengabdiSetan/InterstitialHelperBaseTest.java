/*
 * Pins down when InterstitialHelperBase runs the caller's action relative to its ad, for each
 * AdState, and how its static state receiver records a paused item. The test helper can always
 * show and is always loaded, so show() always reaches showAd, which logs "ad" into events. run()
 * adds markers between calls, so the place of "action" in the list shows which call ran it.
 * tearDown resets the static receiver and fields so that tests do not leak state into each other.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * InterstitialHelperBase's rules, through a helper whose ad network only records when its ad shows.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /**
     * Shared by the helper and the action lambdas; run() clears it and returns this same list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Non-static, so showAd can append to the test's events.
     */
    private class Helper extends InterstitialHelperBase {
        final int state;
        final boolean adShown;

        Helper(int state, boolean adShown) {
            this.state = state;
            this.adShown = adShown;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        @Override
        protected boolean showAd(Activity activity) {
            // Returning false acts as if no ad appeared.
            events.add("ad");
            return adShown;
        }
    }

    /** The events of show(), then of onFailed() and two onClosed(). */
    private List<String> run(int state, boolean adShown) {
        events.clear();
        Helper helper = new Helper(state, adShown);
        helper.show(null, () -> events.add("action"));
        events.add("|");
        helper.onFailed();
        events.add("failed");
        helper.onClosed();
        helper.onClosed();
        return events;
    }

    @After
    public void tearDown() {
        // The receiver, capturePending and currentItem are static, so each of them is reset after
        // every test.
        InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.capturePending = false;
        InterstitialHelperBase.currentItem = null;
    }

    @Test
    public void showRunsTheActionOnceWhenTheStateSays() {
        // BEFORE_SHOW runs the action before the ad and AFTER_SHOW right after it, both inside
        // show(); ON_CLOSE waits for the first onClosed and ON_CLOSE_OR_FAILURE takes onFailed,
        // and neither repeats on later closes.
        assertEquals(List.of("action", "ad", "|", "failed"), run(AdState.BEFORE_SHOW, true));
        assertEquals(List.of("ad", "action", "|", "failed"), run(AdState.AFTER_SHOW, true));
        assertEquals(List.of("ad", "|", "failed", "action"), run(AdState.ON_CLOSE, true));
        assertEquals(List.of("ad", "|", "action", "failed"), run(AdState.ON_CLOSE_OR_FAILURE, true));
        // No ad shown: the action runs at once.
        assertEquals(List.of("ad", "action", "|", "failed"), run(AdState.ON_CLOSE, false));

        events.clear();
        // With no failure first, ON_CLOSE_OR_FAILURE runs the action on the close.
        Helper helper = new Helper(AdState.ON_CLOSE_OR_FAILURE, true);
        helper.show(null, () -> events.add("action"));
        helper.onClosed();
        assertEquals(List.of("ad", "action"), events);
    }

    @Test
    public void receiverRecordsThePausedItemOnlyWhileACaptureIsPending() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerStateReceiver(app);
        AudioItem first = new AudioItem("a.wav", "A", "", StreamType.ASSET);
        AudioItem second = new AudioItem("b.wav", "B", "", StreamType.ASSET);

        // No capture is pending, so the paused item is ignored.
        sendState(app, "Paused", first);
        assertNull(InterstitialHelperBase.currentItem);

        InterstitialHelperBase.capturePending = true;
        sendState(app, "Playing", first);
        assertNull(InterstitialHelperBase.currentItem);
        // The first Paused item while a capture is pending is kept and capturePending drops to
        // false, so the later Paused item B does not replace A.
        sendState(app, "Paused", first);
        sendState(app, "Paused", second);
        assertEquals("A", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.capturePending);
    }

    /**
     * Builds a STATE_CHANGED broadcast shaped like the player's, with the default category; idle()
     * delivers it before the caller asserts.
     */
    private static void sendState(Application app, String state, AudioItem item) {
        app.sendBroadcast(new Intent("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.Solbera.PengabdiSetan.extra.STATE", state)
                .putExtra("com.Solbera.PengabdiSetan.extra.CURRENT_ITEM", item));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
