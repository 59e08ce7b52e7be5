/*
 * Abstract activity base that also receives list item clicks.
 */
package com.Solbera.PengabdiSetan;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
