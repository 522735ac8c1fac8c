/*
 * HTTP request view over a java.net.URL that derives path, query, host, port and scheme from that
 * URL rather than from stored fields. Public constructors parse or accept a URL and check it with
 * URLUtil.validateHttpScheme. The package-private copy constructor carries method, headers and
 * body from an earlier request onto a new URL.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.lib.urlconnection.util.URLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

public class HttpURLConnectionRequest extends HttpRequest {

    private URL url;

    /**
     * Leaves url null, so setURL must be called before any URL-based getter is used.
     */
    HttpURLConnectionRequest() throws URLConnectionException {

    }

    public HttpURLConnectionRequest(String url) throws URLConnectionException {
        this(URLUtil.parse(url));
    }

    public HttpURLConnectionRequest(URL context, String urlString) throws URLConnectionException {
        this(URLUtil.parse(context, urlString));
    }

    public HttpURLConnectionRequest(URL url) throws URLConnectionException {
        URLUtil.validateHttpScheme(url);
        this.url = url;
    }

    /**
     * Skips the scheme check. A null method falls back to the context's method; headers are added
     * entry by entry and the body is carried over. Without a context, the given method is used
     * even if it is null.
     */
    HttpURLConnectionRequest(HttpURLConnectionRequest requestContext, URL url, String method) throws URLConnectionException, IOException {
        setURL(url);
        if (requestContext != null) {
            if (method == null) {
                method = requestContext.getMethod();
            }
            for (Map.Entry<String, String[]> headerEntry : requestContext.getHeaderMap().entrySet()) {
                addHeader(headerEntry.getKey(), headerEntry.getValue());
            }
            setRequestBody(requestContext.getRequestBody());
        }
        setMethod(method);
    }

    void setURL(URL url) {
        this.url = url;
    }

    public URL getConnectionURL() {
        return url;
    }

    @Override
    public String getPath() {
        return url.getPath();
    }

    @Override
    public String getQueryString() {
        return url.getQuery();
    }

    @Override
    public String getServerName() {
        return url.getHost();
    }

    @Override
    public int getServerPort() {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    public void setRequestBody(byte[] bytes) {
        // Kept as bytes: sendRequest writes only a byte[] body.
        super.setRequestBody((Object) bytes);
    }

    @Override
    public String getScheme() {
        return url.getProtocol();
    }

    @Override
    public String getFragment() {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

}
