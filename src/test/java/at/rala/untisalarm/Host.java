package at.rala.untisalarm;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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
        long end = System.currentTimeMillis() + 20_000;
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
     * A tap: the click, then the main looper runs what it posted (ButterKnife's click listener
     * takes the next click only after that).
     */
    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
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
     * The message of the alert dialog on top, once one shows.
     */
    public static String waitForDialogMessage() {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
