/*
 * Holds the login result, meaning the session id plus person type, person id and class id, all
 * final and set only by the constructor; the main program reads the session id to build its
 * JSESSIONID cookie.
 */
package at.rala.untis.model;

import at.rala.untis.model.general.Persistent;

public class Authentication extends Persistent {

    private final String sessionId;
    private final long personType;
    private final long personId;
    private final long klasseId;

    public Authentication(String sessionId, long personType, long personId, long klasseId) {
        this.sessionId = sessionId;
        this.personType = personType;
        this.personId = personId;
        this.klasseId = klasseId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getPersonType() {
        return personType;
    }

    public long getPersonId() {
        return personId;
    }

    public long getKlasseId() {
        return klasseId;
    }
}
