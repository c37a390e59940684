package net.callelix.android.support.preference;

import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;

/*
 * Stand-in for the preference library whose package the app names (not served by any registry):
 * a small replacement that hands on to androidx.preference, with only the members the app calls.
 */
public class XpMultiSelectListPreferenceDialogFragment extends MultiSelectListPreferenceDialogFragmentCompat {

    public MultiSelectListPreference getMultiSelectListPreference() {
        return (MultiSelectListPreference) getPreference();
    }
}
