/*
 * Retrofit interface for a JSON-RPC endpoint. Every call is a POST to the same relative path with
 * the school as a query parameter. The JSON-RPC method to run is named by the Request body, built
 * from a REQUESTS constant. authenticate takes no cookie, while every other call sends one in the
 * Cookie header. Each call returns a SingleResponse or a ListResponse, depending on whether the
 * result is one value or a list.
 */
package at.rala.untis.service;

import at.rala.untis.model.Authentication;
import at.rala.untis.model.Holiday;
import at.rala.untis.model.Substitution;
import at.rala.untis.model.TimeGrid;
import at.rala.untis.model.TimetableElement;
import at.rala.untis.model.gui.Room;
import at.rala.untis.model.gui.Subject;
import at.rala.untis.model.gui.Teacher;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UntisService {

    /**
     * Pairs a numeric id with the JSON-RPC method name. Request sends only the method name; the id
     * shows up in toString.
     */
    enum REQUESTS {

        AUTHENTICATION(1, "authenticate"),
        LOGOUT(2, "logout"),
        TEACHERS(3, "getTeachers"),
        CLASSES(5, "getKlassen"),
        SUBJECTS(6, "getSubjects"),
        ROOMS(7, "getRooms"),
        HOLIDAYS(9, "getHolidays"),
        TIMEGRID(10, "getTimegridUnits"),
        TIMETABLE_ELEMENT(14, "getTimetable"),
        LAST_IMPORT_TIME(17, "getLatestImportTime"),
        SUBSTITUTIONS(19, "getSubstitutions");

        private final int id;
        private final String method;

        REQUESTS(int id, String method) {
            this.id = id;
            this.method = method;
        }

        public int getId() {
            return id;
        }

        public String getMethod() {
            return method;
        }

        @Override
        public String toString() {
            // Gives strings such as "LOGOUT (2:logout)".
            return super.toString() + " (" + id + ":" + method + ")";
        }
    }

    /**
     * Numeric element type codes; getId supplies the value a caller passes as the type in
     * TimetableElementParams.
     */
    enum TYPES {

        CLASS(1),
        TEACHER(2),
        SUBJECT(3),
        ROOM(4),
        STUDENT(5);

        private final int id;

        TYPES(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            // Gives strings such as "ROOM (4)".
            return super.toString() + " (" + id + ")";
        }

    }

    /**
     * This is a relative path, which Retrofit resolves against the base URL its builder is
     * configured with.
     */
    String TARGET = "jsonrpc.do";

    /**
     * This is the only call without a Cookie header. Its Authentication result is received before
     * the cookie the other calls need exists.
     */
    @POST(TARGET)
    Call<SingleResponse<Authentication>> authenticate(@Query("school") String school,
                                                      @Body Request request);

    /**
     * The Request body for this call must name the logout method; the interface does not check
     * which REQUESTS constant built it.
     */
    @POST(TARGET)
    Call<SingleResponse<String>> logout(@Header("Cookie") String cookie,
                                        @Query("school") String school,
                                        @Body Request request);

    @POST(TARGET)
    Call<ListResponse<Teacher>> teacherList(@Header("Cookie") String cookie,
                                            @Query("school") String school,
                                            @Body Request request);

    /**
     * The fully qualified name keeps this model class apart from java.lang.Class.
     */
    @POST(TARGET)
    Call<ListResponse<at.rala.untis.model.gui.Class>> classList(@Header("Cookie") String cookie,
                                        @Query("school") String school,
                                        @Body Request request);

    @POST(TARGET)
    Call<ListResponse<Subject>> subjectList(@Header("Cookie") String cookie,
                                           @Query("school") String school,
                                           @Body Request request);

    @POST(TARGET)
    Call<ListResponse<Room>> roomList(@Header("Cookie") String cookie,
                                           @Query("school") String school,
                                           @Body Request request);

    @POST(TARGET)
    Call<ListResponse<Holiday>> holidayList(@Header("Cookie") String cookie,
                                            @Query("school") String school,
                                            @Body Request request);

    @POST(TARGET)
    Call<ListResponse<TimeGrid>> timeGridList(@Header("Cookie") String cookie,
                                              @Query("school") String school,
                                              @Body Request request);

    /**
     * The parameters for this call, such as a TimetableElementParams, travel inside the Request
     * body's params field.
     */
    @POST(TARGET)
    Call<ListResponse<TimetableElement>> timetableElementList(@Header("Cookie") String cookie,
                                                      @Query("school") String school,
                                                      @Body Request request);

    /**
     * The latest import time comes back as a single String result and is not parsed here.
     */
    @POST(TARGET)
    Call<SingleResponse<String>> lastImportTime(@Header("Cookie") String cookie,
                                                @Query("school") String school,
                                                @Body Request request);

    /**
     * The body's params would hold a SubstitutionParams with its yyyyMMdd date range and
     * department id.
     */
    @POST(TARGET)
    Call<ListResponse<Substitution>> substitutionList(@Header("Cookie") String cookie,
                                                  @Query("school") String school,
                                                  @Body Request request);

}
