/*
 * Common view of a JSON-RPC reply, giving its result, its id and version, and error status.
 */
package at.rala.untis.service;

import at.rala.untis.model.general.Error;

public interface Response<T> {

    String getJsonrpc();

    String getId();

    T getResult();

    boolean isValid();

    boolean hasError();

    Error getError();

}
