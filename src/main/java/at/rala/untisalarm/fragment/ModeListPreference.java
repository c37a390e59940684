/*
 * A list preference whose labels come from the pref_modes array and whose stored values are the
 * string forms of UntisAlarmApp.MODES.CLASS and TEACHER. Labels and values are matched by
 * position, so that array must list its two labels in the same order.
 */
package at.rala.untisalarm.fragment;

import android.content.Context;
import android.util.AttributeSet;

import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;

import net.callelix.android.support.preference.ListPreference;

public class ModeListPreference extends ListPreference {

    public ModeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEntries(R.array.pref_modes);
        setEntryValues(new CharSequence[]{UntisAlarmApp.MODES.CLASS.toString(),
                                          UntisAlarmApp.MODES.TEACHER.toString(),});
    }

    public ModeListPreference(Context context) {
        this(context, null);
    }
}
