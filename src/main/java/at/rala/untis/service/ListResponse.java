/*
 * JSON-RPC reply whose result is a list of T. Validity depends only on whether the error field is
 * set. hasError is simply its negation, and the result list is returned as held.
 */
package at.rala.untis.service;

import at.rala.untis.model.general.Error;
import at.rala.untis.model.general.Persistent;

import java.util.List;

/**
 * The class declares Response<Object>, yet getResult can still return List<T>, because a covariant
 * return type is allowed.
 */
public class ListResponse<T> extends Persistent implements Response<Object> {

    private final String jsonrpc;
    private final String id;

    private final List<T> result;

    private final Error error;

    // ----- UTIL -----

    protected ListResponse(String jsonrpc, String id, List<T> result) {
        // Passes a null error, which makes the response count as valid.
        this(jsonrpc, id, result, null);
    }

    protected ListResponse(String jsonrpc, String id, List<T> result, Error error) {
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
    public List<T> getResult() {
        return result;
    }

    @Override
    public boolean isValid() {
        // A reply counts as valid only when its error is null; whether result is null does not
        // matter.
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
