/*
 * Drives the daily refresh end to end. Each test fixes the clock, schedules the repeating alarm
 * and fires its PendingIntent at once. It then waits for the notification this posts and checks
 * the alarm-clock intent, the stored CURRENT_ALARM or the next refresh. When CURRENT_ALARM already
 * equals the computed alarm, the "already set" notification appears instead: its first action sets
 * the alarm again and its second dismisses it. The @Before logs in and sets ENABLED, and the
 * @After restores the system clock.
 */
package at.rala.untisalarm.repeatRinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.AlarmClock;

import at.rala.untisalarm.AppTestRunner;
import at.rala.untisalarm.Host;
import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;
import at.rala.untisalarm.UntisAlarmApp.PREFS;
import at.rala.untisalarm.notify.NotifyManager.NOTIFICATION;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The daily refresh (Monday 14.12.2026, first lesson on Tuesday at 8:00) and the actions of its
 * "already set" notification.
 */
@RunWith(AppTestRunner.class)
public class RepeatBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Tuesday 6:30 is the 8:00 first lesson minus a 90-minute lead, the alarm a Monday-evening
     * refresh is expected to compute.
     */
    private final long tuesdayAlarm = new DateTime(2026, 12, 15, 6, 30).getMillis();

    @Before
    public void loggedInAndEnabled() {
        // The screen used to log in is taken through pause, stop and destroy, so each test begins
        // with the login stored and no screen open.
        Host.loggedIn("teacher", "teach3r").pause().stop().destroy();
        UntisAlarmApp.sharedPreferences.edit().putBoolean(PREFS.ENABLED.toString(), true).apply();
    }

    @After
    public void releaseTheClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void refreshAt(DateTime now) throws PendingIntent.CanceledException {
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        RepeatManager.startAlarm(app);
        // Sending the scheduled alarm's operation directly runs the refresh now, instead of
        // waiting for its trigger time.
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
    }

    private Notification waitForNotification(NOTIFICATION which) {
        // The notification may arrive after refreshAt returns, hence the wait. The channel check
        // expects each notification kind on a channel named after its enum constant.
        Host.waitUntil(() -> shadowOf(notifications).getNotification(which.id) != null);
        Notification notification = shadowOf(notifications).getNotification(which.id);
        assertEquals(which.name(), notification.getChannelId());
        return notification;
    }

    @Test
    public void theRefreshSetsTheAlarmAndSaysSo() throws Exception {
        refreshAt(new DateTime(2026, 12, 14, 20, 0));

        Notification done = waitForNotification(NOTIFICATION.ALARM_SET_DONE);
        // The text carries the alarm as HH:mm dd.MM.yyyy. The clock intent must ask to skip the
        // alarm app's UI, so the alarm is set without a screen.
        assertEquals(app.getString(R.string.alarm_set_done_time, "06:30 15.12.2026"), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent clock = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, clock.getAction());
        assertTrue(clock.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        assertEquals(tuesdayAlarm, UntisAlarmApp.sharedPreferences.getLong(PREFS.CURRENT_ALARM.toString(), -1));
    }

    @Test
    public void anEarlierNotificationStillOpensTheAppAfterANewOne() throws Exception {
        refreshAt(new DateTime(2026, 12, 18, 20, 0));
        // From Friday 20:00 the next lesson is Monday 8:00, more than a day ahead, which gives
        // ALARM_NOT_IN_NEXT_TIME. The Sunday 20:00 refresh then sets the alarm.
        Notification notInNextTime = waitForNotification(NOTIFICATION.ALARM_NOT_IN_NEXT_TIME);
        refreshAt(new DateTime(2026, 12, 20, 20, 0));
        waitForNotification(NOTIFICATION.ALARM_SET_DONE);

        // Posting the newer notification must leave the earlier one's content intent usable.
        assertFalse(shadowOf(notInNextTime.contentIntent).isCanceled());
    }

    @Test
    public void anAlarmAlreadySetIsAskedAboutAndYesSetsItAgain() throws Exception {
        UntisAlarmApp.sharedPreferences.edit().putLong(PREFS.CURRENT_ALARM.toString(), tuesdayAlarm).apply();
        refreshAt(new DateTime(2026, 12, 14, 20, 0));

        Notification asking = waitForNotification(NOTIFICATION.ALARM_SET_ALREADY);
        assertEquals(2, asking.actions.length);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Action 0 answers yes: the alarm is set again for 6:30, a toast confirms it and the
        // question is removed.
        asking.actions[0].actionIntent.send();
        Host.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(6, shadowOf(app).getNextStartedActivity().getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(app.getString(R.string.alarm_set_done), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION.ALARM_SET_ALREADY.id));
    }

    @Test
    public void noRemovesTheNotificationAndSetsNothing() throws Exception {
        UntisAlarmApp.sharedPreferences.edit().putLong(PREFS.CURRENT_ALARM.toString(), tuesdayAlarm).apply();
        refreshAt(new DateTime(2026, 12, 14, 20, 0));

        // Action 1 is the no answer; unlike yes, it starts no alarm clock activity.
        waitForNotification(NOTIFICATION.ALARM_SET_ALREADY).actions[1].actionIntent.send();
        Host.waitUntil(() -> shadowOf(notifications).getNotification(NOTIFICATION.ALARM_SET_ALREADY.id) == null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutAConnectionTheFailureIsPostedAndARetryScheduled() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The 30 seconds past 20:00 show that the retry is expected at exactly 20:00 the next day,
        // not 24 hours after the failed attempt.
        refreshAt(new DateTime(2026, 12, 14, 20, 0, 30));

        waitForNotification(NOTIFICATION.ALARM_SET_FAILED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(new DateTime(2026, 12, 15, 20, 0), Host.refresh(app));
    }
}
