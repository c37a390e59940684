/*
 * JSON-RPC reply holding a single result of type T, such as an Authentication object or a String.
 * It is valid exactly when no error is present. hasError is the negation of isValid.
 */
package at.rala.untis.service;

import at.rala.untis.model.general.Error;
import at.rala.untis.model.general.Persistent;

public class SingleResponse<T> extends Persistent implements Response<T> {

    private final String jsonrpc;
    private final String id;

    private final T result;

    private final Error error;

    // ----- UTIL -----

    protected SingleResponse(String jsonrpc, String id, T result) {
        // Uses null as the error, so this reply is reported as valid.
        this(jsonrpc, id, result, null);
    }

    protected SingleResponse(String jsonrpc, String id, T result, Error error) {
        this.jsonrpc = jsonrpc;
        this.id = id;
        this.result = result;
        this.error = error;
    }

    @Override
    public String getJsonrpc() {
        return jsonrpc;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public T getResult() {
        return result;
    }

    @Override
    public boolean isValid() {
        // Only the error field decides validity, so a reply with a null result and no error is
        // still valid.
        return error == null;
    }

    @Override
    public boolean hasError() {
        return !isValid();
    }

    @Override
    public Error getError() {
        return error;
    }

}
