package at.rala.untisalarm.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import at.rala.untisalarm.AppTestRunner;
import at.rala.untisalarm.Host;
import at.rala.untisalarm.MainActivity;
import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;
import at.rala.untisalarm.UntisAlarmApp.PREFS;

import at.rala.untisalarm.repeatRinger.RepeatManager;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.callelix.android.support.preference.ListPreference;
import net.callelix.android.support.preference.MultiSelectListPreference;
import net.callelix.android.support.preference.Preference;
import net.callelix.android.support.preference.SwitchPreference;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PreferenceFragmentTest {

    /**
     * Tag under which the preference fragment adds its preference dialogs; the ignored-subjects
     * test looks the dialog up by it to know it is attached.
     */
    private static final String DIALOG = "androidx.preference.PreferenceFragment.DIALOG";

    /**
     * Whatever fragment fills the activity's container, used to tell the settings from the login
     * screen.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void theSourceListFollowsTheMode() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        ModeListPreference mode = settings.findPreference(PREFS.MODE.toString());
        ListPreference source = settings.findPreference(PREFS.MODE_SOURCE.toString());

        // The teacher account sees both modes; in Class mode the source list holds classes 1A and
        // 2B, and the first one is stored as id 1.
        assertArrayEquals(new CharSequence[]{"Class", "Teacher"}, mode.getEntries());
        assertArrayEquals(new CharSequence[]{"1A", "2B"}, source.getEntries());
        assertEquals("1", UntisAlarmApp.sharedPreferences.getString(PREFS.MODE_SOURCE.toString(), null));
        assertEquals("Class", mode.getSummary());
        assertEquals("1A", source.getSummary());

        // Choosing another class changes only the source summary; the entries stay the classes.
        source.setValue("2");
        assertEquals("2B", source.getSummary());
        // Switching the mode reloads the source list from the server, so the test waits until the
        // first entry becomes MUE.
        mode.setValue(UntisAlarmApp.MODES.TEACHER.toString());
        Host.waitUntil(() -> "MUE".contentEquals(source.getEntries()[0]));
        assertArrayEquals(new CharSequence[]{"MUE", "HUB"}, source.getEntries());
        assertEquals("Teacher", mode.getSummary());
        // The source list's title follows the mode.
        assertEquals("Teacher", source.getTitle());
        assertEquals("MUE", source.getSummary());
        // The stored source id is still 1 after the switch, and the summary now shows MUE for it.
        assertEquals("1", UntisAlarmApp.sharedPreferences.getString(PREFS.MODE_SOURCE.toString(), null));
    }

    @Test
    public void aStudentWhoPicksTeacherGetsTheNoRightDialogAndClassAgain() {
        PreferenceFragment settings = Host.settings("student", "stud3nt");
        ModeListPreference mode = settings.findPreference(PREFS.MODE.toString());

        // The student account may not pick Teacher, so the server's refusal shows
        // error_no_accessRight; pressing OK must put the mode back to Class.
        mode.setValue(UntisAlarmApp.MODES.TEACHER.toString());
        assertEquals(settings.getString(R.string.error_no_accessRight), Host.waitForDialogMessage());
        Host.click(Host.alertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));

        assertEquals(UntisAlarmApp.MODES.CLASS.toString(), mode.getValue());
        ListPreference source = settings.findPreference(PREFS.MODE_SOURCE.toString());
        // The class list is loaded again, and its selection returns to 1A with id 1 stored.
        Host.waitUntil(() -> "1A".equals(String.valueOf(source.getEntry())));
        assertEquals("1", UntisAlarmApp.sharedPreferences.getString(PREFS.MODE_SOURCE.toString(), null));
    }

    @Test
    public void aNoRightAnswerAfterLeavingTheSettingsIsDropped() {
        PreferenceFragment settings = Host.settings("student", "stud3nt");
        MainActivity activity = (MainActivity) settings.requireActivity();
        ListPreference classes = settings.findPreference(PREFS.MODE_SOURCE.toString());
        Host.waitUntil(() -> classes.getEntries().length > 0);
        // Counts log records whose message starts with "<-- " as received answers, so the test
        // knows when the teacher and subject replies have come back.
        AtomicInteger answers = new AtomicInteger();
        Handler answerCounter = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("<-- ")) {
                    answers.incrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Hooked onto the logger named after OkHttpClient and removed in finally, so later tests
        // don't keep counting.
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(answerCounter);
        try {
            ((ModeListPreference) settings.findPreference(PREFS.MODE.toString())).setValue(UntisAlarmApp.MODES.TEACHER.toString());
            // Logging out through the menu while the requests started by the mode change are still
            // open.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
            // The login screen replaces the settings before the answers run on the main thread.
            activity.getSupportFragmentManager().executePendingTransactions();
            assertTrue(shown(activity) instanceof LoginFragment);

            // Teachers and subjects answer; a second more lets their callbacks reach the main thread.
            Host.waitUntil(() -> answers.get() >= 2);
            long end = System.currentTimeMillis() + 1000;
            Host.waitUntil(() -> System.currentTimeMillis() > end);
        } finally {
            Logger.getLogger(OkHttpClient.class.getName()).removeHandler(answerCounter);
        }
        // Whatever the latest dialog is, it must not be showing once the late answers have been
        // handled on the main thread.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEndedSessionLogsInAgainOrOut() {
        Host.settings("teacher", "teach3r");
        // The cookie from the login is kept so the renewed one can be told apart from it.
        String cookie = UntisAlarmApp.cookie;
        // A made-up session id replaces the live one in memory, so the next list load has to get a
        // new session.
        UntisAlarmApp.cookie = "JSESSIONID=ended";
        PreferenceFragment again = (PreferenceFragment) shown(Robolectric.buildActivity(MainActivity.class).setup().get());
        ListPreference source = again.findPreference(PREFS.MODE_SOURCE.toString());
        // Both classes arriving shows the new activity got past the ended session; the cookie then
        // differs from both the old and the made-up one.
        Host.waitUntil(() -> source.getEntries().length == 2);
        assertNotEquals(cookie, UntisAlarmApp.cookie);
        assertNotEquals("JSESSIONID=ended", UntisAlarmApp.cookie);

        UntisAlarmApp.cookie = "JSESSIONID=ended";
        // With a wrong stored password the new login fails too, so the app falls back to the login
        // screen and LOGGED_IN is removed.
        UntisAlarmApp.sharedPreferences.edit().putString(PREFS.PASSWORD.toString(), "changed").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitUntil(() -> shown(activity) instanceof LoginFragment);
        assertFalse(UntisAlarmApp.sharedPreferences.contains(PREFS.LOGGED_IN.toString()));
    }

    @Test
    public void theIgnoredSubjectsDialogTogglesAll() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        MultiSelectListPreference subjects = settings.findPreference(PREFS.IGNORED_SUBJECTS.toString());
        // The teacher's subjects are M, E and PE, and with none ignored the summary reads None.
        assertArrayEquals(new CharSequence[]{"M", "E", "PE"}, subjects.getEntries());
        assertEquals("None", subjects.getSummary());

        subjects.performClick();
        // Waits until the custom multi-select dialog fragment is attached under DIALOG before
        // looking for its alert dialog.
        Host.waitUntil(() -> settings.requireFragmentManager().findFragmentByTag(DIALOG) instanceof MyXpMultiSelectListPreferenceDialogFragment);
        // With nothing selected, the neutral button selects every subject, storing ids 1 to 3, and
        // the summary lists them comma-separated.
        Host.click(Host.alertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), subjects.getValues());
        assertEquals("M, E, PE", subjects.getSummary());

        subjects.performClick();
        Host.waitUntil(() -> settings.requireFragmentManager().findFragmentByTag(DIALOG) instanceof MyXpMultiSelectListPreferenceDialogFragment);
        // The same button, pressed with everything selected, clears the selection again.
        Host.click(Host.alertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(subjects.getValues().isEmpty());
        assertEquals("None", subjects.getSummary());
    }

    /**
     * Opens a time preference, finds its picker fragment by tag, sets the clock to hour and minute
     * directly and taps OK.
     */
    private static void pickTime(PreferenceFragment settings, String key, String tag, int hour, int minute) {
        settings.findPreference(key).performClick();
        // The picker fragment can be found only after the main looper has run what the click
        // posted.
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) settings.requireActivity().getSupportFragmentManager().findFragmentByTag(tag);
        RadialPickerLayout clock = picker.requireDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker);
        clock.setTime(new Timepoint(hour, minute));
        Host.click(picker.requireDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok));
    }

    @Test
    public void theTimePickersStoreAndShowLeadAndRepeatTime() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");

        // A lead time of 2 h 5 min is stored as HOUR 2 and MINUTE 5 and shown as 2:05, without a
        // leading zero on the hour.
        pickTime(settings, PREFS.TIME_DIFFERENCE.toString(), "differenceTimePicker", 2, 5);
        assertEquals(2, UntisAlarmApp.sharedPreferences.getInt(PREFS.HOUR.toString(), -1));
        assertEquals(5, UntisAlarmApp.sharedPreferences.getInt(PREFS.MINUTE.toString(), -1));
        assertEquals("2:05", settings.findPreference(PREFS.TIME_DIFFERENCE.toString()).getSummary());

        // The repeat time 7:45 is shown with two hour digits as 07:45 and also moves the scheduled
        // refresh to that time of day.
        pickTime(settings, PREFS.TIME_REPEAT.toString(), "repeatTimePicker", 7, 45);
        assertEquals(7, UntisAlarmApp.sharedPreferences.getInt(PREFS.REPEAT_HOUR.toString(), -1));
        assertEquals(45, UntisAlarmApp.sharedPreferences.getInt(PREFS.REPEAT_MINUTE.toString(), -1));
        assertEquals("07:45", settings.findPreference(PREFS.TIME_REPEAT.toString()).getSummary());
        assertEquals(new LocalTime(7, 45), Host.refresh(settings.requireContext()).toLocalTime());
    }

    @Test
    public void theSwitchAsksFirstThenSchedulesTheRefreshAndDisablingCancelsIt() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        SwitchPreference enabled = settings.findPreference(PREFS.ENABLED.toString());

        // The first enable shows the first-start dialog and schedules nothing until that dialog is
        // confirmed.
        enabled.performClick();
        assertEquals(settings.getString(R.string.pref_alarm_enable_first_start), Host.waitForDialogMessage());
        assertNull(Host.refresh(settings.requireContext()));
        Host.click(Host.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // After the positive button the refresh is scheduled for 20:00, since no repeat time was
        // picked in this test.
        assertEquals(new LocalTime(20, 0), Host.refresh(settings.requireContext()).toLocalTime());

        // A second click disables without a dialog and cancels the scheduled broadcast.
        enabled.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(UntisAlarmApp.isNotificationEnabled());
        assertNull(Host.refresh(settings.requireContext()));
    }

    @Test
    public void theSnackbarsUndoFlipsTheSwitchBackWithoutASecondSnackbar() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        MainActivity activity = (MainActivity) settings.requireActivity();
        // A current alarm of now is stored before the click; the snackbar shown for the enable
        // must then read alarm_enabled.
        UntisAlarmApp.sharedPreferences.edit().putLong(PREFS.CURRENT_ALARM.toString(), DateTime.now().getMillis()).apply();
        SwitchPreference enabled = settings.findPreference(PREFS.ENABLED.toString());

        enabled.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.alarm_enabled),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        // Undo turns the switch off again; after one more second of looper time no snackbar view
        // remains, so flipping the switch back raised no second one.
        Host.click(activity.findViewById(com.google.android.material.R.id.snackbar_action));
        assertFalse(enabled.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void logoutClearsEverythingAndShowsTheLoginScreen() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        MainActivity activity = (MainActivity) settings.requireActivity();
        // The refresh is started by hand so that logout has one to cancel.
        RepeatManager.startAlarm(activity);
        assertTrue(RepeatManager.isAlarmRunning(activity));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
        ShadowLooper.idleMainLooper();

        assertTrue(shown(activity) instanceof LoginFragment);
        // Logout must empty every preference, not only the login ones, and stop the refresh.
        assertTrue(UntisAlarmApp.sharedPreferences.getAll().isEmpty());
        assertFalse(RepeatManager.isAlarmRunning(activity));
    }

    /**
     * Clicks a preference and returns the next activity intent Robolectric recorded for the
     * settings' activity, or null when the click started none.
     */
    private static Intent clickAndGetIntent(PreferenceFragment settings, String key) {
        settings.findPreference(key).performClick();
        return shadowOf(settings.requireActivity()).getNextStartedActivity();
    }

    @Test
    public void theAboutAndSystemEntriesOpenTheirPages() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        Preference version = settings.findPreference(PREFS.ABOUT_VERSION.toString());
        assertEquals("Version 1.2.2", version.getTitle());

        // With activity checks off, the version entry starts the market intent even though nothing
        // handles it.
        assertEquals(Uri.parse("market://details?id=at.rala.untisalarm"), clickAndGetIntent(settings, PREFS.ABOUT_VERSION.toString()).getData());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=at.rala.untisalarm"));
        // Only a browser is registered for the store web page; once checks are on the market
        // intent can't start, so the entry must fall back to that page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(settings.requireContext().getPackageManager()).addResolveInfoForIntent(store, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(store.getData(), clickAndGetIntent(settings, PREFS.ABOUT_VERSION.toString()).getData());
        // Checks are turned off again so the later clicks aren't refused for lack of a handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // A long click needs a bound row, so the version's row is created and bound from the
        // list's own adapter at the version's position.
        RecyclerView list = settings.getListView();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int position = ((PreferenceGroup.PreferencePositionCallback) adapter).getPreferenceAdapterPosition(version);
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter).bindViewHolder(row, position);
        assertTrue(row.itemView.performLongClick());
        // The long click toasts the version name and version code joined by a colon.
        assertEquals("1.2.2:1020255", ShadowToast.getTextOfLatestToast());

        // The email entry opens a mailto intent whose subject is the app name, version name and
        // code.
        Intent email = clickAndGetIntent(settings, PREFS.ABOUT_EMAIL.toString());
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Untis Alarm:1.2.2:1020255", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("https://www.facebook.com/examplepage"), clickAndGetIntent(settings, PREFS.ABOUT_FACEBOOK.toString()).getData());
        assertEquals(Uri.parse("http://www.developer.example"), clickAndGetIntent(settings, PREFS.ABOUT_HOMEPAGE.toString()).getData());
        // The system entry opens the app's notification settings and names the package in the
        // extra that screen reads.
        Intent notifications = clickAndGetIntent(settings, PREFS.NOTIFY_SYSTEM.toString());
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        assertEquals("at.rala.untisalarm", notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // The stored ringtone defaults to the default alarm sound; its summary is that sound's
        // title, or empty when no ringtone can be loaded for it.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        assertEquals(alarmSound.toString(), UntisAlarmApp.sharedPreferences.getString(PREFS.RINGTONE.toString(), null));
        Ringtone sound = RingtoneManager.getRingtone(settings.requireContext(), alarmSound);
        assertEquals(sound == null ? "" : sound.getTitle(settings.requireContext()),
                settings.findPreference(PREFS.RINGTONE.toString()).getSummary());
    }
}
