/*
 * Schedules the exact wake-up broadcast to RepeatBroadcastReceiver that refreshes the timetable at
 * the configured repeat hour and minute. The public start methods pick a date and a TYPE and all
 * pass into the private startAlarm. It skips scheduling when a matching PendingIntent exists and
 * the stored time still fits. Otherwise it sets the alarm and records its time under
 * REPEAT_ALARM_BROADCAST, which isRepeatTimeCorrect and Autostart read back. isAlarmRunning and
 * cancelAlarm work because they and getPendingIntent build the same intent with the same request
 * code.
 */
package at.rala.untisalarm.repeatRinger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import at.rala.untisalarm.UntisAlarmApp;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class RepeatManager {

    private final static String TAG = RepeatManager.class.getSimpleName();
    /**
     * Request code shared by getPendingIntent and isAlarmRunning. Both must match for the running
     * check to find the scheduled intent.
     */
    private final static int PENDING_INTENT_ID = 0;

    /**
     * Starts the first alarm<br />
     * - sets pendingIntent to refresh timetable at the repeat time<br />
     */
    public static void startFirstAlarm(Context c) {
        startAlarm(c, LocalDate.now(), TYPE.FIRST);
    }

    /***
     * sets an retry with no connection alarm pendingIntent<br />
     */
    public static void startNoConnectionAlarm(Context c) {
        startAlarm(c, LocalDate.now(), TYPE.NO_CONNECTION);
    }

    public static void startAlarmInNextMonth(Context c) {
        // Schedules one month ahead, with NEXT_MONTH so that the date check allows a month instead
        // of a day.
        startAlarm(c, LocalDate.now().plusMonths(1), TYPE.NEXT_MONTH);
    }

    public static void startAlarm(Context c) {
        startAlarm(c, LocalDate.now());
    }

    public static void startAlarm(Context c, LocalDate date) {
        startAlarm(c, date, TYPE.NORMAL);
    }

    /**
     * Starts a new broadcast at the repeat time of the given date to refresh
     *
     * @return false if alarm is already running, true if a new alarm was set
     */
    private static boolean startAlarm(Context c, LocalDate date, TYPE type) {

        // Logs the four stored times; a missing key reads as -1 and prints as the epoch.
        Log.d(TAG, "last: " +
                new DateTime(UntisAlarmApp.sharedPreferences.getLong(
                        UntisAlarmApp.PREFS.LAST_ALARM.toString(), -1))
                        .toString(UntisAlarmApp.FORMAT.DATE_TIME.toString()));
        Log.d(TAG, "current: " +
                new DateTime(UntisAlarmApp.sharedPreferences.getLong(
                        UntisAlarmApp.PREFS.CURRENT_ALARM.toString(), -1))
                        .toString(UntisAlarmApp.FORMAT.DATE_TIME.toString()));
        Log.d(TAG, "next: " +
                new DateTime(UntisAlarmApp.sharedPreferences.getLong(
                        UntisAlarmApp.PREFS.NEXT_ALARM.toString(), -1))
                        .toString(UntisAlarmApp.FORMAT.DATE_TIME.toString()));
        Log.d(TAG, "repeat: " +
                new DateTime(UntisAlarmApp.sharedPreferences.getLong(
                        UntisAlarmApp.PREFS.REPEAT_ALARM_BROADCAST.toString(), -1))
                        .toString(UntisAlarmApp.FORMAT.DATE_TIME.toString()));

        // With a repeat time of 18:00 and a call at 20:00, FIRST, NO_CONNECTION and NEXT_MONTH
        // move the alarm to 18:00 the next day. NORMAL keeps today's 18:00, which AlarmManager
        // delivers right away.
        DateTime alarmTime = getRepeatDateTime(date);
        //starts alarm the next day if the alarm should already be triggered
        if (alarmTime.isBefore(DateTime.now()) && type != TYPE.NORMAL) {
            alarmTime = alarmTime.plusDays(1);
        }

        //check if running
        if (isAlarmRunning(c) && isRepeatTimeCorrect(type)) {
            Log.d(TAG, "Service already running");
            return false;
        }

        // Reaching this point means no scheduled intent exists or the stored time no longer fits.
        // getPendingIntent cancels the old intent, so an earlier alarm cannot also fire.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // From API 23 the alarm also fires in idle mode. Both branches use wall-clock time and
        // wake the device.
        if (23 <= Build.VERSION.SDK_INT) {
            am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmTime.getMillis(),
                    getPendingIntent(c));
        } else {
            am.setExact(
                    AlarmManager.RTC_WAKEUP,
                    alarmTime.getMillis(),
                    getPendingIntent(c));
        }

        Log.d(TAG, "Start Alarm at " + alarmTime.toString(UntisAlarmApp.FORMAT.DATE_TIME.toString()));

        // Records the scheduled time for isRepeatTimeCorrect and Autostart.
        UntisAlarmApp.sharedPreferences.edit()
                .putLong(UntisAlarmApp.PREFS.REPEAT_ALARM_BROADCAST.toString(), alarmTime.getMillis())
                .apply();
        // All public overloads ignore this return value.
        return true;
    }

    /**
     * Cancels the next Alarm check, if already canceled it does nothing
     */
    public static void cancelAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancels both the alarm and the intent itself, so a later isAlarmRunning finds nothing.
        if (isAlarmRunning(c)) {
            PendingIntent pi = getPendingIntent(c);
            am.cancel(pi);
            pi.cancel();
            Log.d(TAG, "Cancel Alarm");
            // Logs the check again so the log shows it now reports false.
            isAlarmRunning(c);
        } else {
            Log.d(TAG, "Service already canceled");
        }
    }

    /**
     * Checks if alarm is already running
     */
    public static boolean isAlarmRunning(Context c) {
        Intent intent = new Intent(c, RepeatBroadcastReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating an intent, so an existing matching
        // intent stands for a scheduled alarm.
        PendingIntent sender = PendingIntent.getBroadcast(c,
                PENDING_INTENT_ID,
                intent,
                PendingIntent.FLAG_NO_CREATE
        );
        boolean alarmRunning = sender != null;
        Log.d(TAG, "isAlarmRunning:" + alarmRunning);
        return alarmRunning;
    }

    /**
     * Checks if the refresh pendingIntent is set at the repeat time within the next day
     */
    protected static boolean isRepeatTimeCorrect() {
        return isRepeatTimeCorrect(TYPE.NORMAL);
    }

    /**
     * Checks if the refresh pendingIntent is set at the repeat time within the next day,
     * or within the next month for {@link TYPE#NEXT_MONTH}
     */
    protected static boolean isRepeatTimeCorrect(TYPE type) {

        // Example: the repeat time is 18:00, the stored value is day D at 18:00 and the next alarm
        // is D+1 at 07:00. At D 12:00 the time matches, and D 18:00 lies between now and D+2
        // 07:00, so the result is true. At D 19:00 now is past it, so the result is false.
        DateTime repeatTime = new DateTime(UntisAlarmApp.sharedPreferences.getLong(
                UntisAlarmApp.PREFS.REPEAT_ALARM_BROADCAST.toString(), -1));
        // A missing NEXT_ALARM reads as the epoch, so the upper bound lies in the past and the
        // date check fails.
        DateTime nextAlarm = new DateTime(UntisAlarmApp.sharedPreferences.getLong(
                UntisAlarmApp.PREFS.NEXT_ALARM.toString(), -1));
        LocalTime targetTime = getRepeatTime();
        // Only hour and minute are compared, so after the repeat setting changes, the stored alarm
        // counts as wrong and is scheduled again.
        boolean isTimeCorrect =
                repeatTime.getHourOfDay() == targetTime.getHourOfDay()
                && repeatTime.getMinuteOfHour() == targetTime.getMinuteOfHour();
        boolean isDateCorrect;
        if (type == TYPE.NEXT_MONTH) {
            isDateCorrect = DateTime.now().isBefore(repeatTime)
                    && repeatTime.isBefore(nextAlarm.plusMonths(1));
        } else {
            isDateCorrect = DateTime.now().isBefore(repeatTime)
                    && repeatTime.isBefore(nextAlarm.plusDays(1));
        }
        boolean isRepeatTimeCorrect = isTimeCorrect && isDateCorrect;
        if (!isTimeCorrect) {
            Log.d(TAG, "isTimeCorrect:false");
        }
        if (!isDateCorrect) {
            Log.d(TAG, "isDateCorrect:false");
        }
        Log.d(TAG, "isRepeatTimeCorrect:" + isRepeatTimeCorrect);
        return isRepeatTimeCorrect;
    }

    protected static PendingIntent getPendingIntent(Context c) {
        // FLAG_CANCEL_CURRENT cancels any matching intent before making a new one, so each call
        // returns a fresh intent.
        return PendingIntent.getBroadcast(c,
                PENDING_INTENT_ID,
                new Intent(c, RepeatBroadcastReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static LocalTime getRepeatTime() {
        // Falls back to REPEAT_H and REPEAT_M when no repeat time has been stored.
        int hour = UntisAlarmApp.sharedPreferences.getInt(
                UntisAlarmApp.PREFS.REPEAT_HOUR.toString(), UntisAlarmApp.REPEAT_H);
        int minute = UntisAlarmApp.sharedPreferences.getInt(
                UntisAlarmApp.PREFS.REPEAT_MINUTE.toString(), UntisAlarmApp.REPEAT_M);
        return new LocalTime(hour, minute);
    }

    public static DateTime getRepeatDateTime(LocalDate date) {
        // A null date means today.
        if (date == null) {
            date = LocalDate.now();
        }
        return date.toDateTime(getRepeatTime());
    }

    /**
     * Only NORMAL keeps a repeat time that has already passed, and only NEXT_MONTH widens the date
     * check to a month.
     */
    protected enum TYPE {
        FIRST,
        NORMAL,
        NO_CONNECTION,
        NEXT_MONTH,
    }
}
