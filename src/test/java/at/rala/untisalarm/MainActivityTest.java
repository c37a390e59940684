/*
 * Starts MainActivity fresh and checks that the action bar reads Login and that each login-screen
 * view can be found.
 */
package at.rala.untisalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsTheLoginScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Login", activity.getSupportActionBar().getTitle());
        // Only presence is asserted, not visibility, text or enabled state.
        for (int id : new int[]{R.id.login_server, R.id.login_school, R.id.login_withAnonym,
                R.id.login_anonymInfo, R.id.login_user, R.id.login_password, R.id.login_button}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
