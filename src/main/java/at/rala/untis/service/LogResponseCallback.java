/*
 * Retrofit callback base that logs each outcome through Android Log. Both callbacks delegate to
 * public log methods. A subclass that overrides onResponse or onFailure can still call these
 * methods to keep the logging.
 */
package at.rala.untis.service;

import android.util.Log;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;

public abstract class LogResponseCallback<T extends Response<?>> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, retrofit2.Response<T> response) {
        logResponse(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        logFailure(call, t);
    }

    public void logResponse(Call<T> call, retrofit2.Response<T> response) {
        String className = LogResponseCallback.class.getSimpleName();
        // An HTTP success can still carry a JSON-RPC error inside the body, so validity is checked
        // separately.
        if (response.isSuccessful()) {
            if (response.body().isValid())
                Log.v(className, String.valueOf(response.body().getResult()));
            else {
                Log.w(className, "request error");
                Log.w(className, response.body().getError().toString());
            }
        } else {
            // Reading the error body as a string can throw an IOException, so the read is wrapped
            // in a try block.
            if (response.errorBody() != null) {
                try {
                    Log.d(className, response.errorBody().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(className, "REQUEST ERROR: NO HANDLING");
            }
        }
    }

    public void logFailure(Call<T> call, Throwable t) {
        // String.valueOf logs "null" when the throwable has no message, instead of passing null to
        // Log.
        Log.e(LogResponseCallback.class.getSimpleName(), String.valueOf(t.getMessage()));
    }

}
