package at.rala.untisalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity while resumed: a connectivity change runs the app's connection
 * check, which shows the no-connection dialog when offline.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UntisAlarmApp.checkConnection(context, null);
    }
}
