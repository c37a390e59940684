package at.rala.untisalarm.repeatRinger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import at.rala.untis.model.TimetableElement;
import at.rala.untis.service.UntisService;
import at.rala.untisalarm.MainActivity;
import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;
import at.rala.untisalarm.UntisAlarmApp.ApiCalls.FirstValidLessonCallback;
import at.rala.untisalarm.UntisAlarmApp.FORMAT;
import at.rala.untisalarm.UntisAlarmApp.MODES;
import at.rala.untisalarm.UntisAlarmApp.PREFS;
import at.rala.untisalarm.notify.NotifyManager;

import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import retrofit2.Call;

import static at.rala.untisalarm.UntisAlarmApp.isOffline;
import static at.rala.untisalarm.UntisAlarmApp.sharedPreferences;

/**
 * Class for setting the alarm dynamically.
 * It supports multiple Actions.
 */
public class RingerManager {
    /**
     * The two flags pick how each outcome is reported: showAlert uses dialogs, otherwise
     * showNotify uses notifications, and with neither set a toast or a direct re-set is used.
     */
    public enum ACTION {
        /**
         * Called if started by a {@link Activity} | not fail silent
         */
        UI("ui", true, false),
        /**
         * Method was called by the manual notification | fail silent (show notification instead of alert)
         */
        NOTIFY_REPEAT("notify_repeat", false, true),
        /**
         * Method was called by the manual notification | fail silent
         *
         * @see #NOTIFY_REPEAT
         */
        NOTIFY_ACTION("notify_action", false, false);

        /**
         * An identifier for the method call
         */
        public final String action;
        /**
         * Show an Alert on call
         */
        public final boolean showAlert;
        /**
         * Show a notification instead of an alert; only checked when showAlert is false.
         */
        public final boolean showNotify;

        ACTION(String action, boolean showAlert, boolean showNotify) {
            this.action = action;
            this.showAlert = showAlert;
            this.showNotify = showNotify;
        }
    }

    public static final String TAG = RingerManager.class.getSimpleName();

    /**
     * method for setting an alarm. It loads all params needed from shared prefs.
     * For this is used {@link #setAlarm(Context, ACTION, long, int, int, int, Set, boolean)}.
     * {@link #setAlarm(Context, ACTION, long, int, int, int, Set, boolean)} is called with skipRingDlg = false
     *
     * @param context Context
     * @param action  ALARM action
     */
    public static void setAlarmFromPref(Context context, ACTION action) {
        // With skipRingDlg false, EXTRA_SKIP_UI becomes true, so the clock app sets the alarm
        // without showing its screen.
        setAlarmFromPref(context, action, false);
    }

    /**
     * method for setting an alarm. It loads all params needed from shared prefs. For this is used {@link #setAlarm(Context, ACTION, long, int, int, int, Set, boolean)}
     *
     * @param context     Context
     * @param action      ALARM action
     * @param skipRingDlg {@link #setAlarm(Context, ACTION, long, int, int, int, Set, boolean)}'s skipRingDlg param
     */
    public static void setAlarmFromPref(Context context, ACTION action, boolean skipRingDlg) {
        // Any stored mode other than CLASS selects TEACHER; a missing mode counts as CLASS.
        int type = (Objects.equals(sharedPreferences.getString(PREFS.MODE.toString(), MODES.CLASS.toString()),
                MODES.CLASS.toString()) ? UntisService.TYPES.CLASS : UntisService.TYPES.TEACHER).getId();
        String sourceString = sharedPreferences.getString(PREFS.MODE_SOURCE.toString(), "-1");
        // A missing value becomes -1; a stored non-numeric string makes parseLong throw
        // NumberFormatException.
        long source = Long.parseLong(sourceString != null ? sourceString : "-1");

        // Defaults give an alarm 1 h 30 min before the first lesson, e.g. lesson 08:00 gives
        // 06:30.
        int hourBefore = sharedPreferences.getInt(PREFS.HOUR.toString(), UntisAlarmApp.DIF_H);
        int minuteBefore = sharedPreferences.getInt(PREFS.MINUTE.toString(), UntisAlarmApp.DIF_M);

        // Null when never saved; it is passed on unchanged to the lesson lookup.
        Set<String> ignoredSubjects = sharedPreferences.getStringSet(
                PREFS.IGNORED_SUBJECTS.toString(), null);

        setAlarm(context, action, source, type, hourBefore, minuteBefore, ignoredSubjects, skipRingDlg);
    }

    /**
     * When offline, a retry is scheduled and no lesson is looked up; when online, the lookup is
     * asynchronous and every outcome is handled in the callback.
     */
    private static void setAlarm(final Context context, final ACTION action,
                                 long source, int type,
                                 final int hourBefore, final int minuteBefore,
                                 Set<String> ignoredSubjects, boolean skipRingDlg) {
        // Only UI calls get a progress dialog; it stays null otherwise, so the offline branch and
        // each callback check for null before dismissing.
        final ProgressDialog progressDialog;
        if (action.showAlert) {
            progressDialog = ProgressDialog.show(context,
                    context.getString(R.string.pref_alarm_refresh_title),
                    context.getString(R.string.loading),
                    true, false);
        } else {
            progressDialog = null;
        }

        // One retry after 100 ms; the sleep blocks the calling thread.
        if (isOffline(context)) {
            //wait briefly before checking the connection again
            SystemClock.sleep(100);
        }

        if (isOffline(context)) {
            if (progressDialog != null)
                progressDialog.dismiss();
            NotifyManager.showSetAlarmNoConnection(context, action);

            // A missing entry gives -1 ms, a date around the epoch, so wasSetToday is then false.
            DateTime lastSet = new DateTime(
                    sharedPreferences.getLong(PREFS.REPEAT_ALARM_BROADCAST.toString(),
                            -1));
            boolean wasSetToday = lastSet.toLocalDate().isEqual(LocalDate.now())
                    && lastSet.toLocalTime().isEqual(RepeatManager.getRepeatTime());

            // The repeat alarm is started only when now matches the repeat time exactly and the
            // repeat broadcast was not recorded for that time today; otherwise the no-connection
            // alarm is scheduled.
            if (RepeatManager.getRepeatTime().isEqual(LocalTime.now()) && !wasSetToday) {
                RepeatManager.startAlarm(context);
            } else {
                RepeatManager.startNoConnectionAlarm(context);
            }
        } else {
            // Every path below dismisses the progress dialog and schedules a follow-up check
            // through RepeatManager.
            FirstValidLessonCallback callback = new FirstValidLessonCallback() {
                @Override
                public void onFound(TimetableElement element) {
                    Log.i(TAG, element.toString());
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    DateTime startDateTime = element.getStartDateTime();
                    // Example: lesson 08:00 with hourBefore 1 and minuteBefore 30 gives 06:30 the
                    // same day.
                    DateTime dateTime = startDateTime.minusHours(hourBefore)
                            .minusMinutes(minuteBefore);

                    // A time equal to now also counts as passed.
                    if (!dateTime.isAfter(DateTime.now())) {
                        //error, alarm time has already passed
                        RepeatManager.startFirstAlarm(context);

                        Log.wtf(TAG, "case not handled: alarm time passed");
                        Log.wtf(TAG, element.toString());
                        Log.wtf(TAG, dateTime.toString(FORMAT.DATE_TIME.toString()));

                        if (action.showAlert) {
                            //show error
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.error_firstValidLesson_title)
                                    .setMessage(element.toString())
                                    .setPositiveButton(android.R.string.ok,
                                            (dialog, whichButton) -> dialog.dismiss()).create().show();
                        } else if (action.showNotify) {
                            NotifyManager.showAlarmSetFailed(context);
                        }
                    } else {
                        /*alarm time is within the next day*/
                        if (dateTime.isBefore(DateTime.now().plusDays(1))) {
                            //check if already set
                            if (dateTime.toDate().getTime() != sharedPreferences
                                    .getLong(PREFS.CURRENT_ALARM.toString(), -1)) {
                                //set alarm here
                                setAlarmWithIntent(context, action, dateTime, skipRingDlg);
                            } else {
                                //show dialog
                                if (action.showAlert) {
                                    // Reached only when the computed time matches CURRENT_ALARM to
                                    // the millisecond.
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.alarm_set_title)
                                            .setMessage(Html.fromHtml(
                                                    context.getString(R.string.alarm_warning_alreadySet)))
                                            .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                                                // Yes sends the intent again, although the same time
                                                // is already stored.
                                                setAlarmWithIntent(context, action, dateTime,
                                                        skipRingDlg);
                                            })
                                            .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
                                                //if no was clicked, set a new alarm for tomorrow
                                                RepeatManager.startFirstAlarm(context);

                                                dialogInterface.dismiss();
                                            })
                                            .create()
                                            .show();
                                } else if (action.showNotify) {
                                    // The alarm is not sent again; only the next check is
                                    // scheduled.
                                    RepeatManager.startFirstAlarm(context);

                                    NotifyManager.showAlarmAlreadySet(context);
                                } else {
                                    //notify user
                                    if (action == ACTION.NOTIFY_ACTION) {
                                        //called by manual notify action -> user wants to set the alarm again
                                        setAlarmWithIntent(context, action, dateTime, skipRingDlg);

                                        // NOTIFY_ACTION re-sends the alarm even though it matches
                                        // CURRENT_ALARM.
                                        Toast.makeText(context, R.string.alarm_set_done,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // None of the three ACTION values reaches this branch: UI
                                        // has showAlert, NOTIFY_REPEAT has showNotify, and
                                        // NOTIFY_ACTION is handled above.
                                        RepeatManager.startFirstAlarm(context);

                                        //this should currently never be called
                                        //will be called if new case is implemented (check #setAlarm)
                                        Log.wtf(TAG, "through action nothing showed | alarm set tomorrow");
                                    }
                                }
                            }
                        } else {
                            // Here NEXT_ALARM receives the lesson start, while setAlarmWithIntent
                            // stores the alarm time under the same key.
                            Log.i(TAG, "date is after current timestamp +1d");
                            //next lesson is more than a day away -> check again the day before it

                            //add log to prefs
                            sharedPreferences.edit()
                                    .putLong(PREFS.NEXT_ALARM.toString(), startDateTime.getMillis())
                                    .apply();

                            // Check again on the day before the lesson, e.g. a lesson on the 10th
                            // schedules a check for the 9th.
                            RepeatManager.startAlarm(context, startDateTime.minusDays(1).toLocalDate());

                            if (action.showAlert) {
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.alarm_set_title)
                                        .setMessage(
                                                Html.fromHtml(String.format(
                                                        context.getString(R.string.alarm_warning_notInNextTime),
                                                        startDateTime.toString(FORMAT.DATE_TIME.toString()))))
                                        .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                                            dialog.dismiss();
                                        })
                                        .create()
                                        .show();
                            } else if (action.showNotify) {
                                NotifyManager.showAlarmNotInNextTime(context, dateTime);
                            } else {
                                Toast.makeText(context,
                                        Html.fromHtml(
                                                String.format(
                                                        context.getString(R.string.alarm_warning_notInNextTime),
                                                        dateTime.toString(FORMAT.DATE_TIME.toString()))),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                @Override
                public void onNothingFoundInNextMonth(Call<?> sender) {
                    Log.w(TAG, "nothing found in the next month");

                    // Scheduled before any feedback, so the next check runs whatever the user does
                    // with the dialog.
                    RepeatManager.startAlarmInNextMonth(context);

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    if (action.showAlert) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.error_nothingInNextMonth_title)
                                .setMessage(R.string.error_nothingInNextMonth_message)
                                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss()).create().show();
                    } else if (action.showNotify) {
                        NotifyManager.showNothingFoundInNextMonth(context);
                    } else {
                        Toast.makeText(context, R.string.error_nothingInNextMonth_message, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Call<?> sender, String error) {
                    Log.e(TAG, String.valueOf(error));

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // On any error the regular first alarm is scheduled so checking continues.
                    RepeatManager.startFirstAlarm(context);

                    if (action.showAlert) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.error_firstValidLesson_title)
                                .setMessage(R.string.error_firstValidLesson_message)
                                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                                    dialog.dismiss();
                                }).create()
                                .show();
                    } else if (action.showNotify) {
                        NotifyManager.showAlarmSetFailed(context);
                    } else {
                        Toast.makeText(context, R.string.error_firstValidLesson_message, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // Returns at once; the progress dialog stays up until one of the callbacks runs.
            UntisAlarmApp.ApiCalls.loadFirstValidLesson(source, type, ignoredSubjects, callback);
        }
    }

    /**
     * method for super easy setting an alarm with system API
     *
     * @param context     Context used to start the alarm intent
     * @param dateTime    the time to set as alarm
     * @param skipRingDlg if true, the alarm app's UI is shown instead of being skipped
     */
    private static void setAlarmWithIntent(Context context, RingerManager.ACTION action, DateTime dateTime,
                                           boolean skipRingDlg) {
        // The label carries only the date, since hour and minute are separate extras.
        String message = context.getString(R.string.app_name) + ": " +
                dateTime.toString(FORMAT.DATE.toString());
        // An empty default is passed as the ringtone when none was chosen.
        String ringtone = sharedPreferences.getString(PREFS.RINGTONE.toString(), "");

        //set intent to set alarm
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);

        // Inverted: skipRingDlg true shows the clock app's screen, false skips it.
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, !skipRingDlg);
        // ACTION_SET_ALARM carries no date, so the alarm rings at the next occurrence of this hour
        // and minute; that is why only times within the next day reach this method.
        intent.putExtra(AlarmClock.EXTRA_HOUR, dateTime.getHourOfDay());
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, dateTime.getMinuteOfHour());
        // The LAST_ALARM entry below reads the stored CURRENT_ALARM before this alarm's millis
        // replace it, so it keeps the previous time.
        intent.putExtra(AlarmClock.EXTRA_RINGTONE, ringtone);

        //set new log entries
        sharedPreferences.edit()
                .putLong(PREFS.LAST_ALARM.toString(),
                        sharedPreferences.getLong(PREFS.CURRENT_ALARM.toString(), -1))
                .putLong(PREFS.CURRENT_ALARM.toString(), dateTime.getMillis())
                .putLong(PREFS.NEXT_ALARM.toString(), dateTime.getMillis())
                .apply();

        // The flag is added only for a context other than MainActivity with skipRingDlg false;
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context.
        if (!(context instanceof MainActivity) && !skipRingDlg) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        //start intent
        context.startActivity(intent);

        // Schedules the next check on the alarm's own date.
        RepeatManager.startAlarm(context, dateTime.toLocalDate());

        if (action.showNotify) {
            NotifyManager.showAlarmSet(context, dateTime);
        }
    }
}
