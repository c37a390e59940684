/*
 * One timetable entry: its date, raw start and end times, the classes, teachers, subjects and
 * rooms it refers to, and its lesson type, code, text and status flags. The converted getters hand
 * the raw times and the date to TimeConverter. Entries sort by start time, and the main program
 * sorts a day's list this way and then drops entries whose code matches the cancelled code.
 * LSTYPES and CODES hold the strings that lstype and code are matched against.
 */
package at.rala.untis.model;

import at.rala.untis.model.general.Persistent;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class TimetableElement extends Persistent implements Comparable<TimetableElement> {

    private final long id;
    private final Date date;
    private final long startTime;
    private final long endTime;
    private final List<Embedded> kl;
    private final List<Embedded> te;
    private final List<Embedded> su;
    private final List<Embedded> ro;
    private final String lstype;
    /**
     * Null for an entry with no special status; the main program keeps such entries and drops only
     * those equal to the cancelled code.
     */
    private final String code;
    private final String lstext;
    private final String statflags;

    public TimetableElement(long id, Date date, long startTime, long endTime, List<Embedded> kl, List<Embedded> te, List<Embedded> su, List<Embedded> ro, String lstype, String code, String lstext, String statflags) {
        this.id = id;
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.kl = kl;
        this.te = te;
        this.su = su;
        this.ro = ro;
        this.lstype = lstype;
        this.code = code;
        this.lstext = lstext;
        this.statflags = statflags;
    }

    public long getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public long getStartTime() {
        return startTime;
    }

    public LocalTime getStartTimeConverted() {
        return TimeConverter.convertLongToLocalTime(startTime);
    }

    public DateTime getStartDateTime() {
        return TimeConverter.convertToDateTime(date, startTime);
    }

    public long getEndTime() {
        return endTime;
    }

    public LocalTime getEndTimeConverted() {
        return TimeConverter.convertLongToLocalTime(endTime);
    }

    public DateTime getEndDateTime() {
        return TimeConverter.convertToDateTime(date, endTime);
    }

    public List<Embedded> getKl() {
        return kl;
    }

    public List<Embedded> getTe() {
        return te;
    }

    public List<Embedded> getSu() {
        return su;
    }

    public List<Embedded> getRo() {
        return ro;
    }

    public String getLstype() {
        return lstype;
    }

    public String getCode() {
        return code;
    }

    public String getLstext() {
        return lstext;
    }

    public String getStatflags() {
        return statflags;
    }

    @Override
    public int compareTo(TimetableElement element) {
        // Subtracts raw start times and casts the difference to int; e.g. 1000 against 800 gives
        // 200, so the 800 entry comes first when sorting.
        return (int) (this.getStartTime() - element.getStartTime());
    }

    /**
     * Maps each lesson type to its short string in the lstype field.
     */
    public enum LSTYPES {

        LESSON("ls"),
        OFFICE_HOUR("oh"),
        STANDBY("sb"),
        BREAK_SUPERVISION("bs"),
        EXAMINATION("ex");

        private final String lsType;

        LSTYPES(String lsType) {
            this.lsType = lsType;
        }

        public String getLsType() {
            return lsType;
        }

    }

    /**
     * Codes that can appear in the code field; getFirstValidLesson compares against the cancelled
     * string.
     */
    public enum CODES {

        CANCELLED("cancelled"),
        IRREGULAR("irregular");

        private final String code;

        CODES(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Carries only a boxed id, unlike Substitution.Embedded, so getId can return null when the id
     * is missing.
     */
    public static class Embedded {
        private final Long id;

        public Embedded(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }

}
