/*
 * Builds HTTP GET requests from request parameters: cancelled parameters yield null, otherwise the
 * parameters' URL is stored for getUrl and passed on.
 */
package unnamed;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;

public class RequestBuilder implements RequestFactory {
	protected String url = null;

	@Override
	public HttpGet createRequest(Context context, RequestParams params) {
		HttpGet request;
		if (params.isCancelled()) {
			request = null;
		} else {
			this.url = params.getUrl();
			request = createRequest(context, params, this.url);
		}

		return request;
	}

	@Override
	public HttpGet createRequest(Context context, RequestParams params,
			String url) {
		// The cast assumes LauncherUtils returns an HttpGet for these flags.
		return (HttpGet) LauncherUtils.createHttpRequest(context, url, true, false);
	}

	@Override
	public String getUrl() {
		return this.url;
	}
}
