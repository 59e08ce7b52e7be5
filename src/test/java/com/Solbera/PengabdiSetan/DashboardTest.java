/*
 * Checks the launcher screen: that the manifest's launcher activity is DashboardActivity, what its
 * list shows, which screen or store link a tap starts, and that Up from a tone screen goes back to
 * it. launch() resolves the launcher intent within this package before building the activity, so
 * every test also checks the manifest entry.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher: what the manifest starts, what it lists and where a tap leads. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private DashboardActivity launch() {
        final Application app = RuntimeEnvironment.getApplication();
        // Restricting the intent to this package keeps launcher entries of other packages out of
        // the match.
        final ResolveInfo launcher = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(app.getPackageName()), 0);
        assertEquals(DashboardActivity.class.getName(), launcher.activityInfo.name);
        // setup() takes the activity through create, start and resume, so its list is filled
        // before the test reads it.
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        final DashboardActivity dashboard = launch();
        final ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Tones I", list.getAdapter().getItem(0));
        assertEquals("Rate this app", list.getAdapter().getItem(4));

        // Position 1 must open the Audio210095 screen; the started intent is read from the shadow
        // and is not launched.
        shadowOf(list).performItemClick(1);
        assertEquals(Audio210095.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeEntryStartsTheMarketLink() {
        final DashboardActivity dashboard = launch();
        final Intent market = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.Solbera.PengabdiSetan"));
        // Gives the market intent a resolvable store activity in the shadow package manager, which
        // otherwise knows of none.
        final ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Details";
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(market, store);

        shadowOf((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(4);
        // Only the data URI is compared, so the check holds whatever flags or component the
        // started intent carries.
        assertEquals(market.getData(), shadowOf(dashboard).getNextStartedActivity().getData());
    }

    @Test
    public void upFromAScreenReturnsToTheDashboard() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        // Up is shown only when the DISPLAY_HOME_AS_UP bit is set in the action bar's display
        // options.
        assertTrue((runner.screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting android.R.id.home must start the dashboard and also finish the screen.
        shadowOf(runner.screen).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(runner.screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(runner.screen.isFinishing());
    }
}
