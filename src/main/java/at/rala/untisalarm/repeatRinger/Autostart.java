/*
 * Re-arms the daily refresh alarm after the device boots or the app package is replaced, because
 * alarms registered with AlarmManager do not survive a reboot.
 */
package at.rala.untisalarm.repeatRinger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.rala.untisalarm.UntisAlarmApp;

import java.util.Objects;

import org.joda.time.DateTime;

public class Autostart extends BroadcastReceiver {

    private final static String TAG = Autostart.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)
                || Objects.equals(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON")
                || Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) { //for updates
            Log.i(TAG, "serviceEnabled:" + UntisAlarmApp.isNotificationEnabled());
            // Holds the millis of the last scheduled refresh. The default -1 lies before now, so a
            // missing value falls through to scheduling for today.
            DateTime last = new DateTime(UntisAlarmApp.sharedPreferences.getLong(
                    UntisAlarmApp.PREFS.REPEAT_ALARM_BROADCAST.toString(), -1));

            // A refresh that is still in the future is re-armed on its own date; otherwise today's
            // repeat time is used.
            if (last.isAfter(DateTime.now())) {
                RepeatManager.startAlarm(context, last.toLocalDate());
            } else {
                RepeatManager.startAlarm(context);
            }
        }
    }
}
