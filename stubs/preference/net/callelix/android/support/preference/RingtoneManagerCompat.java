package net.callelix.android.support.preference;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/*
 * Stand-in for the preference library whose package the app names (not served by any registry):
 * a small replacement that hands on to androidx.preference, with only the members the app calls.
 */
public final class RingtoneManagerCompat {

    public static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    private RingtoneManagerCompat() {
    }

    public static Uri getDefaultUri(int type) {
        return RingtoneManager.getDefaultUri(type);
    }

    public static Ringtone getRingtone(Context context, Uri uri) {
        return RingtoneManager.getRingtone(context, uri);
    }
}
