/*
 * Preference fragment whose only override has an empty body.
 */
package com.Solbera.PengabdiSetan;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {
	}
}
