package net.callelix.android.support.preference;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

/*
 * Stand-in for the preference library whose package the app names (not served by any registry):
 * a small replacement that hands on to androidx.preference, with only the members the app calls.
 */
public abstract class XpPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Where the subclass adds its preferences.
     */
    public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences2(savedInstanceState, rootKey);
    }

    /**
     * The fragment itself gets the first say on preference dialogs (OnPreferenceDisplayDialogCallback).
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }
}
