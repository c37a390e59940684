/*
 * Handles the answers of the alarm-already-set notification. Only the set-anyway action sets the
 * alarm from the stored preferences.
 */
package at.rala.untisalarm.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.rala.untisalarm.repeatRinger.RingerManager;

import java.util.Objects;

/**
 * Receives the Yes and No actions of the "alarm already set" notification.
 */
public class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), NotifyManager.ACTION.ALARM_SET_ANYWAY.type)) {
            RingerManager.setAlarmFromPref(context, RingerManager.ACTION.NOTIFY_ACTION);
        }
        // This runs for every action received, so the notification closes whether or not the alarm
        // was set.
        NotifyManager.cancelNotification(context, NotifyManager.NOTIFICATION.ALARM_SET_ALREADY);
    }
}
