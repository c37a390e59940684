/*
 * Holds one day number and the list of time units, as Timestamp values, for that day.
 */
package at.rala.untis.model;

import at.rala.untis.model.general.Persistent;

import java.util.List;

public class TimeGrid extends Persistent {

    private final long day;
    private final List<Timestamp> timeUnits;

    public TimeGrid(long day, List<Timestamp> timeUnits) {
        this.day = day;
        this.timeUnits = timeUnits;
    }

    public long getDay() {
        return day;
    }

    public List<Timestamp> getTimeUnits() {
        return timeUnits;
    }

    /**
     * Numbers weekdays from Sunday as 1 through Saturday as 7, unlike ISO numbering, where Monday
     * is 1.
     */
    public enum DAYS {
        SUNDAY(1),
        MONDAY(2),
        TUESDAY(3),
        WEDNESDAY(4),
        THURSDAY(5),
        FRIDAY(6),
        SATURDAY(7);

        private final int id;

        DAYS(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

}
