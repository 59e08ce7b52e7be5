package com.Solbera.PengabdiSetan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through {@link #setContentView()}, shows the
 * action bar with the screen's title, hands the bar's colours to {@link #onToolbarSwatchReady} and
 * takes Up back to the parent screen named in {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, as named in the app's resources, can be reached. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * @param context the screen asking
         * @param style the navigation style of the screen
         * @return true when the first parent class named in activity_000_classes is an activity
         * of this app
         */
        public boolean isAllowed(Context context, String style) {
            final String[] parents = context.getResources().getStringArray(R.array.activity_000_classes);
            // An empty array means there is no parent, so Up is not offered.
            if (parents.length == 0) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException when the class is not an activity
                // declared by this app, so a name that cannot be resolved counts as not allowed.
                context.getPackageManager().getActivityInfo(
                        new ComponentName(context, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass lays out its screen before the action bar is read. If that layout installs
        // its own bar, the code below configures that bar.
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown for detail screens, which Up just closes, or when the parent screen
                // can be reached.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar keeps the theme's colours: its background is the primary colour, and -1 asks
        // the screen to take its text colours from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Called by the screens' own onCreateOptionsMenu once their items are in the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up button.
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                final String[] parents = getParentClassNamesArray();
                final Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance in the task
                // forward, closes the screens above it and hands it the intent, instead of
                // stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Up always closes this screen. For other screens, the parent has already been started
            // or brought forward above.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** @return true when the screen colours its window itself */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** @return the class names of the screens Up leads to, the first one first */
    protected String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** @return true for a screen that Up simply closes */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Lays out the screen; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Hands the screen the action bar's colours.
     * @param swatchColor the bar's background colour, or -1 for none
     * @param textColor the bar's text colour, or -1 to take it from the toolbar theme
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }
}
