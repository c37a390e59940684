/*
 * Presents the outcomes of setting an alarm to the user as Android notifications. The
 * no-connection case can instead use a dialog or a toast. Each public show method starts from the
 * shared builder in getNotificationBuilder, fills in title, text and style, and posts through
 * notify. notify ties the notification to the channel named after its NOTIFICATION constant and
 * uses that constant's id. The success and warning methods first cancel any failure notification,
 * so a later good result removes a stale error. On API 26 and up, createNotificationChannels must
 * run before anything is posted, so that the channel ids used by notify exist.
 */
package at.rala.untisalarm.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import at.rala.untisalarm.MainActivity;
import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;
import at.rala.untisalarm.repeatRinger.RingerManager;

import org.joda.time.DateTime;

public class NotifyManager {

    private final static String TAG = NotifyManager.class.getSimpleName();
    /**
     * Group key given only to failure notifications, each posted as a member rather than a
     * summary.
     */
    private final static String GROUP = "refreshAlarmFailed";
    /**
     * Request code shared by the content intent and both action broadcasts. They stay distinct
     * PendingIntents because their intents differ in target or in action.
     */
    private final static int PENDING_INTENT_ID = 1;

    /**
     * Creates all notifications channels for API>=26
     */
    public static void createNotificationChannels(Context c) {
        // Channels exist only from API 26. Each channel id is a NOTIFICATION name, the same string
        // notify later passes to setChannelId. Only the failure channel is high importance; the
        // other four are low.
        if (26 <= Build.VERSION.SDK_INT) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            NotificationChannel nc = new NotificationChannel(NOTIFICATION.ALARM_SET_DONE.name(),
                    c.getString(R.string.notify_alarm_set_done_name),
                    NotificationManager.IMPORTANCE_LOW);
            applyDefaultNotificationChannelAttributes(nc);
            nc.setDescription(c.getString(R.string.notify_alarm_set_done_description));
            nm.createNotificationChannel(nc);

            nc = new NotificationChannel(
                    NOTIFICATION.ALARM_SET_ALREADY.name(),
                    c.getString(R.string.notify_alarm_set_already_name),
                    NotificationManager.IMPORTANCE_LOW);
            applyDefaultNotificationChannelAttributes(nc);
            nc.setDescription(c.getString(R.string.notify_alarm_set_already_description));
            nm.createNotificationChannel(nc);

            nc = new NotificationChannel(NOTIFICATION.ALARM_SET_FAILED.name(),
                    c.getString(R.string.notify_alarm_set_failed_name),
                    NotificationManager.IMPORTANCE_HIGH);
            applyDefaultNotificationChannelAttributes(nc);
            nc.setDescription(c.getString(R.string.notify_alarm_set_failed_description));
            nm.createNotificationChannel(nc);

            nc = new NotificationChannel(
                    NOTIFICATION.ALARM_NOT_IN_NEXT_TIME.name(),
                    c.getString(R.string.notify_alarm_not_in_next_time_name),
                    NotificationManager.IMPORTANCE_LOW);
            applyDefaultNotificationChannelAttributes(nc);
            nc.setDescription(c.getString(R.string.notify_alarm_not_in_next_time_description));
            nm.createNotificationChannel(nc);

            nc = new NotificationChannel(
                    NOTIFICATION.ALARM_NOTHING_FOUND_IN_NEXT_MONTH.name(),
                    c.getString(R.string.notify_alarm_nothing_found_in_next_month_name),
                    NotificationManager.IMPORTANCE_LOW);
            applyDefaultNotificationChannelAttributes(nc);
            nc.setDescription(c.getString(R.string.notify_alarm_nothing_found_in_next_month_description));
            nm.createNotificationChannel(nc);
        }
    }

    /**
     *
     * Shows that the alarm could not be set as
     * <br /> - dialog
     * <br /> - notification
     * <br /> - toast
     */
    public static void showSetAlarmNoConnection(Context c, RingerManager.ACTION action) {
        // The dialog wins over the notification, which wins over the toast, so an action with both
        // flags set shows only the dialog. The dialog branch needs a context that can host a
        // window, such as an activity.
        if (action.showAlert) {
            new AlertDialog.Builder(c)
                    .setTitle(R.string.error_firstValidLesson_title)
                    .setMessage(R.string.error_firstValidLesson_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        } else if (action.showNotify) {
            // The returned constant is not used here.
            NotifyManager.showAlarmSetFailed(c);
        } else {
            Toast.makeText(c, R.string.error_firstValidLesson_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * shows a success has been set for the next alarm
     */
    public static void showAlarmSet(Context c, DateTime dateTime) {
        // A success supersedes an earlier failure, so the failure notification is removed before
        // posting.
        cancelNotification(c, NOTIFICATION.ALARM_SET_FAILED);
        Notification.Builder b = getNotificationBuilder(c);
        b.setContentTitle(c.getString(R.string.alarm_set_title));

        String alarmDone;
        // Without a time, the generic text is used. Otherwise the time is rendered with the
        // TIME_DATE pattern and inserted into the format string.
        if (dateTime == null) {
            alarmDone = c.getString(R.string.alarm_set_done);
        } else {
            alarmDone = String.format(c.getString(R.string.alarm_set_done_time),
                    dateTime.toString(UntisAlarmApp.FORMAT.TIME_DATE.toString()));
        }
        b.setContentText(alarmDone).setTicker(alarmDone);
        b.setStyle(new Notification.BigTextStyle().bigText(alarmDone));
        notify(c, NOTIFICATION.ALARM_SET_DONE, b);
    }

    /**
     * Shows an Alarm already set notification with Options (set alarm|dismiss alarm)
     */
    public static void showAlarmAlreadySet(Context c) {
        cancelNotification(c, NOTIFICATION.ALARM_SET_FAILED);
        Notification.Builder b = getNotificationBuilder(c);
        b.setContentTitle(c.getString(R.string.alarm_set_title));

        // The resource text is parsed as HTML into styled text before it is used as content,
        // ticker and big text.
        Spanned text = Html.fromHtml(c.getString(R.string.alarm_warning_alreadySet));
        b.setContentText(text).setTicker(text);
        b.setStyle(new Notification.BigTextStyle().bigText(text));
        // Replaces the SERVICE category set by getNotificationBuilder.
        if (21 <= Build.VERSION.SDK_INT) {
            b.setCategory(Notification.CATEGORY_ERROR);
        }

        // Yes and no each send a broadcast to NotifyReceiver, with their ACTION type as the intent
        // action.
        b.addAction(R.drawable.action_check,
                c.getString(android.R.string.yes),
                getPendingAction(c, ACTION.ALARM_SET_ANYWAY));
        b.addAction(R.drawable.action_close,
                c.getString(android.R.string.no),
                getPendingAction(c, ACTION.ALARM_DO_NOT_SET));
        notify(c, NOTIFICATION.ALARM_SET_ALREADY, b);
    }

    /**
     * shows an error that the next alarm could not be set
     */
    public static NOTIFICATION showAlarmSetFailed(Context c) {
        // Unlike the other show methods, this one cancels nothing. It returns its constant so a
        // caller can later pass it to cancelNotification.
        Notification.Builder b = getNotificationBuilder(c);
        b.setDefaults(Notification.DEFAULT_VIBRATE);

        // Set the info for the views that show in the notification panel.
        b.setContentTitle(c.getString(R.string.error_firstValidLesson_title));

        String message = c.getString(R.string.error_firstValidLesson_message);
        b.setContentText(message).setTicker(message);
        b.setStyle(new Notification.BigTextStyle().bigText(message));

        // Grouping needs API 20. setGroupSummary(false) marks this notification as a member of the
        // group, not its summary.
        if (20 <= Build.VERSION.SDK_INT) {
            b.setGroup(GROUP).setGroupSummary(false);
        }

        if (21 <= Build.VERSION.SDK_INT) {
            b.setCategory(Notification.CATEGORY_ERROR);
        }

        notify(c, NOTIFICATION.ALARM_SET_FAILED, b);
        return NOTIFICATION.ALARM_SET_FAILED;
    }

    /**
     * shows a warning that the next alarm is not within the next time
     */
    public static void showAlarmNotInNextTime(Context c, DateTime dateTime) {
        // dateTime is dereferenced without a null check, so it must be non-null here, unlike in
        // showAlarmSet. It is formatted with DATE_TIME and the result is parsed as HTML.
        cancelNotification(c, NOTIFICATION.ALARM_SET_FAILED);
        Notification.Builder b = getNotificationBuilder(c);
        b.setContentTitle(c.getString(R.string.alarm_set_title));

        Spanned notInNextTime = Html.fromHtml(String.format(c.getString(R.string.alarm_warning_notInNextTime),
                dateTime.toString(UntisAlarmApp.FORMAT.DATE_TIME.toString())));
        b.setContentText(notInNextTime).setTicker(notInNextTime);
        b.setStyle(new Notification.BigTextStyle().bigText(notInNextTime));
        notify(c, NOTIFICATION.ALARM_NOT_IN_NEXT_TIME, b);
    }

    /**
     * Shows a warning that nothing was found in the next month
     */
    public static void showNothingFoundInNextMonth(Context c) {
        // A finished search replaces any earlier failure, so the failure notification is cleared
        // first.
        cancelNotification(c, NOTIFICATION.ALARM_SET_FAILED);
        Notification.Builder b = getNotificationBuilder(c);
        b.setContentTitle(c.getString(R.string.error_nothingInNextMonth_title));

        String text = c.getString(R.string.error_nothingInNextMonth_message);
        b.setContentText(text).setTicker(text);
        b.setStyle(new Notification.BigTextStyle().bigText(text));
        notify(c, NOTIFICATION.ALARM_NOTHING_FOUND_IN_NEXT_MONTH, b);
    }

    /**
     * cancels a specific notification
     */
    public static void cancelNotification(Context c, NOTIFICATION notification) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids come from the enum, so this removes only the notification of that one kind.
        nm.cancel(notification.id);
    }

    /**
     * sets all default attributes to the notification channel
     */
    private static void applyDefaultNotificationChannelAttributes(NotificationChannel nc) {
        // Repeats the API check so the channel calls stay guarded wherever this helper is called
        // from.
        if (26 <= Build.VERSION.SDK_INT) {
            nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nc.enableVibration(true);
            nc.enableLights(true);
        }
    }

    /**
     * Gets the default notification builder
     */
    private static Notification.Builder getNotificationBuilder(Context c) {
        // The PendingIntent that opens the main activity. Notifications still shown share it, so
        // it is updated, not cancelled.
        PendingIntent contentIntent = PendingIntent.getActivity(c, PENDING_INTENT_ID,
                new Intent(c.getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 26 and up this builder has no channel yet; notify adds it. Every builder made
        // here therefore has to be posted through notify.
        Notification.Builder b = new Notification.Builder(c)
                .setSmallIcon(R.drawable.ic_stat_name);
        // Tapping the notification opens MainActivity and dismisses the notification.
        b.setAutoCancel(true);
        b.setContentIntent(contentIntent);
        // Public visibility shows the full content on the lock screen. SERVICE is only the default
        // category; the warning and failure methods overwrite it with ERROR.
        if (21 <= Build.VERSION.SDK_INT) {
            b.setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_SERVICE);
        }
        return b;
    }

    /**
     * builds and sends a notification
     */
    private static void notify(Context c, NOTIFICATION notification, Notification.Builder b) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (26 <= Build.VERSION.SDK_INT) {
            // The channel id is the constant's name, matching the channels made in
            // createNotificationChannels.
            b.setChannelId(notification.name());
        }
        // Posting again with the same id replaces the earlier notification of that kind, so each
        // kind appears at most once.
        nm.notify(notification.id, b.build());
    }

    /**
     * Generates the pending intents to confirm/cancel alarm setting
     */
    private static PendingIntent getPendingAction(Context c, ACTION action) {
        // The action string is what keeps the yes and no PendingIntents apart under the same
        // request code. FLAG_CANCEL_CURRENT discards an earlier intent with the same action, so
        // only the newest one is valid.
        Intent intent = new Intent(c, NotifyReceiver.class);
        intent.setAction(action.type);
        return PendingIntent.getBroadcast(
                c,
                PENDING_INTENT_ID,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Each constant's id is its notification id and its name is its channel id, so renaming a
     * constant changes its channel. The ids must stay distinct, or one kind would replace another.
     */
    public enum NOTIFICATION {
        ALARM_SET_DONE(0),
        ALARM_SET_ALREADY(1),
        ALARM_SET_FAILED(2),
        ALARM_NOT_IN_NEXT_TIME(3),
        ALARM_NOTHING_FOUND_IN_NEXT_MONTH(4);
        public final int id;
        NOTIFICATION(int id) {
            this.id = id;
        }
    }

    /**
     * type is used as the intent action of the broadcasts for the already-set choices.
     */
    public enum ACTION {
        /**
         * interaction if alarm already set
         */
        ALARM_DO_NOT_SET("alarm_do_not_set"),
        ALARM_SET_ANYWAY("alarm_set_anyway");
        public final String type;
        ACTION(String type) {
            this.type = type;
        }
    }
}
