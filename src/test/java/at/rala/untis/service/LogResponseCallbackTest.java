/*
 * Checks that LogResponseCallback writes exactly one log entry, under its simple class name, for a
 * successful JSON-RPC reply whose result is null.
 */
package at.rala.untis.service;

import static org.junit.Assert.assertEquals;

import at.rala.untisalarm.AppTestRunner;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class LogResponseCallbackTest {

    /**
     * Built as an anonymous subclass with an empty body, typed to the reply parsed below.
     */
    private final LogResponseCallback<SingleResponse<String>> callback = new LogResponseCallback<SingleResponse<String>>() {
    };

    @Test
    public void aValidReplyWithoutResultIsLogged() {
        SingleResponse<String> logout = new Gson().fromJson("{\"jsonrpc\":\"2.0\",\"id\":\"2\",\"result\":null}", SingleResponse.class);
        // The call is passed as null; only the Retrofit response wraps the parsed reply.
        callback.onResponse(null, retrofit2.Response.success(logout));

        assertEquals(1, ShadowLog.getLogsForTag(LogResponseCallback.class.getSimpleName()).size());
    }
}
