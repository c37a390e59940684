package at.rala.untis.params;

/**
 * Params of the authenticate call. client identifies the calling device.
 */
public class AuthenticateParams {

    private final String user;
    private final String password;
    private final String client;

    public AuthenticateParams(String user, String password, String client) {
        this.user = user;
        this.password = password;
        this.client = client;
    }

}
