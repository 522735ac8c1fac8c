/*
 * Makes one HTTP request over HttpURLConnection and reads its reply. Every constructor first opens
 * a connection with the method and a 30 second connect timeout. The constructors taking a body or
 * parameters then apply any headers: for GET they rebuild the URL with the body as the query
 * string on a fresh connection, and for POST and PUT they write the body right away. Status,
 * headers and reply text are fetched lazily and cached in fields, and a status of 200 alone
 * decides between the input and error streams.
 */
package com.zoho.waf.util;

import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpCall{
	
	private static final Logger LOGGER = Logger.getLogger(HttpCall.class.getName());
 
	private String url = null, method = "GET";
	
	private  Object body = null;
	
	private Map<String, String> headers = null;
	
	private Charset charset = Charset.forName( "UTF-8" );
	
	private HttpURLConnection connection = null;
	
	private InputStream responseStream = null;
	
	private String response = null;
	
	private int status = -1;
	
	private Map<String, List<String>> responseHeaders = null;
	
	
	/**
	 * Only opens the connection; no headers or body are applied, and the request goes out when a
	 * response method is first called.
	 */
	public HttpCall(String url, String method) throws IOException {
		this.url = url;
		this.method = method;
		try {
			init();
		} catch(IOException e) {
			LOGGER.log(Level.SEVERE, "URL Connection object creation failed for URL : {0}, Exception : {1}" , new Object[] {url , e.getMessage()});
			throw e;
		}
	}
	
	public HttpCall(String url, String method, Object body) throws IOException {
		// Opens a connection for the bare URL first; for GET, initRequestComponent later replaces
		// it with one for the URL carrying the query.
		this(url, method);
		this.body = body;
		try {
			initRequestComponent();
		} catch(IOException e) {
			LOGGER.log(Level.SEVERE, "Request component init failed URL : {0}, Exception : {1}" , new Object[] {url , e.getMessage()});
			throw e;
		}
	}
	
	public HttpCall(String url, String method, Object body, Map<String, String> headers) throws IOException {
		this(url, method);
		this.body = body;
		this.headers = headers;
		try {
			initRequestComponent();
		} catch(IOException e) {
			LOGGER.log(Level.SEVERE, "Request component init failed URL : {0}, Exception : {1}" , new Object[] {url , e.getMessage()});
			throw e;
		}
	}
	
	public HttpCall(String url, String method, java.util.Map<String, String> params, Map<String, String> headers) throws IOException {
		this(url, method);
		try 
		{
			// If encoding fails, body stays null and the request goes on without parameters.
			body = constructParams(params);
		} catch (UnsupportedEncodingException e1) {
			LOGGER.log(Level.SEVERE, "URL Encoding Exception : {0}", e1.getMessage());
		}
		this.headers = headers;
		try {
			initRequestComponent();
		} catch(IOException e) {
			LOGGER.log(Level.SEVERE, "Request component init failed URL : {0}, Exception : {1}" , new Object[] {url , e.getMessage()});
			throw e;
		}
	}
	
	public HttpCall(String url, String method, java.util.Map<String, String[]> params) throws IOException {
		this(url, method);
		try {
			body = constructParamsFromMap(params);
		} catch (UnsupportedEncodingException e1)
		{
			LOGGER.log(Level.SEVERE, "URL Encoding Exception : {0}", e1.getMessage() );
		}
		try {
			initRequestComponent();
		} catch(IOException e) {
			LOGGER.log(Level.SEVERE, "Request component init failed URL : {0}, Exception : {1}" , new Object[] {url , e.getMessage()});
			throw e;
		}
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	private void init() throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		// The method is upper-cased here and in the switch of initRequestComponent, so a name in
		// any case gets its query or body handling.
		connection.setRequestMethod( StringUtil.toUpperCase( method ) );
		connection.setConnectTimeout( 30000 );
	}

	/**
	 * Headers are added, not replaced, and must be set before the connection is made; the POST and
	 * PUT branch calls this ahead of writing the body for that reason.
	 */
	public void setHeader() {
		Map<String, String> headers = getHeaders();
		if(headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				connection.addRequestProperty(entry.getKey(), entry.getValue());
			} 
		}
	}
	
	private void initRequestComponent() throws IOException {
			// Methods other than GET, POST and PUT match no case, so they get neither headers nor
			// body.
			switch (StringUtil.toUpperCase(method)) {
			case "GET":
				// The body, whether a query string or any object's toString, is appended to the
				// URL, and init reopens the connection; that is why setHeader follows init.
				url = getActualURL(url, body);
				init();
				setHeader();
				break;
			case "POST":
			case "PUT":
				setHeader();
				connection.setDoOutput(true);
				   // Obtaining the output stream opens the connection.
				   OutputStream os = connection.getOutputStream();
				   writeBody(os);
				break;
			}
	}

	private void writeBody(OutputStream os) throws IOException {
		if(body != null) { 
			// A JSONArray is serialized by the shared Jackson mapper; anything else is written as
			// its toString bytes in the platform default charset, while the charset field only
			// affects reading the reply.
			if ( body instanceof JSONArray )
			{
				JacksonLibrary.MAPPER.writeValue( os, body ) ;
				os.flush();
			    os.close();
			}
			else {
				os.write(body.toString().getBytes());
				os.flush();
			    os.close();
			}
		}
	}
	
	public void setConnectionTimeout(int timeout) {
		connection.setConnectTimeout(timeout);
 	}
	
	public void setReadTimeout(int timeout) {
		connection.setReadTimeout(timeout);
  }
	
	public void setCharset ( Charset charset ) {
		this.charset = charset;
 	}
	
	public int getResponseCode() throws IOException {
		// -1 marks a status not yet read; after the first call the cached code is returned.
		if(status == -1) {
			status = connection.getResponseCode();
		}
		return status;
	}
	
	public Map<String, List<String>> getResponseHeaders() {
		if (responseHeaders == null) {
			responseHeaders = connection.getHeaderFields();
		}
		return responseHeaders;
	}
	
	public boolean isSuccess() throws IOException {
		return 200 == getResponseCode();
	}
	
	public InputStream getResponseStream() throws IOException {
		if(status == -1) {
			getResponseCode();
		}
		if(responseHeaders == null) {
			getResponseHeaders();
		}
		// Only 200 counts as success, so a 201 or 204 reply is read from the error stream, which
		// HttpURLConnection may return as null.
		if(200 == status) {
			responseStream = connection.getInputStream();
		} else {
			LOGGER.log(Level.SEVERE, "Http URL Connection is not successful. Status Code : {0}", status);
			responseStream = connection.getErrorStream();
		}
		return responseStream;
	}
	
	public String getResponse() throws IOException {
		if(status == -1 || responseStream == null) {
			getResponseStream();
		}
		if(responseStream != null) {
			// Decoded with the charset field, which is UTF-8 unless setCharset was called before
			// this.
			response = StreamUtil.convertInputStreamAsString(responseStream, charset);
		}
		return response;
	}
	
	public JSONArray getResponseAsJSONArray() throws IOException {
		if(response == null) {
			getResponse();
		}
		// Parses the cached text; a reply with no stream gives null, and text that is not a JSON
		// array makes the org.json parser throw.
		if(response != null) {
			return new JSONArray(response);
		}
		return null;
	}
	
	public JSONObject getResponseAsJSONObject() throws IOException {
		if(response == null) {
			getResponse();
		}
		if(response != null) {
			return new JSONObject(response);
		}
		return null;
	}
	
	public static String constructParams(java.util.Map<String, String> paramMap) throws UnsupportedEncodingException {
		if ((paramMap != null) && !paramMap.isEmpty()) 
		{
			StringBuilder params = new StringBuilder();
			Iterator<String> paramNames = paramMap.keySet().iterator();
			while(paramNames.hasNext()) 
			{
				String name = paramNames.next();
				String value = paramMap.get(name);
				// Names are not encoded, values are URL-encoded as UTF-8, and a trailing & is
				// kept, so q mapped to a b gives q=a+b&. A null or empty map gives null.
				params.append(name).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
			}
			return params.toString();
		}
		return null;
	}

	private static String constructParamsFromMap(java.util.Map<String, String[]> paramMap) throws UnsupportedEncodingException {
		if ((paramMap != null) && !paramMap.isEmpty()) 
		{
			StringBuilder params = new StringBuilder();
			Iterator<String> paramNames = paramMap.keySet().iterator();
			while(paramNames.hasNext()) {
				String name = paramNames.next();
				String[] values = paramMap.get(name);
				// Repeated values repeat the name, so id with 1 and 2 gives id=1&id=2&.
				for(String value : values) {
					params.append(name).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
				}
			}
			return params.toString();
		}
		return null;
	}
	
	public static String getActualURL(String url, Object queryParam) {
		if(queryParam != null) {
			String queryParamstr = queryParam.toString();
			// A URL ending in ? or & takes the query directly, one with a ? elsewhere gets &
			// first, and one without a ? gets ? first: /p with a=1 becomes /p?a=1, and /p?x=2
			// becomes /p?x=2&a=1.
			if(url.endsWith("?") || url.endsWith("&")) {
				url = url + queryParamstr;
			} else {
				if(url.contains("?")) {
					url = url + "&" + queryParamstr;
				} else {
					url = url + "?" + queryParamstr;
				}
			}
		}
		return url;
	}
	
}
