/*
 * Request parameters that ask for substitutions over a date range within one department. Dates are
 * held in yyyyMMdd numeric form. They are either converted from java.util.Date through
 * Persistent.TimeConverter or passed in already in that form.
 */
package at.rala.untis.params;

import at.rala.untis.model.general.Persistent;

import java.util.Date;

public class SubstitutionParams {

    // ----- PART -----

    private final long startDate;
    private final long endDate;

    private final long departmentId;

    // ----- UTIL -----

    public SubstitutionParams(Date startDate, Date endDate, long departmentId) {
        // Converting here means a start date of 2019-03-05 is stored as 20190305, the form that
        // gets serialized.
        this.startDate = Persistent.TimeConverter.convertDateToLong(startDate);
        this.endDate = Persistent.TimeConverter.convertDateToLong(endDate);
        this.departmentId = departmentId;
    }

    /**
     * These values are stored without any check, so the caller must already supply yyyyMMdd
     * numbers.
     */
    public SubstitutionParams(long startDate, long endDate, long departmentId) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.departmentId = departmentId;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getDepartmentId() {
        return departmentId;
    }

}
