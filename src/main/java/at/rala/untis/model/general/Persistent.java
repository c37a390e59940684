/*
 * Base class for the model and service objects, giving each a Gson JSON toString. It also holds
 * helpers that map between java.util.Date or Joda types and compact numeric forms. Dates use the
 * yyyyMMdd form and times the HHmm form. Timestamp keeps times in that numeric form and converts
 * them to LocalTime only when asked.
 */
package at.rala.untis.model.general;

import com.google.gson.Gson;

import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class Persistent {

    // ----- ALL -----

    @Override
    public String toString() {
        // Gson serializes the runtime subclass's fields, so every subclass prints its own data as
        // JSON without overriding this.
        return new Gson().toJson(this);
    }


    // ----- UTIL -----

    public static class TimeConverter {

        /**
         * Expects an eight-digit yyyyMMdd value: 20190315 gives year 2019, month 3, day 15. A
         * value with fewer than eight digits makes substring throw.
         */
        public static Date convertLongToDate(long longDate) {
            String longDateString = "" + longDate;
            int year = Integer.parseInt(longDateString.substring(0, 4));
            int month = Integer.parseInt(longDateString.substring(4, 6));
            int day = Integer.parseInt(longDateString.substring(6, 8));
            // GregorianCalendar months are zero-based
            return new GregorianCalendar(year, month - 1, day).getTime();
        }

        /**
         * converts a long time into LocalTime
         * @param longTime Text has 1-4 characters: {h}h{m}m (e. g. 012 is 0:12 am and 610 is 6:10 am, 0930 is 9:30 am)
         * @return LocalTime
         */
        public static LocalTime convertLongToLocalTime(long longTime) {
            // Left-padding to four characters puts the hours in positions 0-1 and the minutes in
            // 2-3. For example, 930 becomes "0930", which reads as 9:30.
            StringBuilder timeStringBuilder = new StringBuilder("" + longTime);
            while (timeStringBuilder.length() < 4)
                timeStringBuilder.insert(0, "0");
            return new LocalTime(
                    Integer.parseInt(timeStringBuilder.substring(0, 2)),
                    Integer.parseInt(timeStringBuilder.substring(2, 4))
            );
        }

        public static DateTime convertToDateTime(Date date, long longTime) {
            // Takes the calendar day from the Date and the time from the HHmm value, then builds
            // the DateTime in Joda's default time zone.
            return LocalDate.fromDateFields(date).toDateTime(convertLongToLocalTime(longTime));
        }

        public static long convertDateToLong(Date date) {
            return convertLocalDateToLong(LocalDate.fromDateFields(date));
        }

        /**
         * Builds yyyyMMdd digits. 2019-03-05 gives "2019" + "03" + "05", so the result is
         * 20190305. The year gets at most one padding zero.
         */
        public static long convertLocalDateToLong(LocalDate localDate) {
            String yearString = "" + localDate.getYear();
            String monthString = "" + localDate.getMonthOfYear();
            String dayString = "" + localDate.getDayOfMonth();
            return Long.parseLong(
                    (yearString.length() < 4 ? "0" + yearString : yearString)
                    + (monthString.length() < 2 ? "0" + monthString : monthString)
                    + (dayString.length() < 2 ? "0" + dayString : dayString)
            );
        }

        /**
         * Every hour string is shorter than four characters, so a "0" is always prefixed, and
         * parseLong then drops it. For example, 9:30 gives "09" + "30", which becomes 930, and
         * 14:05 gives "014" + "05", which becomes 1405. Both read back correctly through
         * convertLongToLocalTime.
         */
        public static long convertLocalTimeToLong(LocalTime localTime) {
            String hourString = "" + localTime.getHourOfDay();
            String minuteString = "" + localTime.getMinuteOfHour();
            return Long.parseLong(
                   (hourString.length() < 4 ? "0" + hourString : hourString)
                   + (minuteString.length() < 2 ? "0" + minuteString : minuteString)
            );

        }
    }


    /**
     * Holds a date with start and end times in HHmm numeric form; the name stays null when the
     * three-argument constructor is used.
     */
    public static class Timestamp {

        private String name;
        private final Date date;
        private final long startTime;
        private final long endTime;

        public Timestamp(Date date, long startTime, long endTime) {
            this(null, date, startTime, endTime);
        }

        public Timestamp(String name, Date date, long startTime, long endTime) {
            this.name = name;
            this.date = date;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public String getName() {
            return name;
        }

        public Date getDate() {
            return date;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        /**
         * Converts on each call rather than caching, so the stored long stays the single source.
         */
        public LocalTime getStartTimeConverted() {
            return TimeConverter.convertLongToLocalTime(startTime);
        }

        public LocalTime getEndTimeConverted() {
            return TimeConverter.convertLongToLocalTime(endTime);
        }

    }

}
