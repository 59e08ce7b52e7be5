package com.Solbera.PengabdiSetan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs an audio screen as the system would: binds it to a real AudioService, and delivers each
 * service intent it starts (AudioService actions, its playlist manager, SetRingtoneService) to a
 * real instance of that service. Robolectric's MediaPlayer takes every track as a 60 s one.
 */
final class ScreenRunner<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final ActivityController<A> controller;
    final A screen;

    ScreenRunner(Class<A> screenClass) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        run();
    }

    /** Delivers the started service intents, and what they lead to, until none is left. */
    void run() {
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            try {
                final Class<?> target = Class.forName(intent.getComponent().getClassName());
                if (target == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                } else {
                    final Method handle = target.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(target.asSubclass(android.app.Service.class), intent)
                            .create().get(), intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets millis of play time pass on the main looper. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the background work has led to condition (at most 5 s). */
    void await(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
    }

    /** The text of a view of the dialog on show. */
    static String dialogText(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    RecyclerView list() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        run();
    }

    void menu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    void longPress(int position, int titleRes) {
        row(position).performLongClick();
        idle(0);
        pick(titleRes);
    }

    /** Picks the entry with the given title from the context menu on show. */
    void pick(int titleRes) {
        final ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final String title = screen.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }
}
