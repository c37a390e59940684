/*
 * JSON-RPC request body whose fields Gson serializes. The id and protocol version are fixed on
 * every instance. Only the method name and params vary, and the constructors accept either a raw
 * method string or a REQUESTS constant.
 */
package at.rala.untis.service;

import at.rala.untis.model.general.Persistent;

public class Request extends Persistent {

    private final String id;
    private final String jsonrpc;

    private final String method;

    private final Object params;

    // ----- UTIL -----

    public Request(String method, Object params) {
        // The same id and version "2.0" are set on every request, whichever constructor is used.
        this.id = "UntisAlarm";
        this.jsonrpc = "2.0";
        this.method = method;
        this.params = params;
    }

    public Request(String method) {
        this(method, null);
    }

    public Request(UntisService.REQUESTS requests) {
        // Only the enum's method name is sent; its numeric id is not included in the request.
        this(requests.getMethod());
    }

    public Request(UntisService.REQUESTS requests, Object params) {
        this(requests.getMethod(), params);
    }

}
