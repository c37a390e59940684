package net.callelix.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/*
 * Stand-in for the preference library whose package the app names (not served by any registry):
 * a small replacement that hands on to androidx.preference, with only the members the app calls.
 */
public class SwitchPreference extends androidx.preference.SwitchPreferenceCompat {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
