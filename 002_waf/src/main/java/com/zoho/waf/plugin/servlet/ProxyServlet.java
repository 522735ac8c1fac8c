/*
 * Reverse-proxies each request to the fixed base URL given in the "target-url" init parameter,
 * which init must parse before service runs. service builds the target URL from the request and
 * opens an HttpURLConnection that does not follow redirects. It copies the request headers (Host
 * becomes X-Forwarded-Host, X-Forwarded-For is extended), then sends form parameters or the raw
 * body. It then copies the status, the response headers (hop-by-hop ones dropped, Set-Cookie and
 * Location rewritten for the proxy) and the body back to the client. The two target fields are
 * written only in init and read by every request.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ProxyServlet.class.getName());
	
	private static final String PROXY_SERVLET_INIT_FAILED = "PROXY_SERVLET_INIT_FAILED";

	private static final String PROXY_SERVLET_FAILED = "PROXY_SERVLET_FAILED";

	private static final String TARGET_URL = "target-url";
	
	private static final String HOST_HEADER = "Host";
	
	/**
	 * Stored lowercase and matched against the lowercased name, so matching ignores case; these
	 * headers are dropped from the response.
	 */
	private static final Set<String> HOP_BY_HOP_HEADERS = new HashSet<>(Arrays.asList("connection", "keep-alive",
			"proxy-authenticate", "proxy-authorization", "te", "trailers", "transfer-encoding", "upgrade"));
    
    private static final String SET_COOKIE = "Set-Cookie";
    
    private static final String LOCATION_HEADER = "Location";
    
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";

	private static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
	
	private static final int BUFFER_SIZE = 1024;
	
	//Resolved at runtime.
	private String targetURLAsString;
	
	/**
	 * Parsed target; its path is cut from cookie paths in createProxyCookie.
	 */
	private URL targetURL;

	/**
	 * Only these methods forward a non-form body; other methods send none.
	 */
	private static final List<String> REQ_BODY_ALLOWED_METHODS = new ArrayList<>(Arrays.asList("POST", "PUT", "DELETE"));
	
	private static final String APPLICATION_FORM_URLENCODED_CTYPE = "application/x-www-form-urlencoded";
    
    @Override
	public void init() throws ServletException {
		targetURLAsString = getInitParameter(TARGET_URL);
		if (targetURLAsString == null) {
			LOGGER.log(Level.SEVERE, "servlet param \"{0}\" not configured", TARGET_URL);
			throw new ServletException(PROXY_SERVLET_INIT_FAILED);
		}
		try {
			targetURL = new URL(targetURLAsString);
			String protocol = targetURL.getProtocol();
			// Only http and https are accepted because service casts the opened connection to
			// HttpURLConnection.
			if (!"http".equals(protocol) && !"https".equals(protocol)) {
				LOGGER.log(Level.SEVERE, "Unsupported url protocol \"{0}\". URL : \"{1}\"", new Object [] {protocol, targetURLAsString});
				throw new ServletException(PROXY_SERVLET_INIT_FAILED);
			}
		} catch (MalformedURLException e) {
			throw new ServletException(PROXY_SERVLET_INIT_FAILED, e);
		}
	}
    
	@Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
        	//Form the proxy url with remote host
        	String targetURL = rewriteUrlFromRequest(request);
        	String method = request.getMethod();
        	URL url = new URL(targetURL);
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        	// Do not follow redirects.
        	HttpURLConnection.setFollowRedirects(false);
        	// setFollowRedirects above changes the default for every HttpURLConnection created
        	// later in the JVM; this call covers the connection already opened. Redirects thus
        	// reach the client, with Location rewritten.
        	connection.setInstanceFollowRedirects(false);
        	// Set request method
        	connection.setRequestMethod(method);
        	copyRequestHeaders(request, connection);
        	// Runs after the header copy so its setRequestProperty replaces a copied
        	// X-Forwarded-For with the extended chain.
        	setXForwardedForHeader(request, connection);
        	// The content type must equal the form type ignoring case, so
        	// "application/x-www-form-urlencoded; charset=UTF-8" takes the body branch instead.
        	// Form bodies are rebuilt from parameters, since reading parameters consumes the
        	// request body.
        	if(APPLICATION_FORM_URLENCODED_CTYPE.equalsIgnoreCase(request.getContentType())) {
        		copyParams(request, connection);
        	} else if(REQ_BODY_ALLOWED_METHODS.contains(method)) {
        		//Copy request body only for POST, PUT, DELETE requests.
        		copyRequestBody(request.getInputStream(), connection);
        	}
        	connection.connect();
        	// getResponseCode sends the request and reads the response status.
        	int statusCode = connection.getResponseCode();
        	response.setStatus(statusCode, connection.getResponseMessage());
        	// Pass the response headers
	        copyResponseHeaders(request, response, connection);
	        // Pass the response body
	        copyResponseBody(request, response, connection);
        } catch(Exception e) {
        	// Only the configured base URL is logged, and the original exception is not passed to
        	// the ServletException.
        	LOGGER.log(Level.SEVERE, "Proxy to target uri \"{0}\" failed with exception: {1}", new Object[] {targetURLAsString, e.getMessage()});
        	throw new ServletException(PROXY_SERVLET_FAILED);
        }
    }
	
	private String rewriteUrlFromRequest(HttpServletRequest servletRequest) {
        StringBuilder uri = new StringBuilder(500);
        uri.append(targetURLAsString);
        // Handle the path given to the servlet
        String pathInfo = servletRequest.getPathInfo();//ex: /my/path.html
        if (pathInfo != null) {
            uri.append(pathInfo);
        }
        // Handle the query string & fragment
        String queryString = servletRequest.getQueryString();//ex:(following '?'): name=val&foo=bar#frag
        String fragment = null;
        if(queryString != null) {
            int fragIdx = queryString.indexOf('#');
            if (fragIdx >= 0) {
                fragment = queryString.substring(fragIdx + 1);
                queryString = queryString.substring(0,fragIdx);
            }
        }

        if(queryString != null && queryString.length() > 0) {
            uri.append('?');
            uri.append(queryString);
        }

        if (fragment != null) {
            uri.append('#');
            uri.append(fragment);
        }
        return uri.toString();
    }
	
	/**
	 * Every value is added, so repeated headers stay repeated; Host is not copied, and each Host
	 * value instead sets X-Forwarded-Host from the proxy's own name and port.
	 */
	public void copyRequestHeaders(HttpServletRequest request, HttpURLConnection connection) {
		 Enumeration<String> headerNames = request.getHeaderNames();
		 while(headerNames.hasMoreElements()) {
			 String headerName = headerNames.nextElement();
			 Enumeration<String> headerValues = request.getHeaders(headerName);
			 while(headerValues.hasMoreElements()) {
				 String headerValue = headerValues.nextElement();
				 if(HOST_HEADER.equalsIgnoreCase(headerName)) {
					 setXForwardedHostHeader(request, connection);
				 } else {
					 //addRequestProperty for multiple headervalues
					 connection.addRequestProperty(headerName, headerValue);
				 }
			 }
		 }
	}
	
	private void setXForwardedHostHeader(HttpServletRequest servletRequest,HttpURLConnection connection) {
        String hostHeaderName = "X-Forwarded-Host";
        // Server "proxyhost" on port 8443 gives "proxyhost:8443"; with an incoming "a.test" the
        // header becomes "a.test, proxyhost:8443".
        String hostHeaderValue = servletRequest.getServerName();
        if (servletRequest.getServerPort() != -1)
        	hostHeaderValue += ":"+servletRequest.getServerPort();
        String existingHostHeaderValue = servletRequest.getHeader(hostHeaderName);
        if (existingHostHeaderValue != null) {
            hostHeaderValue = existingHostHeaderValue + ", " + hostHeaderValue;
        }
        connection.setRequestProperty(hostHeaderName, hostHeaderValue);
    }
	
	 private void setXForwardedForHeader(HttpServletRequest servletRequest,HttpURLConnection connection) {
	        String forHeaderName = "X-Forwarded-For";
	        String forHeader = servletRequest.getRemoteAddr();
	        String existingForHeader = servletRequest.getHeader(forHeaderName);
	        if (existingForHeader != null) {
	            forHeader = existingForHeader + ", " + forHeader;
	        }
	        connection.setRequestProperty(forHeaderName, forHeader);
	 }
	 
	 /**
	  * Only parameters absent from the query string are written as the body, since query
	  * parameters already travel in the URL; with none left, no output is opened and no body is
	  * sent.
	  */
	 private void copyParams(HttpServletRequest request, HttpURLConnection connection) throws IOException {
		 Enumeration<String> paramNames = request.getParameterNames();
		 List<String> nonQueryParamNames = new ArrayList<>();
		 while(paramNames.hasMoreElements()) {
			 String paramName = paramNames.nextElement();
			 if(!isQueryStringParam(request, paramName)) {
				 nonQueryParamNames.add(paramName);
			 }
		 }
		 if(!nonQueryParamNames.isEmpty()) {
			 connection.setDoOutput(true);
			 copyParamsAsFormURLEncoded(request, connection,nonQueryParamNames);
		 }
	 }
	 
	 private static void copyRequestBody(InputStream in, HttpURLConnection connection) throws IOException {
		 // Streams until end of input; the output is flushed but left open, and byteCount only
		 // feeds the log.
		 connection.setDoOutput(true);
		 OutputStream out = connection.getOutputStream();
		 int byteCount = 0;
		 try {
			 byte[] buf = new byte[4096];
			 int bytesIn = 0;
			 // A read error is logged and rethrown, so a cut-off body is not sent to the target.
			 while ((bytesIn = in.read(buf)) != -1) {
				 out.write(buf, 0, bytesIn);
				 byteCount+=bytesIn;
			 }
		 } catch (Exception e) {
			 LOGGER.log(Level.WARNING, null, e);
			 throw e;
		 }
		 LOGGER.log(Level.FINE, "Copied the bytes of size {0}", byteCount);
		 out.flush();
	 }
	 
	 /**
	  * Values are UTF-8 URL-encoded but names are written as they are, and each pair ends in '&',
	  * so b=3 becomes "b=3&". Closing the writer closes the connection's output stream, which ends
	  * the body.
	  */
	 private void copyParamsAsFormURLEncoded(HttpServletRequest request, HttpURLConnection connection, List<String> paramNames) throws IOException {
		 StringBuilder params = new StringBuilder();
		 for (String paramName : paramNames) {
			 String[] values = request.getParameterValues(paramName);
			 for (String value : values) {
				 params.append(paramName).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
			 }
		 }
		 try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
			 writer.write(params.toString());
		 }
	 }
	 
	 /**
	  * Plain text match: prefixing '&' lets the first pair match too, so in "a=1&b=2" both a and b
	  * count, "ab" does not, and a name written without '=' is never found.
	  */
	 private boolean isQueryStringParam(HttpServletRequest request, String paramName) {
		 String queryStr = request.getQueryString();
		 if(queryStr != null && ("&"+queryStr).contains("&"+paramName+"=")) {
			 return true;
		 }
		 return false;
	 }
	 
	 private void copyResponseHeaders(HttpServletRequest request, HttpServletResponse response, HttpURLConnection connection) {
		 Map<String, List<String>> headers = connection.getHeaderFields(); 
		 for(Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
			 String headerName = headerEntry.getKey();
			 if(headerName == null) {//HTTP Status Line is in Index 0 with null as key
				 continue;
			 }
			 if(HOP_BY_HOP_HEADERS.contains(StringUtil.toLowerCase(headerName))) {
				 continue;
			 }
			 List<String> headerValues = headerEntry.getValue();
			 if(headerName.equalsIgnoreCase(SET_COOKIE)) {
				 copyProxyCookie(request, response, headerEntry.getValue());
			 } else if(headerName.equalsIgnoreCase(LOCATION_HEADER)) {
				 // Only the last Location value is kept, rewritten to point back through the
				 // proxy.
				 response.setHeader(headerName, rewriteLocationUrl(request, headerValues.get(headerValues.size()-1)));
			 } else {
				 // Other headers are added value by value, keeping repeats.
				 headerValues.stream().forEach( value -> response.addHeader(headerName, value) );
			 }
		 }
	 }
	 
	 protected String rewriteLocationUrl(HttpServletRequest servletRequest,String theUrl) {
	        if(theUrl.startsWith(targetURLAsString)) {
	            StringBuffer currentUrl = servletRequest.getRequestURL();
	            int pos;
	            // Skip over the protocol
	            if((pos = currentUrl.indexOf("://")) >= 0) {
	                // Skip over the hostname
	                if((pos = currentUrl.indexOf("/", pos + 3)) >= 0) {
	                    // Remove from the path
	                    currentUrl.setLength(pos);
	                }
	            }
	            currentUrl.append(servletRequest.getContextPath());//Web app name in the proxy server
	            currentUrl.append(servletRequest.getServletPath());//Servlet path
	            currentUrl.append(theUrl, targetURLAsString.length(), theUrl.length());
	            return currentUrl.toString();
	        }
	        return theUrl;
	    }
	 
	 private void copyProxyCookie(HttpServletRequest servletRequest,HttpServletResponse response, List<String> values) {
	        for (String value : values) {
	            // One Set-Cookie value may parse into several cookies; each is added separately.
	            for (HttpCookie cookie : HttpCookie.parse(value)) {
	            	Cookie servletCookie = createProxyCookie(servletRequest,cookie);
	            	response.addCookie(servletCookie);
	            }
	        }
	 }
	 
	 private Cookie createProxyCookie(HttpServletRequest servletRequest, HttpCookie cookie) {
        String proxyCookieName = cookie.getName();
        Cookie servletCookie = new Cookie(proxyCookieName, cookie.getValue());
        String path = cookie.getPath();
        // The target's path prefix is removed from the cookie path: target path "/app" and cookie
        // path "/app/x" give "/x". An empty target path, or a cookie without a path, leaves the
        // cookie path as it is.
        if (path != null && !targetURL.getPath().isEmpty() && path.startsWith(targetURL.getPath())) {
            path = path.substring(targetURL.getPath().length());
        }
        servletCookie.setPath(path);
        servletCookie.setComment(cookie.getComment());
        // HttpCookie's -1 for no expiry stays -1, which the servlet Cookie treats as a session
        // cookie. No domain is copied, so the browser scopes the cookie to the proxy host.
        servletCookie.setMaxAge((int) cookie.getMaxAge());
        // Secure only when the client connection and the target cookie are both secure.
        servletCookie.setSecure(servletRequest.isSecure() && cookie.getSecure());
        servletCookie.setVersion(cookie.getVersion());
        servletCookie.setHttpOnly(cookie.isHttpOnly());
        return servletCookie;
	 }
	 
	 private void copyResponseBody(HttpServletRequest request, HttpServletResponse response, HttpURLConnection connection) throws IOException {
		  int statusCode = connection.getResponseCode();
		  // A body is copied only when Content-Length or Transfer-Encoding is present, so a 304
		  // without either writes nothing. Statuses of 400 and above are read from getErrorStream
		  // because getInputStream throws for them.
		  if(connection.getHeaderField(CONTENT_LENGTH_HEADER) != null || connection.getHeaderField(TRANSFER_ENCODING_HEADER) != null) {//Check body is exists 
			  InputStream responseStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			  OutputStream outputStream = response.getOutputStream();
			  try {
				  copyLarge(responseStream, outputStream);
			  } finally {
				  // Both streams are closed even when the copy fails.
				  responseStream.close();
				  outputStream.close();
			  }
		 }
	 }
	 
	 
	 /**
	  * Copies in 1024-byte chunks until end of input and returns the byte total; neither stream is
	  * closed here.
	  */
	 public static long copyLarge(InputStream input, OutputStream output) throws IOException {
		 byte[] buffer = new byte[BUFFER_SIZE];
		 long count = 0;
		 int n = 0;
		 while (( n = input.read(buffer) ) != -1) {
			 output.write(buffer, 0, n);
			 count += n;
		 }
		 return count;
	 }
	 
}
