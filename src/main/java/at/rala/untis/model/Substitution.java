/*
 * One substitution entry: the rooms, subjects, teachers and classes it involves, each as a list of
 * Embedded references, along with its date, start and end times, text, type and an optional
 * reschedule Timestamp. Start and end are raw numbers; the converted getters pass them, together
 * with the date, to TimeConverter. Substitutions sort by start time, and the main program filters
 * them by the id inside one of the four lists.
 */
package at.rala.untis.model;

import at.rala.untis.model.general.Persistent;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class Substitution extends Persistent implements Comparable<Substitution> {

    /**
     * The main program picks one of these four lists by element type code (2 teacher, 3 subject, 4
     * room, else class) and keeps a substitution if any entry has the wanted id.
     */
    private final List<Embedded> ro;
    private final List<Embedded> su;
    private final List<Embedded> te;
    private final List<Embedded> kl;
    private final Timestamp reschedule;
    private final long endTime;
    private final long startTime;
    private final Date date;
    private final String txt;
    private final String type;
    private final long lsid;

    public Substitution(List<Embedded> ro, List<Embedded> su, List<Embedded> te, List<Embedded> kl, Timestamp reschedule, long endTime, long startTime, Date date, String txt, String type, long lsid) {
        this.ro = ro;
        this.su = su;
        this.te = te;
        this.kl = kl;
        this.reschedule = reschedule;
        this.endTime = endTime;
        this.startTime = startTime;
        this.date = date;
        this.txt = txt;
        this.type = type;
        this.lsid = lsid;
    }

    public long getLsid() {
        return lsid;
    }

    public String getType() {
        return type;
    }

    public String getTxt() {
        return txt;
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

    public Timestamp getReschedule() {
        return reschedule;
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

    @Override
    public int compareTo(Substitution substitution) {
        // Orders by ascending start time through the difference of the raw values; e.g. 800
        // against 950 gives -150, so 800 sorts first, which is what Collections.sort in the main
        // program relies on.
        return (int) (getStartTime() - substitution.getStartTime());
    }

    /**
     * Maps each substitution kind to the string it carries in the type field.
     */
    public enum TYPES {
        CANCEL("cancel"),
        ADD("add"),
        SHIFT("shift"),
        RESCHEDULE("reschedule"),
        TEACHERSUBSTITUTION("subst"),
        ROOMCHANGE("rmchg");

        private final String type;

        TYPES(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Reference to a room, subject, teacher or class by id and name; the four-argument constructor
     * also fills orgid and orgname, which otherwise stay null.
     */
    public static class Embedded {
        private final long id;
        private final String name;
        /**
         * Not final, because the two-argument constructor leaves orgid and orgname unset.
         */
        private Long orgid;
        private String orgname;

        public Embedded(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Embedded(long id, String name, Long orgid, String orgname) {
            this.id = id;
            this.name = name;
            this.orgid = orgid;
            this.orgname = orgname;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getOrgid() {
            return orgid;
        }

        public String getOrgname() {
            return orgname;
        }
    }
}
