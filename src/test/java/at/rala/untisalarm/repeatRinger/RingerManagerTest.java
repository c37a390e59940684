/*
 * Presses the set-alarm preference on the settings screen under a fixed clock and checks what
 * follows. That is the alarm-clock intent, the alarm times stored in preferences, the next
 * scheduled refresh, or the dialog shown instead. The setAlarmAt overload that takes a
 * PreferenceFragment reuses one screen, so preferences changed in between stay in effect. In every
 * case the alarm is expected 90 minutes before the first lesson that is neither cancelled nor of
 * an ignored subject. The @After hands the clock back to the system.
 */
package at.rala.untisalarm.repeatRinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.AlarmClock;

import at.rala.untisalarm.AppTestRunner;
import at.rala.untisalarm.Host;
import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;
import at.rala.untisalarm.UntisAlarmApp.PREFS;
import at.rala.untisalarm.fragment.PreferenceFragment;

import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Set alarm now, from the settings screen, against the stand-in's week (class 1A: Monday and
 * Thursday from 8:00, Tuesday English 8:00 then Mathematics 8:55, Friday English 8:00, cancelled on
 * 18.12.2026, then PE 9:50; nothing at the weekend).
 */
@RunWith(AppTestRunner.class)
public class RingerManagerTest {

    @After
    public void releaseTheClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Logs in, then presses "set alarm" at the given time.
     */
    static PreferenceFragment setAlarmAt(DateTime now) {
        return setAlarmAt(Host.settings("teacher", "teach3r"), now);
    }

    static PreferenceFragment setAlarmAt(PreferenceFragment settings, DateTime now) {
        // Fixing the clock before the click makes every time computed for this press relative to
        // the given moment.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        settings.findPreference(PREFS.SET_ALARM.toString()).performClick();
        return settings;
    }

    static Intent alarmClock() {
        // The wait only peeks, but getNextStartedActivity removes the intent from Robolectric's
        // queue. Later null checks therefore see only activities started after this one.
        Host.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, intent.getAction());
        return intent;
    }

    @Test
    public void theAlarmRingsTheLeadTimeBeforeTheFirstLesson() {
        PreferenceFragment settings = setAlarmAt(new DateTime(2026, 12, 14, 20, 0));

        Intent intent = alarmClock();
        // 6:30 is the Tuesday 8:00 lesson minus the 90-minute lead.
        assertEquals(6, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Untis Alarm: 15.12.2026", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(UntisAlarmApp.sharedPreferences.getString(PREFS.RINGTONE.toString(), null), intent.getStringExtra(AlarmClock.EXTRA_RINGTONE));
        long alarm = new DateTime(2026, 12, 15, 6, 30).getMillis();
        assertEquals(alarm, UntisAlarmApp.sharedPreferences.getLong(PREFS.CURRENT_ALARM.toString(), -1));
        assertEquals(alarm, UntisAlarmApp.sharedPreferences.getLong(PREFS.NEXT_ALARM.toString(), -1));
        // With a default of 0, this passes only if LAST_ALARM is actually stored as -1.
        assertEquals(-1, UntisAlarmApp.sharedPreferences.getLong(PREFS.LAST_ALARM.toString(), 0));
        // The next refresh is expected at Tuesday 20:00, one day after the press at Monday 20:00.
        assertEquals(new DateTime(2026, 12, 15, 20, 0), Host.refresh(settings.requireContext()));
    }

    @Test
    public void aLessonLaterTodayRingsToday() {
        // At Tuesday 5:00 that day's 8:00 lesson is still ahead, so the alarm is for today rather
        // than the next school day.
        setAlarmAt(new DateTime(2026, 12, 15, 5, 0));

        Intent intent = alarmClock();
        assertEquals(6, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals("Untis Alarm: 15.12.2026", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void cancelledLessonsAndIgnoredSubjectsAreSkipped() {
        PreferenceFragment settings = setAlarmAt(new DateTime(2026, 12, 17, 20, 0));
        Intent friday = alarmClock();
        // From Thursday 20:00, Friday's 8:00 English is cancelled, so PE at 9:50 counts: 9:50
        // minus 90 minutes is 8:20.
        assertEquals(8, friday.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(20, friday.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

        // Ignoring subject "2" drops Tuesday's 8:00 lesson, so Mathematics at 8:55 gives 7:25.
        UntisAlarmApp.sharedPreferences.edit().putStringSet(PREFS.IGNORED_SUBJECTS.toString(), Collections.singleton("2")).apply();
        setAlarmAt(settings, new DateTime(2026, 12, 14, 20, 0));
        Intent tuesday = alarmClock();
        assertEquals(7, tuesday.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(25, tuesday.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }

    @Test
    public void aDayWithOnlyCancelledOrIgnoredLessonsIsPassedOver() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        UntisAlarmApp.sharedPreferences.edit().putStringSet(PREFS.IGNORED_SUBJECTS.toString(), Collections.singleton("3")).apply();
        // Friday's English is cancelled and ignoring "3" drops PE, so Friday is passed over along
        // with the empty weekend. Monday 8:00 comes next, and since it is more than a day away,
        // NEXT_ALARM holds that lesson start.
        setAlarmAt(settings, new DateTime(2026, 12, 17, 20, 0));

        assertEquals(new DateTime(2026, 12, 21, 8, 0).getMillis(), waitForNextAlarm());
    }

    private static long waitForNextAlarm() {
        // Waits for NEXT_ALARM to be written, since in this case the test has no alarm clock
        // intent to wait on.
        Host.waitUntil(() -> UntisAlarmApp.sharedPreferences.contains(PREFS.NEXT_ALARM.toString()));
        return UntisAlarmApp.sharedPreferences.getLong(PREFS.NEXT_ALARM.toString(), -1);
    }

    @Test
    public void aLessonMoreThanADayAwayWaitsForTheDayBefore() {
        PreferenceFragment settings = setAlarmAt(new DateTime(2026, 12, 18, 20, 0));

        // The dialog names the lesson time. The regex strips HTML tags from the string resource,
        // because the message as shown has none.
        assertEquals(String.format(settings.getString(R.string.alarm_warning_notInNextTime), "21.12.2026 08:00").replaceAll("<[^>]+>", ""),
                Host.waitForDialogMessage());
        assertEquals(new DateTime(2026, 12, 21, 8, 0).getMillis(), UntisAlarmApp.sharedPreferences.getLong(PREFS.NEXT_ALARM.toString(), -1));
        // No alarm is set, and the refresh moves to Sunday 20:00, the evening before the Monday
        // lesson.
        assertEquals(new DateTime(2026, 12, 20, 20, 0), Host.refresh(settings.requireContext()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nothingInTheNextMonthSaysSoAndChecksAgainThen() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        // With MODE_SOURCE set to "2", the test expects no lesson within a month.
        UntisAlarmApp.sharedPreferences.edit().putString(PREFS.MODE_SOURCE.toString(), "2").apply();
        setAlarmAt(settings, new DateTime(2026, 12, 14, 20, 0));

        assertEquals(settings.getString(R.string.error_nothingInNextMonth_message), Host.waitForDialogMessage());
        // The next check is one month after the press, at the same 20:00.
        assertEquals(new DateTime(2027, 1, 14, 20, 0), Host.refresh(settings.requireContext()));
    }

    @Test
    public void anAlarmAlreadySetAsksBeforeSettingItAgain() {
        PreferenceFragment settings = setAlarmAt(new DateTime(2026, 12, 14, 20, 0));
        alarmClock();

        // A second press while CURRENT_ALARM still matches asks first. Positive sets the 6:30
        // alarm again; negative starts nothing and leaves the refresh at Tuesday 20:00.
        settings.findPreference(PREFS.SET_ALARM.toString()).performClick();
        assertEquals(settings.getString(R.string.alarm_warning_alreadySet).replaceAll("<[^>]+>", ""), Host.waitForDialogMessage());
        Host.click(Host.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(6, alarmClock().getIntExtra(AlarmClock.EXTRA_HOUR, -1));

        settings.findPreference(PREFS.SET_ALARM.toString()).performClick();
        Host.waitForDialogMessage();
        Host.click(Host.alertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(new DateTime(2026, 12, 15, 20, 0), Host.refresh(settings.requireContext()));
    }

    @Test
    public void aServerErrorShowsTheErrorDialog() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        // A school name the server does not know makes the lesson lookup fail with the
        // first-lesson error dialog, and no alarm clock is started.
        UntisAlarmApp.school = "noschool";
        setAlarmAt(settings, new DateTime(2026, 12, 14, 20, 0));

        assertEquals(settings.getString(R.string.error_firstValidLesson_message), Host.waitForDialogMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // An HTTP error status, as from a path that the server does not serve.
        Host.click(Host.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // This HTTP failure is expected to produce the same dialog as the unknown school.
        UntisAlarmApp.updateUntisService("https://erato.webuntis.com/gone/", true);
        settings.findPreference(PREFS.SET_ALARM.toString()).performClick();
        assertEquals(settings.getString(R.string.error_firstValidLesson_message), Host.waitForDialogMessage());
    }

    @Test
    public void withoutAConnectionTheProgressGivesWayToTheErrorDialog() {
        PreferenceFragment settings = Host.settings("teacher", "teach3r");
        // A null active network means no connection. The error dialog must then take the place of
        // the progress dialog, and no ProgressDialog may still be showing.
        shadowOf(settings.requireContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        setAlarmAt(settings, new DateTime(2026, 12, 14, 20, 0));

        assertEquals(settings.getString(R.string.error_firstValidLesson_message), Host.waitForDialogMessage());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }
}
