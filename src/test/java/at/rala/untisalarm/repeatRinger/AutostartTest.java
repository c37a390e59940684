/*
 * Checks that the boot, quick-boot and app-update broadcasts each put the daily refresh back on
 * the schedule after it has been cancelled. Each case runs through refreshAfter under a fixed
 * clock, which the @After hands back to the system. At Monday 9:00 the refresh is expected at
 * 20:00 that same day.
 */
package at.rala.untisalarm.repeatRinger;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import at.rala.untisalarm.AppTestRunner;
import at.rala.untisalarm.Host;
import at.rala.untisalarm.UntisAlarmApp;
import at.rala.untisalarm.UntisAlarmApp.PREFS;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class AutostartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void releaseTheClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Cancelling first means the returned time can only come from what the receiver schedules for
     * this broadcast. Idling the main looper lets the receiver run before Host.refresh reads the
     * schedule.
     */
    private DateTime refreshAfter(String action) {
        RepeatManager.cancelAlarm(app);
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        return Host.refresh(app);
    }

    @Test
    public void bootAndUpdateScheduleTheRefreshAgain() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 14, 9, 0).getMillis());
        DateTime today = new DateTime(2026, 12, 14, 20, 0);
        assertEquals(today, refreshAfter(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(today, refreshAfter("android.intent.action.QUICKBOOT_POWERON"));

        // A stored REPEAT_ALARM_BROADCAST of Thursday 20:00 is expected to win over Monday's 20:00
        // once the update broadcast arrives.
        UntisAlarmApp.sharedPreferences.edit().putLong(PREFS.REPEAT_ALARM_BROADCAST.toString(), new DateTime(2026, 12, 17, 20, 0).getMillis()).apply();
        assertEquals(new DateTime(2026, 12, 17, 20, 0), refreshAfter(Intent.ACTION_MY_PACKAGE_REPLACED));
    }
}
