/*
 * Tests three start-up paths under Robolectric. Creating UntisAlarmApp copies the stored last
 * alarm into the current one and creates one notification channel per NOTIFICATION value. Starting
 * MainActivity with the automatic alarm enabled and a future next alarm restarts the refresh. A
 * connectivity broadcast while no network is active shows the no-connection dialog.
 */
package at.rala.untisalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import at.rala.untisalarm.UntisAlarmApp.PREFS;
import at.rala.untisalarm.notify.NotifyManager.NOTIFICATION;
import at.rala.untisalarm.repeatRinger.RepeatManager;

import com.annimon.stream.Stream;

import java.util.HashSet;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(AppTestRunner.class)
public class UntisAlarmAppTest {

    private final UntisAlarmApp app = (UntisAlarmApp) RuntimeEnvironment.getApplication();

    @Test
    public void theStartKeepsTheLastAlarmAndCreatesTheChannels() {
        long last = new DateTime(2026, 12, 15, 6, 30).getMillis();
        UntisAlarmApp.sharedPreferences.edit().putLong(PREFS.LAST_ALARM.toString(), last).apply();
        // onCreate is run again by hand because the application instance was created before the
        // preference was written.
        app.onCreate();

        assertEquals(last, UntisAlarmApp.sharedPreferences.getLong(PREFS.CURRENT_ALARM.toString(), -1));
        // Channel ids are compared as sets of enum names: order is ignored, but a missing or extra
        // channel fails.
        assertEquals(new HashSet<>(Stream.of(NOTIFICATION.values()).map(Enum::name).toList()),
                new HashSet<>(Stream.of(app.getSystemService(NotificationManager.class).getNotificationChannels()).map(NotificationChannel::getId).toList()));
    }

    @Test
    public void mainActivityRestartsAStoredRefresh() {
        // A next alarm one day ahead of now, together with the enabled flag, is what the
        // activity's start acts on.
        UntisAlarmApp.sharedPreferences.edit().putBoolean(PREFS.ENABLED.toString(), true)
                .putLong(PREFS.NEXT_ALARM.toString(), DateTime.now().plusDays(1).getMillis()).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(RepeatManager.isAlarmRunning(app));
    }

    @Test
    public void aLostConnectionShowsTheNoConnectionDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no active network info the connection check sees the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Android hands a receiver that an activity registered that activity as its context
        // (Robolectric hands it the base context): deliver as Android does.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Walks every receiver the app registered and hands the broadcast only to those whose
        // filter lists the connectivity action.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasAction(change.getAction())) {
                registered.getBroadcastReceiver().onReceive(activity, change);
            }
        }

        // waitForDialogMessage idles the main looper until an alert dialog shows, so a dialog that
        // is posted rather than shown at once still counts.
        assertEquals(app.getString(R.string.error_noConnection_message), Host.waitForDialogMessage());
    }
}
