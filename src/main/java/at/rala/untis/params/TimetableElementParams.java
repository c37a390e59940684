/*
 * Request parameters for a timetable lookup of one element, given by id and type. The date range
 * is optional. The start and end dates are boxed Longs so they can stay null when only id and type
 * are given. Otherwise they hold yyyyMMdd numbers, either passed in or converted from Date.
 */
package at.rala.untis.params;

import at.rala.untis.model.general.Persistent;

import java.util.Date;

public class TimetableElementParams {

    // ----- PART -----

    private final long id;
    private final long type;

    private final Long startDate;
    private final Long endDate;

    // ----- UTIL -----

    public TimetableElementParams(long id, long type) {
        this.id = id;
        this.type = type;
        // Leaving the dates null means the range is absent rather than zero.
        this.startDate = null;
        this.endDate = null;
    }

    public TimetableElementParams(long id, long type, Long startDate, Long endDate) {
        this.id = id;
        this.type = type;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public TimetableElementParams(long id, long type, Date startDate, Date endDate) {
        this.id = id;
        this.type = type;
        // Converts to yyyyMMdd, so 2019-03-05 becomes 20190305 and is then autoboxed into the Long
        // field.
        this.startDate = Persistent.TimeConverter.convertDateToLong(startDate);
        this.endDate = Persistent.TimeConverter.convertDateToLong(endDate);
    }

    // ----- GET -----

    public long getId() {
        return id;
    }

    public long getType() {
        return type;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

}
