/*
 * Abstract dashboard activity base that also receives list item clicks.
 */
package com.Solbera.PengabdiSetan;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
