/*
 * Builds the rows from the dashboard_titles array and keeps dashboard_classes beside it, so that a
 * row's position picks its entry in both arrays.
 */
package com.Solbera.PengabdiSetan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and its store link, as the dashboard_classes and
 * dashboard_titles arrays name them. A tap opens the screen, or runs the store link.
 */
public class DashboardActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Class names in the same order as the titles in the list; onItemClick looks up a tapped row's
     * entry by its position.
     */
    private String[] entryClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        entryClasses = getResources().getStringArray(R.array.dashboard_classes);
        final ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.dashboard_row, R.id.dashboard_title,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The store entry is matched by its class name and run through runIntent rather than
        // started as an activity.
        if (Market144083.class.getName().equals(entryClasses[position])) {
            new Market144083().runIntent(this);
        } else {
            // Any other name is started as an activity, resolved in this app's own package.
            startActivity(new Intent().setClassName(this, entryClasses[position]));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }
}
