/*
 * Defines the error object a JSON-RPC reply can carry: a numeric code with its message. The nested
 * enum holds ready-made instances for the codes the app checks for. Because equals compares both
 * code and message, a received error can be matched against one of those enum constants.
 */
package at.rala.untis.model.general;

public class Error extends Persistent {

    // ----- ENUM -----

    public enum ERRORS {
        /**
         * Each constant wraps one fixed Error instance, so callers compare a reply's error with,
         * for example, ERRORS.BAD_CREDENTIALS.error using equals rather than identity.
         */
        BAD_CREDENTIALS(new Error(-8504L, "bad credentials")),
        NOT_AUTHENTICATED(new Error(-8520L, "not authenticated")),
        LOGIN_INVALID_SCHOOL_NAME(new Error(-8500L, "invalid schoolname")),
        RIGHT_TEACHER(new Error(-8509L, "no right for getTeachers()")),
        INDEX1_SIZE1(new Error(-8998L, "Index: 1, Size: 1"))
        ;

        public final Error error;

        ERRORS(Error error) {
            this.error = error;
        }
    }


    // ----- PART -----

    private final Long code;
    private final String message;

    // ----- UTIL -----

    public Error(Long code, String message) {
        this.code = code;
        this.message = message;
    }

    // ----- GET -----

    public Long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }


    // ----- EQUALS -----

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Error))
            return false;

        Error error = (Error) o;

        // Two errors are equal only when both code and message match, so -8504 with a different
        // message text does not match BAD_CREDENTIALS.
        return    code.equals(error.code)
               && message.equals(error.message);
    }

}
