package at.rala.untisalarm;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, with Robolectric as Android and the timetable server stand-in running: it
 * creates UntisAlarmApp, launches MainActivity as the launcher would and prints what the screen
 * shows. Given -Dschool, -Duser and -Dpassword (and -Dserver), it types them into the login screen,
 * presses Login and prints the screen that follows. Run by the README's start command.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity);
        if (System.getProperty("school") != null && activity.findViewById(R.id.login_button) != null) {
            Spinner server = activity.findViewById(R.id.login_server);
            server.setSelection(Math.max(0, UntisAlarmApp.servers.indexOf(System.getProperty("server"))));
            ((EditText) activity.findViewById(R.id.login_school)).setText(System.getProperty("school"));
            ((EditText) activity.findViewById(R.id.login_user)).setText(System.getProperty("user", ""));
            ((EditText) activity.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
            Host.click(activity.findViewById(R.id.login_button));
            Host.waitUntil(() -> activity.findViewById(R.id.login_button) == null
                    || ShadowDialog.getLatestDialog() instanceof AlertDialog);
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
                System.out.println("Dialog: " + Host.waitForDialogMessage());
            }
            show(activity);
        }
    }

    private static void show(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        print(activity.findViewById(R.id.container));
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + hint);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
