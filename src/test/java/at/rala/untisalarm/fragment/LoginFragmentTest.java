package at.rala.untisalarm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import at.rala.untisalarm.AppTestRunner;
import at.rala.untisalarm.Host;
import at.rala.untisalarm.MainActivity;
import at.rala.untisalarm.R;
import at.rala.untisalarm.UntisAlarmApp;
import at.rala.untisalarm.UntisAlarmApp.PREFS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class LoginFragmentTest {

    private MainActivity activity;

    @Before
    public void startLoginScreen() {
        Host.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void logIn(String school, String user, String password) {
        Host.logIn(activity, school, user, password);
    }

    private boolean showsSettings(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PreferenceFragment;
    }

    @Test
    public void logInOpensTheSettingsAndTheNextStartKeepsThem() {
        // The teacher account of demoschool logs in; the test waits until the container holds the
        // settings fragment.
        logIn("demoschool", "teacher", "teach3r");
        Host.waitUntil(() -> showsSettings(activity));

        assertTrue(UntisAlarmApp.sharedPreferences.getBoolean(PREFS.LOGGED_IN.toString(), false));
        // The stored session cookie must be a JSESSIONID followed by word characters only.
        assertTrue(UntisAlarmApp.sharedPreferences.getString(PREFS.COOKIE.toString(), "").matches("JSESSIONID=\\w+"));
        assertEquals("erato.webuntis.com", UntisAlarmApp.sharedPreferences.getString(PREFS.SERVER.toString(), null));
        // A second, new MainActivity must open straight on the settings from the stored login, not
        // on the login screen.
        assertTrue(showsSettings(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void anEmptySchoolShowsTheFieldsErrorAndSendsNothing() {
        // A lone space must count as an empty school name and set the field's error.
        logIn(" ", "teacher", "teach3r");

        assertEquals(activity.getString(R.string.login_errorEmpty), ((EditText) activity.findViewById(R.id.login_school)).getError().toString());
        // No dialog at all means no request was answered, which backs the claim that nothing was
        // sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnknownSchoolAndAWrongPasswordShowTheirDialogs() {
        logIn("noschool", "teacher", "teach3r");
        assertEquals(activity.getString(R.string.login_errorBadSchoolName), Host.waitForDialogMessage());
        // Dismissing and resetting drops the first dialog, so the next wait can't return its
        // message in place of the second one's.
        ShadowDialog.getLatestDialog().dismiss();

        ShadowDialog.reset();
        logIn("demoschool", "teacher", "wrong");
        assertEquals(activity.getString(R.string.login_errorBadCredentials), Host.waitForDialogMessage());
        // A refused password must leave the login screen in place.
        assertFalse(showsSettings(activity));
    }

    @Test
    public void theAnonymousBoxDisablesUserAndPassword() {
        EditText user = activity.findViewById(R.id.login_user);
        EditText password = activity.findViewById(R.id.login_password);

        // Host.click idles the main looper after the click, so the checkbox handler has run before
        // the asserts.
        Host.click(activity.findViewById(R.id.login_withAnonym));
        assertFalse(user.isEnabled());
        assertFalse(password.isEnabled());
        // While disabled, the user field holds the fixed text anonym.
        assertEquals("anonym", user.getText().toString());

        // A second click enables both fields again; the user text is not checked afterwards.
        Host.click(activity.findViewById(R.id.login_withAnonym));
        assertTrue(user.isEnabled());
        assertTrue(password.isEnabled());
    }
}
