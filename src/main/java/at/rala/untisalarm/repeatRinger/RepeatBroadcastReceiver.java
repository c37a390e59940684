package at.rala.untisalarm.repeatRinger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.rala.untisalarm.UntisAlarmApp;

/**
 * Receives the daily refresh that RepeatManager schedules and sets the alarm while the automatic
 * alarm is enabled.
 */
public class RepeatBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UntisAlarmApp.isNotificationEnabled()) {
            RingerManager.setAlarmFromPref(context, RingerManager.ACTION.NOTIFY_REPEAT);
        }
    }
}
