/*
 * Logs in to a WebUntis server and prints the results of follow-up requests, using a Retrofit
 * service that converts JSON with Gson and an OkHttp client that logs every exchange. Every call
 * is asynchronous through enqueue, and each callback is a LogResponseCallback, which prints the
 * result or the error unless onResponse is overridden. A successful login stores the session id in
 * the static cookie field, and only then does callRequests start the other requests, which all
 * send that cookie. The timetable lookup retries day by day until it finds lessons. It then passes
 * them to the substitution lookup, which filters substitutions by element and hands both lists to
 * getFirstValidLesson.
 */
package at.rala.untis;

import at.rala.untis.model.Authentication;
import at.rala.untis.model.Holiday;
import at.rala.untis.model.Substitution;
import at.rala.untis.model.TimeGrid;
import at.rala.untis.model.TimetableElement;
import at.rala.untis.model.gui.Teacher;
import at.rala.untis.params.AuthenticateParams;
import at.rala.untis.params.SubstitutionParams;
import at.rala.untis.params.TimetableElementParams;
import at.rala.untis.service.ListResponse;
import at.rala.untis.service.Request;
import at.rala.untis.service.SingleResponse;
import at.rala.untis.service.UntisService;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitTest {

    /**
     * Base address of the server; main appends "WebUntis/" so the Retrofit base URL ends with a
     * slash, as Retrofit requires.
     */
    private static final String url = "https://urania.webuntis.com/";
    private static final String school = "exampleschool";
    private static final String user = "exampleuser";
    private static final String password = "PASSWORD_PLACEHOLDER";
    private static final Gson gson = new Gson();

    /**
     * Holds "JSESSIONID=" plus the session id once authentication succeeds; every request method
     * after login reads it, and it is written from the authentication callback.
     */
    private static String cookie = "";

    public static void main(String[] args) {
        final UntisService service = new Retrofit.Builder()
                .baseUrl(url + "WebUntis/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(getHttpClient())
                .build()
                .create(UntisService.class);

        // The anonymous callback replaces the default onResponse, so it calls logResponse itself
        // before acting on the result.
        service.authenticate(school, new Request(UntisService.REQUESTS.AUTHENTICATION.getMethod(),
                new AuthenticateParams(user, password, "untisAlarmClock")))
                .enqueue(new LogResponseCallback<SingleResponse<Authentication>>() {
                    @Override
                    public void onResponse(Call<SingleResponse<Authentication>> call,
                                           Response<SingleResponse<Authentication>> response) {
                        logResponse(call, response);
                        // isSuccessful is checked first because Retrofit returns a null body for
                        // non-2xx responses, and isValid separates a result from an error payload.
                        if (response.isSuccessful() && response.body().isValid()) {
                            System.out.println(response.body().getResult());
                            cookie = "JSESSIONID=" + response.body().getResult().getSessionId();
                            // Started only here, so no follow-up request runs before the cookie is
                            // set.
                            callRequests(service);
                        }
                    }
                });
    }

    /**
     * Runs only the teacher list request after login.
     */
    private static void callRequests(UntisService service) {
        getTeacherList(service);
    }

    private static void logout(UntisService service) {
        // The empty anonymous class body keeps the default callback methods, so the response is
        // just printed.
        service.logout(cookie, school, new Request(UntisService.REQUESTS.LOGOUT.getMethod()))
                .enqueue(new LogResponseCallback<SingleResponse<String>>() {
                });
    }

    private static void getClassList(UntisService service) {
        // The class model is written fully qualified so it does not clash with java.lang.Class.
        service.classList(cookie, school, new Request(UntisService.REQUESTS.CLASSES.getMethod()))
                .enqueue(new LogResponseCallback<ListResponse<at.rala.untis.model.gui.Class>>() {
                });
    }

    private static void getTeacherList(UntisService service) {
        service.teacherList(cookie, school, new Request(UntisService.REQUESTS.TEACHERS.getMethod()))
                .enqueue(new LogResponseCallback<ListResponse<Teacher>>() {
                });
    }

    private static void getHolidayList(UntisService service) {
        service.holidayList(cookie, school, new Request(UntisService.REQUESTS.HOLIDAYS.getMethod()))
                .enqueue(new LogResponseCallback<ListResponse<Holiday>>() {
                });
    }

    private static void getTimeGridList(UntisService service) {
        service.timeGridList(cookie, school, new Request(UntisService.REQUESTS.TIMEGRID.getMethod()))
                .enqueue(new LogResponseCallback<ListResponse<TimeGrid>>() {
                });
    }

    private static void getTimetableElementList(UntisService service, long id, int type) {
        // A null date makes the full overload fall back to the current time.
        getTimetableElementList(service, id, type, null);
    }

    private static void getTimetableElementList(UntisService service, long id, int type, Date date) {
        if (date == null) {
            date = new Date();
        }
        // date is reassigned above, so it is not effectively final; this copy is what the
        // anonymous callback captures.
        final Date finalDate = date;
        // Sends the current time and finalDate as the two dates of the timetable parameters.
        service.timetableElementList(cookie, school, new Request(UntisService.REQUESTS.TIMETABLE_ELEMENT.getMethod(),
                new TimetableElementParams(id, type, new Date(), finalDate)))
                .enqueue(new LogResponseCallback<ListResponse<TimetableElement>>() {
                    @Override
                    public void onResponse(Call<ListResponse<TimetableElement>> call, Response<ListResponse<TimetableElement>> response) {
                        if (response.isSuccessful() && response.body().isValid()) {
                            // True while the day after finalDate is earlier than one month from
                            // today; e.g. today 1 March: finalDate 1 March gives 2 March, which is
                            // before 1 April, so true; finalDate 31 March gives 1 April, so false.
                            final boolean before = LocalDate.fromDateFields(finalDate).plusDays(1).isBefore(new LocalDate().plusMonths(1));

                            if (response.body().getResult().isEmpty() && before) {
                                // An empty day moves on to the next day with a new asynchronous
                                // request, so the search ends at the first day with lessons or one
                                // month ahead.
                                getTimetableElementList(service, id, type, LocalDate.fromDateFields(finalDate).plusDays(1).toDate());
                            } else if (response.body().getResult().isEmpty() && !before) {
                                System.err.println("Nothing found in the next month.");
                            } else {
                                System.out.println(finalDate);
                                final List<TimetableElement> result = response.body().getResult();

                                // Passes the lessons on so that the substitution callback can pick
                                // the first lesson that is not cancelled.
                                getSubstitutionList(service, type, id, finalDate, result);
                            }
                        } else {
                            logResponse(call, response);
                        }
                    }
                });
    }

    private static void getLastImportTime(UntisService service) {
        service.lastImportTime(cookie, school, new Request(UntisService.REQUESTS.LAST_IMPORT_TIME.getMethod()))
                .enqueue(new LogResponseCallback<SingleResponse<String>>() {
                    @Override
                    public void onResponse(Call<SingleResponse<String>> call, Response<SingleResponse<String>> response) {
                        logResponse(call, response);

                        if (response.isSuccessful() && response.body().isValid()) {
                            // The result string is read as epoch milliseconds; a non-numeric
                            // result makes Long.parseLong throw NumberFormatException inside the
                            // callback.
                            System.out.println(new Date(Long.parseLong(response.body().getResult())));
                        }
                    }
                });
    }

    private static void getSubstitutionList(UntisService service, int type, long id, Date date) {
        // Without a lesson list, the substitutions are only filtered, and getFirstValidLesson is
        // never reached.
        getSubstitutionList(service, type, id, date, null);
    }

    private static void getSubstitutionList(UntisService service, int type, long id, Date date, List<TimetableElement> timetableElements) {
        final Date substitutionDate = date == null ? new Date() : date;

        service.substitutionList(cookie, school, new Request(UntisService.REQUESTS.SUBSTITUTIONS.getMethod(),
                new SubstitutionParams(new Date(), substitutionDate, 0L)))
                .enqueue(new LogResponseCallback<ListResponse<Substitution>>() {
                    @Override
                    public void onResponse(Call<ListResponse<Substitution>> call, Response<ListResponse<Substitution>> response) {
                        // A non-positive type or id skips filtering entirely and just prints the
                        // whole response; e.g. id 0 prints every substitution.
                        if (!(type > 0 && 0 < id)) {
                            logResponse(call, response);
                            return;
                        }
                        if (response.isSuccessful() && response.body().isValid()) {

                            final List<Substitution> substitutions = Stream.of(response.body().getResult())
                                    .filter(substitution -> {
                                        // element type: 2 teacher, 3 subject, 4 room, anything else class
                                        switch (type) {
                                            case 2:
                                                // getId returns a primitive long, which is boxed
                                                // into the list, and id is boxed for contains, so
                                                // the match compares values rather than references.
                                                return Stream.of(substitution.getTe()).map(Substitution.Embedded::getId).collect(Collectors.toList()).contains(id);
                                            case 3:
                                                return Stream.of(substitution.getSu()).map(Substitution.Embedded::getId).collect(Collectors.toList()).contains(id);
                                            case 4:
                                                return Stream.of(substitution.getRo()).map(Substitution.Embedded::getId).collect(Collectors.toList()).contains(id);
                                            default:
                                                return Stream.of(substitution.getKl()).map(Substitution.Embedded::getId).collect(Collectors.toList()).contains(id);
                                        }
                                    })
                                    .collect(Collectors.toList());

                            // Only the five-argument path coming from the timetable lookup passes
                            // a non-null list here.
                            if (timetableElements != null) {
                                getFirstValidLesson(timetableElements, substitutions);
                            }
                        }
                    }
                });

    }

    /**
     * Sorts both lists in place by start time, so the caller's lists are reordered. It then drops
     * cancelled lessons. When every lesson is cancelled, it says so instead of printing a start.
     */
    private static void getFirstValidLesson(List<TimetableElement> timetableElements, List<Substitution> substitutions) {
        Collections.sort(timetableElements);
        System.out.println(timetableElements);
        Collections.sort(substitutions);
        System.out.println(substitutions);

        // Keeps lessons without a code and lessons with any code other than the cancelled one,
        // such as irregular; the filter keeps the order from the earlier sort.
        final List<TimetableElement> finalTimetableElements = Stream.of(timetableElements)
                .filter(element -> {
                    if (element.getCode() == null) {
                        return true;
                    }
                    if (element.getCode().equals(TimetableElement.CODES.CANCELLED.getCode())) {
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());

        System.out.println(finalTimetableElements);

        if (finalTimetableElements.isEmpty()) {
            System.err.println("Every lesson is cancelled.");
            return;
        }
        // Because the list was sorted by start time before filtering, index 0 is the earliest
        // lesson that is not cancelled.
        System.out.println(finalTimetableElements.get(0).getStartTimeConverted());

    }

    private static OkHttpClient getHttpClient() {
        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level prints headers and full bodies of every request and response, including the
        // login request.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(interceptor);

        return builder.build();
    }

    /**
     * The bound on T lets the default methods call isValid, getResult and getError on the body; an
     * anonymous subclass with an empty body gets printing for both success and failure.
     */
    private interface LogResponseCallback<T extends at.rala.untis.service.Response<?>> extends Callback<T> {

        @Override
        default public void onResponse(Call<T> call, Response<T> response) {
            logResponse(call, response);
        }

        @Override
        default public void onFailure(Call<T> call, Throwable e) {
            logFailure(call, e);
        }

        default void logResponse(Call<T> call, Response<T> response) {
            // A non-2xx response only prints a generic message and never reads the body, because
            // Retrofit leaves it null then.
            if (response.isSuccessful()) {
                if (response.body().isValid()) {
                    System.out.println(response.body().getResult());
                } else {
                    System.err.println("request error");
                    System.out.println(response.body().getError());
                }
            } else {
                System.err.println("REQUEST ERROR: NO HANDLING");
            }
        }

        default void logFailure(Call<T> call, Throwable e) {
            System.err.println(e.getMessage());
        }

    }
}
