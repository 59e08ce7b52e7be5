package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the support preference library's fragment, which no registry serves: a support
 * Fragment that asks its subclass for its preferences, through a(), when it is created.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This calls only a(). Unlike the library's onCreate, it sets up no preference manager or
        // screen.
        a();
    }

    public abstract void a();
}
