/*
 * Builds and sends one HTTP POST of stat data. put adds URL-encoded headers. send picks a body
 * form from its inputs, routes through the system proxy on non-WiFi networks, runs the request
 * with a new AndroidHttpClient and returns true only for status 200. Any failure returns false
 * instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.http.AndroidHttpClient;
import android.util.Pair;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.CoreProtocolPNames;

public class StatRequest {
    private HttpPost request;
    private Context context;
    private String userAgent;
    private String tag;

    public StatRequest(Context context, String url, String userAgent, String tag) {
        this.context = context;
        this.userAgent = userAgent;
        this.tag = tag;
        this.request = new HttpPost(url);
    }

    public void put(String key, String value) {
        try {
            // URLEncoder turns a space into + and escapes other non-safe characters. addHeader
            // keeps any earlier header of the same name rather than replacing it.
            request.addHeader(key, URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            request.addHeader(key, value);
        }
    }

    public boolean send(List<? extends NameValuePair> params) {
        return send(params, null);
    }

    public boolean send(List<? extends NameValuePair> params, List<Pair<String, byte[]>> files) {
        boolean success = false;
        AndroidHttpClient client = null;
        try {
            // The content charset is set on the request params before any entity is built.
            request.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
            // There are three body forms. Without files, the params go as a form-encoded body.
            // With exactly one file and no params, the body is that file's raw bytes. Otherwise
            // the body is multipart, with a string part for each param followed by a file part for
            // each file, each named by the pair's first value.
            if (files == null) {
                request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } else {
                if ((params == null || params.isEmpty()) && files.size() == 1) {
                    request.setEntity(new ByteArrayEntity(files.get(0).second));
                } else {
                    final List<Part> parts = new ArrayList<Part>((params == null ? 0 : params.size()) + files.size());
                    if (params != null) {
                        for (NameValuePair param : params) {
                            parts.add(new StringPart(param.getName(), param.getValue(), "UTF-8"));
                        }
                    }
                    for (Pair<String, byte[]> file : files) {
                        parts.add(new FilePart(file.first, new ByteArrayPartSource(file.first, file.second), null, "UTF-8"));
                    }
                    request.setEntity(new MultipartEntity(parts.toArray(new Part[parts.size()]), request.getParams()));
                }
            }
            String proxyHost = null;
            int proxyPort = -1;
            boolean useProxy = false;
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = (connMgr == null) ? null : connMgr.getActiveNetworkInfo();
            // A proxy is considered only off WiFi; with no active network, the request connects
            // directly.
            boolean curNetworkCanUseProxy = networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI;
            if (curNetworkCanUseProxy) {
                proxyHost = Proxy.getHost(context);
                proxyPort = Proxy.getPort(context);
                // A missing host or a non-positive port means no proxy is used.
                useProxy = (proxyHost != null && proxyPort > 0);
            }
            if (useProxy) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                ConnRouteParams.setDefaultProxy(request.getParams(), proxy);
            } else {
                // Clearing the parameter matters because this request object can be sent again and
                // may still carry a proxy from an earlier send.
                request.getParams().removeParameter(ConnRouteParams.DEFAULT_PROXY);
            }
            // A new client is made for each send and closed in finally, whether or not execute
            // throws.
            client = AndroidHttpClient.newInstance(userAgent);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine() != null) {
                final int status = response.getStatusLine().getStatusCode();
                // Other success codes, such as 204, still return false.
                if (status == 200) {
                    success = true;
                }
            }
        } catch (final Exception e) {
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return success;
    }

}
