/*
 * Holds process-wide state that the rest of the app reads through static fields: the default
 * shared preferences, a Retrofit UntisService built for the chosen server, the session cookie and
 * the school name. onCreate fills these fields once at start-up, so the static helpers and
 * ApiCalls assume it has run. ApiCalls logs in to get a session cookie, then sends list requests
 * carrying that cookie and the school. Its timetable search walks forward one day at a time until
 * it finds a lesson whose alarm time still lies ahead. The nested enums supply preference keys,
 * date patterns and mode names as strings.
 */
package at.rala.untisalarm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import at.rala.untis.model.Authentication;
import at.rala.untis.model.TimetableElement;
import at.rala.untis.model.gui.Subject;
import at.rala.untis.model.gui.Teacher;
import at.rala.untis.params.AuthenticateParams;
import at.rala.untis.params.TimetableElementParams;
import at.rala.untis.service.ListResponse;
import at.rala.untis.service.LogResponseCallback;
import at.rala.untis.service.Request;
import at.rala.untis.service.SingleResponse;
import at.rala.untis.service.UntisService;
import at.rala.untis.service.UntisService.REQUESTS;
import at.rala.untisalarm.notify.NotifyManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UntisAlarmApp extends MultiDexApplication {
    public static final int REPEAT_H = 20;
    public static final int REPEAT_M = 0;
    /**
     * Default lead time of 1 h 30 min before the first lesson, used when no HOUR or MINUTE
     * preference is stored.
     */
    public static final int DIF_H = 1;
    public static final int DIF_M = 30;
    /**
     * Replaced as a whole by updateUntisService; every ApiCalls request goes through whichever
     * instance is current at the moment of the call.
     */
    public static UntisService service;
    public static final String REGEX_GENERAL = "/\\s*(\\S+\\s*)+/";
    public static SharedPreferences sharedPreferences;
    public static List<String> servers;
    /**
     * Session header value, "JSESSIONID=" followed by the session id after a successful login;
     * null until one is stored or received, and sent with each list request.
     */
    public static String cookie;
    /**
     * School name sent with every request; null when none is stored.
     */
    public static String school;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every later step here and every static helper reads these
        // preferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a stored server the default host is used; the service is built here so that it
        // exists before any request can be made.
        updateUntisService(sharedPreferences.getString(PREFS.SERVER.toString(), "urania.webuntis.com"));
        servers = Arrays.asList(getResources().getStringArray(R.array.untis_server));
        cookie = sharedPreferences.getString(PREFS.COOKIE.toString(), null);
        school = sharedPreferences.getString(PREFS.SCHOOL.toString(), null);

        // A missing key gives -1 ms, one millisecond before the Unix epoch, which falls in 1969 or
        // 1970 depending on the time zone.
        DateTime lastAlarm = new DateTime(sharedPreferences.getLong(PREFS.LAST_ALARM.toString(), -1));
        DateTime currentAlarm = new DateTime(sharedPreferences.getLong(PREFS.CURRENT_ALARM.toString(), -1));

        // An absent value is told from a stored one by its year: if no current alarm is stored but
        // a last alarm is, the last alarm's time is copied into CURRENT_ALARM.
        if (currentAlarm.getYear() < 2000 && lastAlarm.getYear() > 2000) {
            sharedPreferences.edit().putLong(PREFS.CURRENT_ALARM.toString(), lastAlarm.getMillis()).apply();
        }

        NotifyManager.createNotificationChannels(this);
    }

    /**
     * Offline when there is no active network or it is not connected; a null NetworkInfo counts as
     * offline.
     */
    public static boolean isOffline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return !(netInfo != null && netInfo.isConnected());
    }

    /**
     * While offline, shows a dialog whose retry button runs the check again and whose close button
     * ends the process. Once online, the listener, if any, is called once.
     */
    public static void checkConnection(final Context c, final CheckConnectionCallback listener) {
        if (isOffline(c)) {
            new AlertDialog.Builder(c)
                    .setTitle(R.string.error_noConnection_title)
                    .setMessage(R.string.error_noConnection_message)
                    .setPositiveButton(R.string.error_noConnection_button_retry, (dialog, whichButton) -> {
                        checkConnection(c, listener);
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.error_noConnection_button_close, (dialog, whichButton) -> System.exit(0))
                    .create().show();
        } else if (listener != null) {
            listener.onConnection();
        }
    }

    /**
     * After 3000 ms closes the progress dialog and tells the user the operation timed out, but
     * only if the dialog was still showing then. The Handler binds to the calling thread's Looper,
     * so this must run on a thread that has one, such as the main thread.
     */
    public static void setTimeout(final Context context, final ProgressDialog dialog) {
        int timeout = 3000;
        new Handler().postDelayed(() -> {
            boolean show = dialog.isShowing();
            dialog.dismiss();
            if (show) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.timeout_title)
                        .setMessage(R.string.timeout_message)
                        .create().show();
            }
        }, timeout);
    }

    public static boolean isNotificationEnabled() {
        return sharedPreferences.getBoolean(PREFS.ENABLED.toString(), false);
    }

    public static void updateUntisService(String server) {
        updateUntisService(server, false);
    }

    public static void updateUntisService(String server, boolean isCompleteUrl) {
        // With isCompleteUrl false, the bare host is first wrapped into the full base URL; either
        // way a fresh service replaces the old one.
        service = getNewUntisService(isCompleteUrl ? server : getFullBaseUrl(server));
    }

    /**
     * A host name h becomes the https URL of h with the path /WebUntis/; the trailing slash is
     * required of a Retrofit base URL.
     */
    public static String getFullBaseUrl(String server) {
        return "https://" + server + "/WebUntis/";
    }

    /**
     * Combines the base URL, Gson for JSON bodies and the client below into a Retrofit proxy for
     * UntisService.
     */
    private static UntisService getNewUntisService(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(getHttpClient())
                .build();
        return retrofit.create(UntisService.class);
    }

    private static OkHttpClient getHttpClient() {
        // BASIC logs only the request and response lines, not headers or bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);
        // Five seconds each for connecting, reading and writing.
        int timeout = 5;
        httpClient.readTimeout(timeout, TimeUnit.SECONDS);
        httpClient.connectTimeout(timeout, TimeUnit.SECONDS);
        httpClient.writeTimeout(timeout, TimeUnit.SECONDS);

        return httpClient.build();
    }

    public static String getVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int, so it is turned into a string to match getVersion; null when
            // the package cannot be found.
            return pInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Name 1.2 and code 5 give ":1.2:5"; if either lookup failed, a localized error text is
     * returned instead.
     */
    public static String getVersionForEmail(Context context) {
        String name = getVersion(context);
        String code = getVersionCode(context);
        if (name != null && code != null) {
            return ":" + name + ":" + code;
        }
        return context.getString(R.string.error_version_loading_failed);
    }

    public static void goToNotificationSettings(Context context) {
        Intent intent = new Intent();

        // API level 26 and above takes the package from the EXTRA_APP_PACKAGE extra, and levels 21
        // to 25 use the app_package and app_uid extras. Below 21, the app's details page is opened
        // instead.
        if (Build.VERSION.SDK_INT > 25) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= 21) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }

        context.startActivity(intent);
    }

    /**
     * Static wrappers around UntisService calls. All of them read the shared service, cookie and
     * school fields, so they depend on onCreate having run and, for list calls, on a prior login.
     */
    public static class ApiCalls {
        private static final String TAG = ApiCalls.class.getSimpleName();

        /**
         * Returns the stored device id, creating and storing one on first use. The fresh candidate
         * is the lookup's default, so equality with it means nothing was stored; a stored value is
         * returned unchanged and the candidate is dropped.
         */
        public static String getUuid() {
            String newUuid = "untisAlarm" + UUID.randomUUID().toString().replace("-", "");

            String oldUuid = UntisAlarmApp.sharedPreferences.getString(PREFS.UUID.toString(), newUuid);
            if (Objects.equals(oldUuid, newUuid)) {
                UntisAlarmApp.sharedPreferences.edit().putString(PREFS.UUID.toString(), oldUuid).apply();
            }
            return oldUuid;
        }

        public static void login(final LoginCallback listener) {
            // Credentials come from preferences; a missing user or password is sent as null.
            String user = UntisAlarmApp.sharedPreferences.getString(PREFS.USER.toString(), null);
            String password = UntisAlarmApp.sharedPreferences.getString(PREFS.PASSWORD.toString(), null);
            // getUuid() runs before the lookup as its default argument, so it also stores a new id
            // when none exists.
            String uuid = UntisAlarmApp.sharedPreferences.getString(PREFS.UUID.toString(), getUuid());

            UntisAlarmApp.service.authenticate(UntisAlarmApp.school, new Request(REQUESTS.AUTHENTICATION.getMethod(), new AuthenticateParams(user, password, uuid))).enqueue(new LogResponseCallback<SingleResponse<Authentication>>() {
                @Override
                public void onResponse(Call<SingleResponse<Authentication>> call, Response<SingleResponse<Authentication>> response) {
                    // A valid body holds the session id. The cookie is kept in memory and in
                    // preferences, together with the logged-in flag, before the listener hears of
                    // success.
                    if (response.isSuccessful() && response.body().isValid()) {
                        String id = response.body().getResult().getSessionId();
                        UntisAlarmApp.cookie = "JSESSIONID=" + id;
                        UntisAlarmApp.sharedPreferences.edit().putString(PREFS.COOKIE.toString(), UntisAlarmApp.cookie).putBoolean(PREFS.LOGGED_IN.toString(), true).apply();
                        listener.onSuccess(call, response);
                    } else {
                        // Rejected logins and HTTP errors alike reach the listener with a null
                        // message.
                        listener.onError(call, null);
                    }
                }

                @Override
                public void onFailure(Call<SingleResponse<Authentication>> call, Throwable t) {
                    // Network failures pass the exception's message instead.
                    listener.onError(call, t.getMessage());
                }
            });
        }

        /**
         * These list loaders send the current cookie and school; callers handle the response
         * themselves.
         */
        public static void loadClasses(LogResponseCallback<ListResponse<at.rala.untis.model.gui.Class>> callback) {
            UntisAlarmApp.service.classList(UntisAlarmApp.cookie, UntisAlarmApp.school, new Request(REQUESTS.CLASSES.getMethod())).enqueue(callback);
        }

        public static void loadTeacher(LogResponseCallback<ListResponse<Teacher>> callback) {
            UntisAlarmApp.service.teacherList(UntisAlarmApp.cookie, UntisAlarmApp.school, new Request(REQUESTS.TEACHERS.getMethod())).enqueue(callback);
        }

        public static void loadSubjects(LogResponseCallback<ListResponse<Subject>> callback) {
            UntisAlarmApp.service.subjectList(UntisAlarmApp.cookie, UntisAlarmApp.school, new Request(REQUESTS.SUBJECTS.getMethod())).enqueue(callback);
        }

        public static void loadLastImportTime() {
            UntisAlarmApp.service.lastImportTime(UntisAlarmApp.cookie, UntisAlarmApp.school, new Request(REQUESTS.LAST_IMPORT_TIME.getMethod())).enqueue(new LogResponseCallback<SingleResponse<String>>() {
                @Override
                public void onResponse(Call<SingleResponse<String>> call, Response<SingleResponse<String>> response) {
                    logResponse(call, response);
                    if (response.isSuccessful() && response.body().isValid()) {
                        // The result is a millisecond timestamp held as a string; it is only
                        // logged.
                        Log.d(TAG, new Date(Long.parseLong(response.body().getResult())).toString());
                    }
                }
            });
        }

        /**
         * Starts the search from today; the result arrives through listener, not as a return
         * value.
         */
        public static void loadFirstValidLesson(long elementId, int elementType, Set<String> subjectIgnore, FirstValidLessonCallback listener) {
            loadTimetableElements(elementId, elementType, subjectIgnore, null, listener);
        }

        /**
         * Asks for one day's timetable per request and, in the response callback, recurses with
         * the next day until a lesson fits, so each day searched costs one request.
         */
        private static void loadTimetableElements(long elementId, int elementType, Set<String> subjectIgnore, LocalDate nowDate, FirstValidLessonCallback listener) {
            LocalDate queryDate = nowDate == null ? LocalDate.now() : nowDate;
            LocalDate tomorrow = queryDate.plusDays(1);
            // Compared against today, not the first query date: searching from 10 March, 9 April
            // is still in range and 10 April ends the search.
            boolean inNextRange = queryDate.isBefore(LocalDate.now().plusMonths(1));
            UntisAlarmApp.service.timetableElementList(UntisAlarmApp.cookie, UntisAlarmApp.school, new Request(REQUESTS.TIMETABLE_ELEMENT.getMethod(), new TimetableElementParams(elementId, elementType, queryDate.toDate(), queryDate.toDate()))).enqueue(new LogResponseCallback<ListResponse<TimetableElement>>() {
                @Override
                public void onResponse(Call<ListResponse<TimetableElement>> call, Response<ListResponse<TimetableElement>> response) {
                    if (response.isSuccessful() && response.body().isValid()) {
                        List<TimetableElement> elements = response.body().getResult();
                        // Sorted into the elements' natural order, which getFirstValidLesson
                        // relies on to pick the first lesson.
                        Collections.sort(elements);

                        // The request for the first day past the range is still sent; its answer,
                        // whatever it holds, only ends the search.
                        if (!inNextRange) {
                            if (listener != null) {
                                listener.onNothingFoundInNextMonth(call);
                            } else {
                                Log.w(TAG, "Nothing found in the next month.");
                            }
                        } else if (elements.isEmpty()) {
                            //call next day
                            loadTimetableElements(elementId, elementType, subjectIgnore, tomorrow, listener);
                        } else {
                            Log.d(TAG, queryDate.toString(FORMAT.DATE.toString()));
                            // The listener is passed as null so that onFound is called only below,
                            // after the time check.
                            TimetableElement element = getFirstValidLesson(elements, subjectIgnore, null);
                            // A day whose lessons are all cancelled or ignored has none to wake for.
                            if (element == null) {
                                loadTimetableElements(elementId, elementType, subjectIgnore, tomorrow, listener);
                                return;
                            }

                            // The lesson's start time placed on the queried day.
                            DateTime firstLesson = queryDate.toDateTime(element.getStartTimeConverted());

                            // Lead time from preferences, falling back to DIF_H and DIF_M.
                            int hoursEarlier = UntisAlarmApp.sharedPreferences.getInt(PREFS.HOUR.toString(), DIF_H);
                            int minutesEarlier = UntisAlarmApp.sharedPreferences.getInt(PREFS.MINUTE.toString(), DIF_M);
                            // The lesson start minus the lead time: the alarm's own time. With
                            // the 1 h 30 min default, a lesson at 8:00 gives 6:30 on that day.
                            DateTime maxAlarmCall = firstLesson.minusHours(hoursEarlier).minusMinutes(minutesEarlier);
                            // With the time now at 7:00, a lesson at 8:00 has its 6:30 alarm time
                            // behind it, so the next day is tried; the same happens once the
                            // lesson itself has begun.
                            if (firstLesson.isBeforeNow() || maxAlarmCall.isBefore(DateTime.now())) {
                                loadTimetableElements(elementId, elementType, subjectIgnore, tomorrow, listener);
                            } else {
                                Log.i(TAG, element.toString());
                                if (listener != null) {
                                    listener.onFound(element);
                                }
                            }
                        }
                    } else {
                        // An HTTP error status has no body; its status message is passed on.
                        if (listener != null) {
                            listener.onError(call, response.body() != null ? response.body().getError().getMessage() : response.message());
                        }
                        // When the server reports no authentication, logs in again and retries the
                        // same day. The listener has already received the error above, so it may
                        // later also get onFound from the retry.
                        if (response.body() != null && response.body().getError().equals(at.rala.untis.model.general.Error.ERRORS.NOT_AUTHENTICATED.error)) {
                            login(new LoginCallback() {
                                @Override
                                public void onSuccess(Call<SingleResponse<Authentication>> call, Response<SingleResponse<Authentication>> response) {
                                    loadTimetableElements(elementId, elementType, subjectIgnore, queryDate, listener);
                                }

                                @Override
                                public void onError(Call<SingleResponse<Authentication>> call, String error) {
                                    Log.w(TAG, "loadFirstValidLesson: login failed");
                                    if (listener != null) {
                                        listener.onError(call, error);
                                    }
                                }
                            });
                        }
                        logResponse(call, response);
                    }
                }

                @Override
                public void onFailure(Call<ListResponse<TimetableElement>> call, Throwable t) {
                    if (listener != null) {
                        // Transport failures end the search without a retry.
                        listener.onError(call, t.getMessage());
                    }
                }
            });
        }

        /**
         * Drops cancelled lessons (a null code counts as not cancelled), then lessons having any
         * subject whose id is in subjectIgnore. The first remaining lesson in sort order is
         * returned, or null when none remains. Filtering keeps the sorted order.
         */
        private static TimetableElement getFirstValidLesson(List<TimetableElement> elements, Set<String> subjectIgnore, FirstValidLessonCallback listener) {
            TimetableElement element;
            // Sorted here as well, so the result does not depend on the caller's order.
            Collections.sort(elements);
            elements = Stream.of(elements)
                    .filter(t -> t.getCode() == null || !t.getCode().equals(TimetableElement.CODES.CANCELLED.getCode()))
                    .collect(Collectors.toList());
            // Without an ignore set this is the answer; with one, it is recomputed below.
            element = elements.isEmpty() ? null : elements.get(0);

            if (subjectIgnore != null) {
                elements = Stream.of(elements)
                        .filter(t -> {
                            // A lesson is dropped if any one of its subjects is ignored.
                            for (TimetableElement.Embedded e : t.getSu()) {
                                // Ids are turned into strings because the set holds strings.
                                if (subjectIgnore.contains(e.getId() + "")) {
                                    return false;
                                }
                            }
                            return true;
                        })
                        .collect(Collectors.toList());
                element = elements.isEmpty() ? null : elements.get(0);
            }
            if (element == null) {
                return null;
            }
            Log.d(TAG, element.getStartTimeConverted().toString(FORMAT.TIME.toString()));
            if (listener != null) {
                listener.onFound(element);
            }
            return element;
        }

        /**
         * Reports the outcome of login; onError gets a null message for rejected or failed HTTP
         * responses.
         */
        public interface LoginCallback {
            void onSuccess(Call<SingleResponse<Authentication>> call, Response<SingleResponse<Authentication>> response);

            void onError(Call<SingleResponse<Authentication>> call, String error);
        }

        public interface FirstValidLessonCallback {
            void onError(Call<?> call, String error);

            /**
             * Callers that do not override this see the month limit as an ordinary error with a
             * fixed message.
             */
            default void onNothingFoundInNextMonth(Call<?> call) {
                onError(call, "nothing found in the next month");
            }

            void onFound(TimetableElement element);
        }
    }

    public interface CheckConnectionCallback {
        void onConnection();
    }

    /**
     * Joda-Time patterns; toString returns the pattern, so a constant can be passed straight to
     * the toString(String) of a date or time.
     */
    public enum FORMAT {
        DATE("dd.MM.yyyy"),
        TIME("HH:mm"),
        DATE_TIME("dd.MM.yyyy HH:mm"),
        TIME_DATE("HH:mm dd.MM.yyyy");

        private final String text;

        FORMAT(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Lower-case names returned by toString.
     */
    public enum MODES {
        CLASS("class"),
        TEACHER("teacher");

        private final String text;

        MODES(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Preference keys; toString returns the stored key string, which is how every lookup in this
     * file names its entry. Changing a text value makes data saved under the old key unreachable.
     */
    public enum PREFS {
        LOGGED_IN("loggedIn"),
        UUID("uuid"),
        COOKIE("cookie"),
        SERVER("server"),
        SCHOOL("school"),
        USER("user"),
        PASSWORD("password"),
        MODE("mode"),
        MODE_SOURCE("mode_source"),
        IGNORED_SUBJECTS("ignored_subjects"),
        ENABLED("enabled"),
        TIME_DIFFERENCE("time_dif"),
        HOUR("hour"),
        MINUTE("minute"),
        SET_ALARM("setAlarm"),
        LAST_ALARM("lastAlarm"),
        CURRENT_ALARM("currentAlarm"),
        NEXT_ALARM("nextAlarm"),
        REPEAT_ALARM_BROADCAST("repeatAlarmBroadcast"),
        RINGTONE("ringtone"),
        TIME_REPEAT("time_repeat"),
        REPEAT_HOUR("repeat_hour"),
        REPEAT_MINUTE("repeat_minute"),
        NOTIFY_CATEGORY("notify_category"),
        NOTIFY_SYSTEM("notify_system"),
        ABOUT_VERSION("about_version"),
        ABOUT_EMAIL("about_email"),
        ABOUT_FACEBOOK("about_facebook"),
        ABOUT_HOMEPAGE("about_homepage")
        ;

        private final String text;

        PREFS(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
