/*
 * Robolectric tests of the start-up pieces. They check that the running Application is an
 * AndromoApplication exposing its resources, and that Glide decodes as ARGB_8888. They check that
 * AspectRatioImageView sizes itself from its ratio and parent attributes. They also check that
 * Market144083 opens the market link when something resolves it and the web link otherwise. Each
 * test builds its own activity and state, and none depends on another.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The application's start pieces: the Application, Glide's module, a custom view, the store link. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationIsCreatedAndRunsOnCreate() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        // getAppResources must hand out the same Resources object the application holds, since
        // StoreLinkUtils reads store_target through it.
        assertSame(app.getResources(), AndromoApplication.getAppResources());
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private in Glide, so the test reads it by reflection from the instance
        // Glide.get built for the application.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void aspectRatioImageViewFollowsItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attributes are given as strings, as a layout file would give them, so the view's own
        // parsing of adjust, parentView and ratioHorizontal is exercised.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "adjustWidth")
                .addAttribute(R.attr.parentView, "@android:id/text1")
                .addAttribute(R.attr.ratioHorizontal, "0.5")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        // This id must match the parentView attribute so the view can find this layout as the
        // parent that bounds it.
        parent.setId(android.R.id.text1);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.setAdjustViewBounds(false);
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The parent bounds the width to 400 * 0.5 = 200; a 2:1 image then gets 100 of height.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void storeLinkOpensTheMarketOrFallsBackToTheWeb() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing is registered for the market link yet, so it resolves to no activity and the web
        // fallback is started.
        new Market144083().runIntent(activity);
        // getNextStartedActivity removes the intent it returns, so the later check sees only the
        // second run's intent.
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.Solbera.PengabdiSetan"),
                shadowOf(activity).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.Solbera.PengabdiSetan"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Details";
        // Registering a resolver for exactly this market intent makes resolveActivity succeed, so
        // the second run starts the market link instead of the web one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        new Market144083().runIntent(activity);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
