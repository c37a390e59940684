/*
 * Adds a neutral button to the multi-select preference dialog that toggles every entry at once. If
 * any entry value is missing from the current selection, all values are selected; otherwise the
 * selection is cleared.
 */
package at.rala.untisalarm.fragment;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import at.rala.untisalarm.R;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.TreeSet;

import net.callelix.android.support.preference.MultiSelectListPreference;
import net.callelix.android.support.preference.XpMultiSelectListPreferenceDialogFragment;

public class MyXpMultiSelectListPreferenceDialogFragment extends XpMultiSelectListPreferenceDialogFragment implements
        DialogInterface.OnClickListener {

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setNeutralButton(
                R.string.pref_ignoredSubjects_toggleAll,
                (dialog, which) -> {
                    MultiSelectListPreference preference = getMultiSelectListPreference();
                    // Nothing happens when the preference or its entry values are missing.
                    if (preference == null || preference.getEntryValues() == null) return;

                    boolean allChecked = true;

                    // Stops at the first entry that is not selected; values are compared as
                    // strings.
                    for (CharSequence subject : preference.getEntryValues()) {
                        if (!preference.getValues().contains(String.valueOf(subject))) {
                            allChecked = false;
                            break;
                        }
                    }

                    // For example, entries {A, B, C} with {A} selected become {A, B, C}, and with
                    // all three selected the set becomes empty.
                    if (!allChecked) {
                        preference.setValues(
                                Stream.of(preference.getEntryValues())
                                      .map(String::valueOf)
                                      .collect(Collectors.toSet())
                        );
                    } else {
                        preference.setValues(new TreeSet<>());
                    }
                }
        );
    }
}
