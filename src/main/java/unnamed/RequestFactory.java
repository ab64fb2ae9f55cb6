package unnamed;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;

/**
 * Builds GET requests from RequestParams, optionally for an explicit URL, and reports the URL
 * last requested.
 */
public interface RequestFactory {
    HttpGet createRequest(Context context, RequestParams actual);

    HttpGet createRequest(Context context, RequestParams actual, String url);

    String getUrl();
}
