package at.rala.untisalarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import at.rala.untisalarm.UntisAlarmApp.PREFS;
import at.rala.untisalarm.fragment.PreferenceFragment;
import at.rala.untisalarm.repeatRinger.RepeatBroadcastReceiver;

import net.callelix.android.support.preference.MultiSelectListPreference;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import timetable.TimetableServer;

/**
 * What the tests need of the host: the timetable server stand-in running, and time for the
 * answers to reach the main thread.
 */
public final class Host {

    private Host() {
    }

    private static Process server;

    /**
     * Starts the stand-in as a program of its own, unless one already listens, and waits for it.
     * (In Robolectric's JVM, Conscrypt leads the security providers, which a server there can't use.)
     */
    public static synchronized void startServer() {
        if (server != null || listening()) {
            return;
        }
        try {
            server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.keyStore"),
                    "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.keyStorePassword"),
                    "-cp", System.getProperty("java.class.path"), TimetableServer.class.getName())
                    .inheritIO().start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60_000;
        while (!listening()) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new AssertionError("the timetable server did not start");
            }
            sleep();
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Types into the login screen and presses Login.
     */
    public static void logIn(MainActivity activity, String school, String user, String password) {
        ((Spinner) activity.findViewById(R.id.login_server)).setSelection(UntisAlarmApp.servers.indexOf("erato.webuntis.com"));
        ((EditText) activity.findViewById(R.id.login_school)).setText(school);
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        click(activity.findViewById(R.id.login_button));
    }

    /**
     * MainActivity with the settings screen of a user of demoschool, logged in from the app's
     * start, once its lists are loaded.
     */
    public static ActivityController<MainActivity> loggedIn(String user, String password) {
        startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        logIn(activity, "demoschool", user, password);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PreferenceFragment);
        PreferenceFragment settings = (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        MultiSelectListPreference subjects = settings.findPreference(PREFS.IGNORED_SUBJECTS.toString());
        waitUntil(() -> subjects.getEntries().length > 0);
        return controller;
    }

    public static PreferenceFragment settings(String user, String password) {
        return (PreferenceFragment) loggedIn(user, password).get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * When the scheduled refresh (the broadcast to RepeatBroadcastReceiver) fires, or null.
     */
    public static DateTime refresh(Context context) {
        ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        if (alarm == null) {
            return null;
        }
        assertEquals(RepeatBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return new DateTime(alarm.triggerAtTime);
    }

    /**
     * A tap: the click, then the main looper runs what it posted (ButterKnife's click listener
     * takes the next click only after that).
     */
    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until done holds, for at most a minute (a new machine loads and instruments Android slowly).
     */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            sleep();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The alert dialog on top, once one shows.
     */
    public static AlertDialog alertDialog() {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The message of the alert dialog on top, once one shows.
     */
    public static String waitForDialogMessage() {
        return ((TextView) alertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
