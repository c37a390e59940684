/*
 * Settings screen for an alarm whose source is a class or a teacher. It edits stored preferences,
 * fills its list choices with classes, teachers and subjects fetched from the server, and
 * schedules or cancels the alarm through RepeatManager. onCreate reads the cached times and looks
 * up the preferences, and onStart starts the network loads. Their callbacks fill the lists through
 * setListPreferenceData and setMultiListPreferenceData, which both end in updateSummaries. While
 * resumed, the fragment hears every shared-preference change, reacts to the enabled switch and the
 * mode, and refreshes all summaries. On an authentication error each load logs in again and
 * repeats itself; a failed login clears all settings and shows the login screen.
 */
package at.rala.untisalarm.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import at.rala.untis.model.Authentication;
import at.rala.untis.model.gui.GuiElement;
import at.rala.untis.model.gui.Subject;
import at.rala.untis.model.gui.Teacher;
import at.rala.untis.service.ListResponse;
import at.rala.untis.service.LogResponseCallback;
import at.rala.untis.service.SingleResponse;
import at.rala.untisalarm.MainActivity;
import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;
import at.rala.untisalarm.UntisAlarmApp.FORMAT;
import at.rala.untisalarm.UntisAlarmApp.MODES;
import at.rala.untisalarm.UntisAlarmApp.PREFS;
import at.rala.untisalarm.repeatRinger.RepeatManager;
import at.rala.untisalarm.repeatRinger.RingerManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.material.snackbar.Snackbar;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.callelix.android.support.preference.ListPreference;
import net.callelix.android.support.preference.MultiSelectListPreference;
import net.callelix.android.support.preference.Preference;
import net.callelix.android.support.preference.PreferenceCategory;
import net.callelix.android.support.preference.PreferenceDividerDecoration;
import net.callelix.android.support.preference.RingtoneManagerCompat;
import net.callelix.android.support.preference.SwitchPreference;
import net.callelix.android.support.preference.XpPreferenceFragment;

import org.joda.time.LocalTime;

import retrofit2.Call;
import retrofit2.Response;

import static at.rala.untisalarm.UntisAlarmApp.checkConnection;
import static at.rala.untisalarm.UntisAlarmApp.sharedPreferences;

/**
 * Acts as its own preference-change listener, which is registered only between onResume and
 * onPause. It also decides how preference dialogs are opened, so multi-select lists get a custom
 * dialog fragment.
 */
@SuppressWarnings({"unused", "Convert2Lambda"})
public class PreferenceFragment extends XpPreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    private static final String TAG = PreferenceFragment.class.getSimpleName();

    //<editor-fold desc="Variables">
    private SwitchPreference pref_enabled;
    // Mode switch between class and teacher. Changing it clears the source and reloads the source
    // list.
    private ModeListPreference pref_mode;
    // Holds the id of the selected class or teacher. Its entries are replaced each time a source
    // list arrives.
    private ListPreference pref_mode_source;
    // Values are subject ids as strings. The summary maps them back to names using subjects.
    private MultiSelectListPreference pref_ignored_subjects;
    private Preference pref_time_difference;
    private Preference pref_time_repeat;
    private Preference pref_about_version;

    // Cached copy of the stored difference hour and minute. It gives the picker its initial value
    // and the summary its text, and the picker callback keeps it in step with the preferences.
    private int dif_h;
    private int dif_m;
    // Cached repeat hour and minute, kept the same way as the difference fields.
    private int repeat_h;
    private int repeat_m;

    // Null until the first successful subject load. Until then updateSummaries leaves the
    // ignored-subjects summary untouched.
    private List<Subject> subjects;
    // Set by the snackbar's undo action and cleared by the next setAlarmEnabled. This stops the
    // undo-triggered change from showing a second snackbar.
    private boolean reverse = false;
    //</editor-fold>

    //<editor-fold desc="Default methods">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preference tree is inflated from XML inside super.onCreate, through
        // onCreatePreferences2. Every findPreference lookup below depends on that having run
        // first.
        super.onCreate(savedInstanceState);

        //toolbar
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.pref_title));
        // Needed so onCreateOptionsMenu is called and the logout item appears.
        setHasOptionsMenu(true);

        //initialize variables
        dif_h = sharedPreferences.getInt(PREFS.HOUR.toString(), UntisAlarmApp.DIF_H);
        dif_m = sharedPreferences.getInt(PREFS.MINUTE.toString(), UntisAlarmApp.DIF_M);
        repeat_h = sharedPreferences.getInt(PREFS.REPEAT_HOUR.toString(), UntisAlarmApp.REPEAT_H);
        repeat_m = sharedPreferences.getInt(PREFS.REPEAT_MINUTE.toString(), UntisAlarmApp.REPEAT_M);

        pref_enabled = findPreference(PREFS.ENABLED.toString());
        pref_mode = findPreference(PREFS.MODE.toString());
        pref_mode_source = findPreference(PREFS.MODE_SOURCE.toString());
        pref_ignored_subjects = findPreference(PREFS.IGNORED_SUBJECTS.toString());
        pref_time_difference = findPreference(PREFS.TIME_DIFFERENCE.toString());
        pref_time_repeat = findPreference(PREFS.TIME_REPEAT.toString());
        PreferenceCategory pref_cat_notify = findPreference(PREFS.NOTIFY_CATEGORY.toString());
        // The notification category is hidden on API level 25 and below.
        if (Build.VERSION.SDK_INT <= 25) {
            pref_cat_notify.setVisible(false);
        }
        pref_about_version = findPreference(PREFS.ABOUT_VERSION.toString());
        // The version name is formatted into the about entry's title string.
        pref_about_version.setTitle(getString(R.string.pref_about_version, UntisAlarmApp.getVersion(requireContext())));

        // Starts both lists with empty entry arrays. They then have entries before any network
        // data arrives, and the source summary shows the not-found text until a list loads.
        setListPreferenceData(pref_mode_source, new String[]{}, new String[]{});
        setMultiListPreferenceData(pref_ignored_subjects, new String[]{}, new String[]{});
        initListener();
        updateSummaries();
    }

    @Override
    public void onCreatePreferences2(Bundle savedInstanceState, String rootKey) {
        // Called from super.onCreate. This is what makes the lookups in onCreate find their
        // preferences.
        addPreferencesFromResource(R.xml.preferences);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the list itself from taking focus, so focus goes to the rows instead.
        getListView().setFocusable(false);

        // Replaces the built-in divider with a decoration that does not draw between items.
        setDivider(null);
        getListView().addItemDecoration(new PreferenceDividerDecoration(requireContext()).drawBetweenItems(false));
    }

    private void initListener() {
        // The picker result is only stored here. The new summary comes from
        // onSharedPreferenceChanged, which refreshes on every key.
        pref_time_difference.setOnPreferenceClickListener(preference -> {
            TimePickerDialog timePicker = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
                dif_h = hourOfDay;
                dif_m = minute;

                LocalTime currTime = new LocalTime(dif_h, dif_m);
                // Logs the choice as hours without padding and two-digit minutes, for example
                // 1:05.
                Log.d(TAG, currTime.toString("H:mm"));

                // apply() updates the in-memory preferences at once. Readers that run right after
                // this callback already see the new hour and minute.
                sharedPreferences.edit()
                        .putInt(PREFS.HOUR.toString(), dif_h)
                        .putInt(PREFS.MINUTE.toString(), dif_m)
                        .apply();

            }, dif_h, dif_m, true);
            timePicker.setMaxTime(5, 0, 0); // that time shout be one digit
            // Hours move in steps of 1 and minutes in steps of 5, so 0:00, 0:05 … up to the 5:00
            // maximum.
            timePicker.setTimeInterval(1, 5);
            timePicker.enableSeconds(false);
            timePicker.vibrate(false);
            timePicker.show(requireActivity().getSupportFragmentManager(), "differenceTimePicker");
            return true;
        });

        // Same picker flow as above with no maximum, but here the repeat alarm is restarted after
        // saving.
        pref_time_repeat.setOnPreferenceClickListener(preference -> {
            TimePickerDialog timePicker = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
                repeat_h = hourOfDay;
                repeat_m = minute;

                LocalTime currTime = new LocalTime(repeat_h, repeat_m);
                Log.d(TAG, currTime.toString(FORMAT.TIME.toString()));

                sharedPreferences.edit()
                        .putInt(PREFS.REPEAT_HOUR.toString(), repeat_h)
                        .putInt(PREFS.REPEAT_MINUTE.toString(), repeat_m)
                        .apply();

                // Runs after apply, so the new repeat hour and minute are already in the
                // preferences when the alarm is restarted.
                RepeatManager.startAlarm(requireContext());
            }, repeat_h, repeat_m, true);
            timePicker.enableSeconds(false);
            timePicker.vibrate(false);
            timePicker.show(requireActivity().getSupportFragmentManager(), "repeatTimePicker");
            return true;
        });

        findPreference(PREFS.SET_ALARM.toString()).setOnPreferenceClickListener(preference -> {
            // Sets the alarm right away from the stored preferences and tags the request as coming
            // from the UI.
            RingerManager.setAlarmFromPref(requireContext(), RingerManager.ACTION.UI, true);
            return true;
        });

        findPreference(PREFS.NOTIFY_SYSTEM.toString()).setOnPreferenceClickListener(preference -> {
            UntisAlarmApp.goToNotificationSettings(requireContext());
            return true;
        });

        findPreference(PREFS.ABOUT_EMAIL.toString()).setOnPreferenceClickListener(preference -> {
            // ACTION_SENDTO with a bare mailto URI limits the chooser to mail apps. The recipient
            // and subject travel as extras.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@developer.example"});
            // The subject is the app name directly followed by the version suffix, so replies can
            // be matched to a build.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + UntisAlarmApp.getVersionForEmail(requireContext()));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(emailIntent);
            return true;
        });

        findPreference(PREFS.ABOUT_FACEBOOK.toString()).setOnPreferenceClickListener(preference -> {
            Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
            startActivity(facebook);
            return true;
        });

        findPreference(PREFS.ABOUT_HOMEPAGE.toString()).setOnPreferenceClickListener(preference -> {
            Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example"));
            startActivity(facebook);
            return true;
        });

        // Tries the store app's own URI first. If no app handles it, startActivity throws
        // ActivityNotFoundException and the web page of the same listing opens instead.
        pref_about_version.setOnPreferenceClickListener(preference -> {
            String packageName = requireContext().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            return true;
        });

        // A long press shows version name and version code joined by a colon, for example 1.4:14.
        pref_about_version.setOnPreferenceLongClickListener((preference, o) -> {
            Toast.makeText(requireContext(), UntisAlarmApp.getVersion(requireContext()) + ":" + UntisAlarmApp.getVersionCode(requireContext()), Toast.LENGTH_SHORT).show();
            return true;
        });
    }
    //</editor-fold>

    //<editor-fold desc="Actionbar">

    //Actionbar
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops whatever items the menu already holds, so only the settings menu is shown while
        // this fragment is active.
        menu.clear();
        inflater.inflate(R.menu.setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout clears every stored preference and cancels the alarm, not just the session.
        if (item.getItemId() == R.id.action_logout) {
            logoutAndGoToLogin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //</editor-fold>

    //<editor-fold desc="Load Data">

    //Load data
    @Override
    public void onStart() {
        super.onStart();

        // loadData is handed over as a callback, so the loads start only when checkConnection
        // calls it.
        checkConnection(requireContext(), this::loadData);

        // Stores the system default alarm sound the first time, so later reads of the ringtone key
        // find a value.
        if (sharedPreferences.getString(PREFS.RINGTONE.toString(), null) == null) {
            String defaultRingtone = RingtoneManagerCompat.getDefaultUri(RingtoneManagerCompat.TYPE_ALARM).toString();
            sharedPreferences.edit().putString(PREFS.RINGTONE.toString(), defaultRingtone).apply();
        }
    }

    // An unset mode counts as class mode. Any stored value other than the class string is treated
    // as teacher mode.
    private boolean isModeClass() {
        String savedMode = sharedPreferences.getString(PREFS.MODE.toString(), MODES.CLASS.toString());
        return Objects.equals(savedMode, MODES.CLASS.toString());
    }


    // Requests the source list and the subjects side by side. Their callbacks run on their own and
    // can finish in either order.
    private void loadData() {
        if (isModeClass()) {
            loadClasses();
        } else {
            loadTeacher();
        }
        loadSubjects();
    }

    private void loadClasses() {
        UntisAlarmApp.ApiCalls.loadClasses(new LogResponseCallback<ListResponse<at.rala.untis.model.gui.Class>>() {
            @Override
            public void onResponse(Call<ListResponse<at.rala.untis.model.gui.Class>> call, Response<ListResponse<at.rala.untis.model.gui.Class>> response) {
                // Names and ids come from the same list in the same order, so index i in both
                // arrays describes the same class.
                if (response.isSuccessful() && response.body().isValid()) {
                    List<at.rala.untis.model.gui.Class> classes = response.body().getResult();

                    List<String> classNames = Stream.of(classes)
                            .map(GuiElement::getName)
                            .collect(Collectors.toList());
                    List<String> classIds = Stream.of(classes)
                            .map((clas) -> clas.getId() + "")
                            .collect(Collectors.toList());

                    setListPreferenceData(pref_mode_source, classNames.toArray(new String[]{}), classIds.toArray(new String[]{}));
                } else if (response.body() != null && response.body().hasError() && response.body().getError().equals(at.rala.untis.model.general.Error.ERRORS.NOT_AUTHENTICATED.error)) {
                    UntisAlarmApp.ApiCalls.login(new UntisAlarmApp.ApiCalls.LoginCallback() {
                        @Override
                        public void onSuccess(Call<SingleResponse<Authentication>> call, Response<SingleResponse<Authentication>> response) {
                            loadClasses();
                        }

                        @Override
                        public void onError(Call<SingleResponse<Authentication>> call, String error) {
                            logoutAndGoToLogin();
                        }
                    });
                } else logResponse(call, response);
            }
        });
    }

    private void loadTeacher() {
        UntisAlarmApp.ApiCalls.loadTeacher(new LogResponseCallback<ListResponse<Teacher>>() {
            @Override
            public void onResponse(Call<ListResponse<Teacher>> call, Response<ListResponse<Teacher>> response) {
                // Same pairing of names and ids as for classes, indexed by position.
                if (response.isSuccessful() && response.body().isValid()) {
                    List<Teacher> teachers = response.body().getResult();

                    List<String> teachersNames = Stream.of(teachers)
                            .map(GuiElement::getName)
                            .collect(Collectors.toList());
                    List<String> teachersIds = Stream.of(teachers)
                            .map(teacher -> teacher.getId() + "")
                            .collect(Collectors.toList());

                    setListPreferenceData(pref_mode_source, teachersNames.toArray(new String[]{}), teachersIds.toArray(new String[]{}));

                } else if (response.body() != null && response.body().hasError()) {
                    if (response.body().getError().equals(at.rala.untis.model.general.Error.ERRORS.NOT_AUTHENTICATED.error)) {
                        UntisAlarmApp.ApiCalls.login(new UntisAlarmApp.ApiCalls.LoginCallback() {
                            @Override
                            public void onSuccess(Call<SingleResponse<Authentication>> call, Response<SingleResponse<Authentication>> response) {
                                loadTeacher();
                            }

                            @Override
                            public void onError(Call<SingleResponse<Authentication>> call, String error) {
                                logoutAndGoToLogin();
                            }
                        });
                    } else if (isAdded() && response.body().getError().equals(at.rala.untis.model.general.Error.ERRORS.RIGHT_TEACHER.error)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle(R.string.pref_mode_loading_teacher);
                        builder.setMessage(getString(R.string.error_no_accessRight));
                        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // Falling back to class mode writes the mode preference.
                            // onSharedPreferenceChanged then clears the source and loads the class
                            // list.
                            pref_mode.setValue(MODES.CLASS.toString());
                            dialog.dismiss();
                        });
                        builder.create().show();
                    }
                } else logResponse(call, response);
            }
        });
    }

    private void loadSubjects() {
        UntisAlarmApp.ApiCalls.loadSubjects(new LogResponseCallback<ListResponse<Subject>>() {
            @Override
            public void onResponse(Call<ListResponse<Subject>> call, Response<ListResponse<Subject>> response) {
                if (response.isSuccessful() && response.body().isValid()) {
                    // Kept in the field so updateSummaries can turn the stored ignored ids back
                    // into names.
                    PreferenceFragment.this.subjects = response.body().getResult();
                    List<String> subjectNames = Stream.of(subjects).map(GuiElement::getName).collect(Collectors.toList());
                    List<String> subjectIds = Stream.of(subjects).map(subj -> subj.getId() + "").collect(Collectors.toList());

                    setMultiListPreferenceData(pref_ignored_subjects, subjectNames.toArray(new String[]{}), subjectIds.toArray(new String[]{}));
                } else if (response.body() != null && response.body().hasError() && response.body().getError().equals(at.rala.untis.model.general.Error.ERRORS.NOT_AUTHENTICATED.error)) {
                    UntisAlarmApp.ApiCalls.login(new UntisAlarmApp.ApiCalls.LoginCallback() {
                        @Override
                        public void onSuccess(Call<SingleResponse<Authentication>> call, Response<SingleResponse<Authentication>> response) {
                            loadSubjects();
                        }

                        @Override
                        public void onError(Call<SingleResponse<Authentication>> call, String error) {
                            logoutAndGoToLogin();
                        }
                    });
                } else logResponse(call, response);
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Preference data">

    private void setMultiListPreferenceData(MultiSelectListPreference mlp, String[] title, String[] value) {
        // Only replaces the choices; the stored selection is kept. Ids that no longer match any
        // entry simply drop out of the summary.
        mlp.setEntries(title);
        mlp.setEntryValues(value);
        updateSummaries();
    }

    private void setListPreferenceData(ListPreference lp, String[] title, String[] value) {
        // "-1" means no source has been stored yet.
        String sid = sharedPreferences.getString(PREFS.MODE_SOURCE.toString(), "-1");

        lp.setEntries(title);
        lp.setEntryValues(value);
        // Empty arrays, as passed from onCreate, skip selection, which leaves the entry null.
        // Example: nothing stored and values ["10","11"], so sid is "-1". setValue("-1") matches
        // no entry, so setValueIndex(0) picks "10". With "11" stored, entry 2B is selected. With
        // "99" stored, nothing matches and the summary shows the not-found text.
        if (value.length > 0 && title.length > 0) {
            if (lp.getEntry() == null) {
                lp.setValue(sid != null ? sid : "");
            }
            // The first entry is chosen only when nothing was ever stored. A stored id missing
            // from the new list stays as it is.
            if (lp.getEntry() == null && Objects.equals(sid, "-1")) {
                lp.setValueIndex(0);
            }
        }
        updateSummaries();
    }
    //</editor-fold>

    //<editor-fold desc="logic">

    private void setAlarmEnabled(boolean enabled, boolean first_start) {
        // If the switch already has this value, this is a no-op. The undo path relies on the
        // listener firing again only when the value really flips.
        pref_enabled.setChecked(enabled);

        // Message, snackbar and toast are all skipped on the first start, when the caller's dialog
        // has already explained the change.
        String message = getString(enabled ? R.string.alarm_enabled : R.string.alarm_disabled);
        if (getView() != null) {
            Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT);
            // Undo sets reverse before flipping the switch. The change-triggered call to
            // setAlarmEnabled then sees it, shows no snackbar, and clears it.
            snackbar.setAction(R.string.undo, v -> {
                reverse = true;
                pref_enabled.setChecked(!enabled);
            });
            if (!first_start && !reverse) {
                snackbar.show();
            }
            reverse = false;
        } else if (!first_start) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }

        if (enabled) {
            // The first-start path uses its own alarm start; later toggles restart or cancel the
            // scheduled alarm.
            if (first_start) {
                RepeatManager.startFirstAlarm(requireContext());
            } else {
                RepeatManager.startAlarm(requireContext());
            }
        } else {
            RepeatManager.cancelAlarm(requireContext());
        }
    }

    //</editor-fold>

    //<editor-fold desc="Helper methods">

    //helper methods
    private void updateSummaries() {
        // Callbacks can arrive after the fragment is detached. getString and requireContext would
        // then throw, so the method returns early.
        if (!isAdded()) return;
        String alarm_source = "";
        if (pref_mode_source.getEntry() != null) {
            alarm_source = pref_mode_source.getEntry().toString();
        } else {
            alarm_source = getString(R.string.error_notFound);
        }
        String mode = getString(isModeClass() ? R.string.pref_mode_class : R.string.pref_mode_teacher);
        String source_title = isModeClass() ? getString(R.string.pref_mode_source_class) : getString(R.string.pref_mode_source_teacher);

        pref_mode.setSummary(mode);
        pref_mode_source.setTitle(source_title);
        pref_mode_source.setSummary(alarm_source);

        if (subjects != null) {
            // Example: values {"3","7"} with subjects 3 Math, 5 Art and 7 Bio gives "Math, Bio".
            // The order follows the subjects list, not the selection.
            if (pref_ignored_subjects.getValues().size() == 0) {
                pref_ignored_subjects.setSummary(R.string.pref_ignoredSubjects_none);
            } else {
                final Set<String> tmp = pref_ignored_subjects.getValues();

                List<String> summaryNames = Stream
                        .of(subjects)
                        .filter((s) -> tmp.contains(s.getId() + ""))
                        .map(GuiElement::getName)
                        .collect(Collectors.toList());

                String result = Stream
                        .of(summaryNames)
                        .map(Object::toString)
                        .collect(Collectors.joining(", "));
                pref_ignored_subjects.setSummary(result);
            }
        }

        // Formatted as hours without padding and two-digit minutes, so 1 hour 5 minutes shows as
        // 1:05.
        String time = new LocalTime(dif_h, dif_m).toString("H:mm");
        pref_time_difference.setSummary(time);

        String ringtone = sharedPreferences.getString(PREFS.RINGTONE.toString(),
                RingtoneManagerCompat.getDefaultUri(RingtoneManagerCompat.TYPE_ALARM).toString());
        // The stored ringtone URI may no longer resolve. When getRingtone returns null, the
        // summary is left empty.
        Ringtone r = RingtoneManagerCompat.getRingtone(requireContext(), Uri.parse(ringtone));

        String title = "";
        if (r != null) {
            title = r.getTitle(requireContext());
        }
        findPreference(PREFS.RINGTONE.toString()).setSummary(title);

        String time_repeat = new LocalTime(repeat_h, repeat_m).toString(FORMAT.TIME.toString());
        pref_time_repeat.setSummary(time_repeat);
    }

    // Clears every preference, not only login data, and cancels the scheduled alarm before showing
    // the login screen. Two failed reloads both call it; the second finds the fragment detached.
    private void logoutAndGoToLogin() {
        // The early return also covers a second caller, when two loads fail to log in one after
        // the other.
        if (!isAdded()) return;
        sharedPreferences.edit().clear().apply();
        RepeatManager.cancelAlarm(requireContext());

        // Replaces this fragment in the activity container, so the settings screen is not kept
        // underneath the login screen.
        FragmentTransaction ft = requireFragmentManager().beginTransaction();
        ft.replace(R.id.container, new LoginFragment());
        ft.commit();
    }
    //</editor-fold>

    //<editor-fold desc="Preference listener">

    //preference listener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (PREFS.ENABLED.toString().equals(key)) {

            // -1 stands for no stored alarm time, and is taken as the first start.
            long alarm_time = pref.getLong(PREFS.CURRENT_ALARM.toString(), -1L);
            //if first start
            if (alarm_time == -1L && UntisAlarmApp.isNotificationEnabled()) {
                // The dialog cannot be cancelled, so the first enable always goes through OK and
                // then setAlarmEnabled with first_start true.
                AlertDialog.Builder ad = new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.pref_alarm_enable)
                        .setMessage(R.string.pref_alarm_enable_first_start)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            setAlarmEnabled(UntisAlarmApp.isNotificationEnabled(), true);
                            dialog.dismiss();
                        });
                ad.create().show();
            } else {
                // The state passed on comes from UntisAlarmApp.isNotificationEnabled(), not from
                // reading the switch here.
                setAlarmEnabled(UntisAlarmApp.isNotificationEnabled(), alarm_time == -1L);
            }
        } else if (pref_mode.getKey().equals(key)) {
            // The old source id belongs to the other list. Clearing it, stored and in memory, makes
            // setListPreferenceData see "-1" and no entry, and select the first entry of the newly
            // loaded list.
            pref_mode_source.setValue(null);
            loadData();
        }
        // Runs for every key, including the time, ringtone and ignored-subject keys, so each
        // summary follows any saved change.
        updateSummaries();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat prefFragment,
                                             androidx.preference.Preference pref) {
        // Returning false lets the library open its own dialog for every other preference type.
        if (!(pref instanceof MultiSelectListPreference)) {
            return false;
        }
        FragmentManager fragmentManager = requireFragmentManager();
        // This is the tag the androidx preference dialogs use. A dialog already open from either
        // path blocks a second one, for example after a double tap.
        String key = "androidx.preference.PreferenceFragment.DIALOG";
        if (fragmentManager.findFragmentByTag(key) != null) {
            return false;
        }

        final DialogFragment f = new MyXpMultiSelectListPreferenceDialogFragment();
        final Bundle args = new Bundle(1);
        args.putString("key", pref.getKey());
        f.setArguments(args);
        // The dialog finds its preference through the target fragment and the key argument.
        f.setTargetFragment(prefFragment, 0);

        f.show(fragmentManager, key);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so changes made while the screen is in the background
        // never reach this listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    //</editor-fold>
}
