/*
 * Value object for one school holiday: its id, short and long names and its first and last day.
 * Every field is final and is set only by the constructor.
 */
package at.rala.untis.model;

import at.rala.untis.model.general.Persistent;

/**
 * One holiday of the school. Dates are yyyyMMdd numbers.
 */
public class Holiday extends Persistent {

    private final long id;
    private final String name;
    private final String longName;
    private final long startDate;
    private final long endDate;

    public Holiday(long id, String name, String longName, long startDate, long endDate) {
        this.id = id;
        this.name = name;
        this.longName = longName;
        this.startDate = startDate;
        this.endDate = endDate;
    }

}
