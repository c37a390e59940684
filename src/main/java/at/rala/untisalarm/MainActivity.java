/*
 * Shows the main screen, putting a preference screen in its container when the stored logged-in
 * flag is set and a login screen otherwise. On each start it calls RepeatManager.startAlarm when
 * notifications are enabled and a current or next alarm time is stored. While resumed, it listens
 * for Wi-Fi supplicant and connectivity broadcasts.
 */
package at.rala.untisalarm;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import at.rala.untisalarm.UntisAlarmApp.PREFS;
import at.rala.untisalarm.fragment.LoginFragment;
import at.rala.untisalarm.fragment.PreferenceFragment;
import at.rala.untisalarm.repeatRinger.RepeatManager;

import static at.rala.untisalarm.UntisAlarmApp.isNotificationEnabled;
import static at.rala.untisalarm.UntisAlarmApp.sharedPreferences;

public class MainActivity extends AppCompatActivity {

    /**
     * One receiver instance is kept so that the object registered in onResume is the same one
     * unregistered in onPause.
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();

        // Replace rather than add, so only one of the two fragments sits in the container; a
        // missing flag counts as logged out.
        ft.replace(R.id.container, sharedPreferences.getBoolean(PREFS.LOGGED_IN.toString(), false) ? new PreferenceFragment() : new LoginFragment());
        ft.commit();
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isNotificationEnabled()) {
            long currentAlarm = sharedPreferences.getLong(PREFS.CURRENT_ALARM.toString(), -1);
            long nextAlarm = sharedPreferences.getLong(PREFS.NEXT_ALARM.toString(), -1);

            // Both keys default to -1 when absent, so the alarm is started only if at least one
            // alarm time has been stored.
            if (currentAlarm != -1 || nextAlarm != -1) {
                RepeatManager.startAlarm(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
    }
}
