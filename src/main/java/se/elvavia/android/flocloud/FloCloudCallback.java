/*
 * Reports a FloCloud request's outcome: a success response, a request that failed with an
 * IOException, or a failure response.
 */
package se.elvavia.android.flocloud;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public interface FloCloudCallback {
    void onSuccess(Response response);
    void onFailure(Request request, IOException e);
    void onFailure(Response response);
}
