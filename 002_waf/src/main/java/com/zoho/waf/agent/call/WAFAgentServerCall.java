/*
 * Builds and sends signed HTTP requests from the agent to the WAF server, and returns the reply as
 * a stream, a string, a JSON object or a JSON array. Subclasses fix the endpoint and method
 * through the constructor, supply the body through getBody, and may add query parameters by
 * overriding appendQuery. Each read builds the URL, then runs the private doCall, which fetches
 * the body and a freshly signed header map for that request and rejects an unsuccessful status
 * before the response is read.
 */
package com.zoho.waf.agent.call;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAuthUtil;
import com.zoho.waf.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.HttpCall;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.WAFCommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An abstraction for all WAF agent to WAF server calls.
 *
 */
public abstract class WAFAgentServerCall {
	
	private static final Logger LOGGER = Logger.getLogger(WAFAgentServerCall.class.getName());
	/**
	 * Header that carries the agent signature; getHeaders prefixes its value with the SystemAuth
	 * scheme.
	 */
	private static final String SYSTEM_AUTH_HEADER = "Authorization";
	
	/**
	 * Supplies the server host, the portal and the app used for the URL, the query and the
	 * signature; it is final, so a call object stays bound to one proxy.
	 */
	private final WAFAgentProxy agentProxy;
	private HttpMethod method;
	private String uri;
	
	public WAFAgentServerCall(WAFAgentProxy agentProxy,String uri,HttpMethod method) {
		this.agentProxy=agentProxy;
		this.uri=uri;
		this.method=method;
	}
	
	public WAFAgentProxy getAgentProxy() {
		return agentProxy;
	}
	
	public String getEndPointURI() {
		return uri;
	}

	public HttpMethod getMethod(){
		return this.method;
	}
	
	/**
	 * A new map is built on every call, so the signature is regenerated for each request; an
	 * override should keep the Authorization entry or the request goes out without it.
	 */
	public Map<String,String> getHeaders() throws WAFAgentException {
		Map<String,String> headers=new HashMap<>();
		headers.put(SYSTEM_AUTH_HEADER,"SystemAuth "+WAFAuthUtil.getSignature(getAgentProxy()));
		return headers;
	}
	
    /**
     * Joins host, endpoint and '?' before appendQuery adds parameters; for example, with
     * appendPortalId and portal id 7 the result is host + uri + "?&portalId=7", because
     * appendQueryParam always writes a leading '&'. Host and uri are joined as they are, so any
     * slash between them must already be in those values.
     */
    private StringBuilder getURL() throws WAFAgentException {
    	StringBuilder url=new StringBuilder();
    	url.append(agentProxy.getWAFServerHost());
    	url.append(uri);
    	url.append('?');
    	this.appendQuery(url);
    	return url;
    }

    /**
     * Hook for subclasses; the default adds nothing, so the URL ends in '?'.
     */
    protected void appendQuery(StringBuilder url) throws WAFAgentException {
    	// do nothing
    }

    protected void appendPortalId(StringBuilder url) {
		appendQueryParam(url,"portalId",getAgentProxy().getWAFPortal().getPortalID());
	}

	protected void appendAppId(StringBuilder url) {
		appendQueryParam(url,"appId",String.valueOf(getAgentProxy().getWAFApp().getAppAutoId()));
	}
    
    /**
     * Final, so every parameter is written the same way, as "&name=value"; the value goes through
     * StringBuilder.append, so a null becomes the text "null" and nothing is URL-encoded.
     */
    protected final void appendQueryParam(StringBuilder url,String paramName,Object paramValue) {
    	url.append('&');
    	url.append(paramName);
    	url.append('=');
    	url.append(paramValue);
	}

    /**
     * Get the body data
     * 
     * @return
     * @throws WAFAgentServerCallException 
     */
    protected abstract Object getBody() throws WAFAgentServerCallException;
    
	/**
	 * Returns the data extracted from the WAF server.
	 * 
	 * @return
	 * @throws WAFAgentServerCallException
	 * @throws WAFAgentException
	 */
	public InputStream getDataAsStream() throws WAFAgentServerCallException, WAFAgentException {
		// The URL is built before the try block, so the failure log can include it.
		String url=getURL().toString();
		HttpCall httpCall;
		try {			
			httpCall = doCall(url);
			return httpCall.getResponseStream();
		} catch (IOException ioException) {
			LOGGER.log(Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}",new Object[]{ioException.getMessage(),url});
			// I/O failures are wrapped as CALL_FAILED with the original cause; a bad status from
			// doCall is already a WAFAgentServerCallException and passes through unchanged.
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED,ioException);
		}
	}
	
	/**
	 * Returns the data extracted from the WAF server as JSONObject
	 * 
	 * @return
	 * @throws WAFAgentServerCallException
	 * @throws WAFAgentException
	 */
	public JSONObject getData() throws WAFAgentServerCallException, WAFAgentException {
		String response = getDataAsString();
		// A null reply, or one that WAFCommonUtil.isValid rejects, gives null instead of an
		// exception; malformed JSON text still makes the org.json constructor throw JSONException.
		if(response!=null && WAFCommonUtil.isValid(response)){
			return new JSONObject(response);
		}
		return null;
	}
	
	/**
	 * Returns the data extracted from the WAF server as JSONArray.
	 * 
	 * @return
	 * @throws WAFAgentServerCallException
	 * @throws WAFAgentException
	 */
	public JSONArray getDatas() throws WAFAgentServerCallException, WAFAgentException{
		String response = getDataAsString();
		// Follows the same null rule as getData, but the text must parse as a JSON array.
		if(response!=null && WAFCommonUtil.isValid(response)){
			return new JSONArray(response);
		}
		return null;
	}
	
	/**
	 * Returns data extracted from server as {@link String}
	 * 
	 * @return
	 * @throws WAFAgentServerCallException
	 * @throws WAFAgentException
	 */
	protected String getDataAsString() throws WAFAgentServerCallException, WAFAgentException {
		String url=getURL().toString();
		HttpCall httpCall;
		try {
			httpCall = doCall(url);
			return httpCall.getResponse();
		} catch (IOException ioException) {
			LOGGER.log(Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}",new Object[]{ioException.getMessage(),url});
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED,ioException);
		}
	}

	/**
	 * Perform call and return HttpCall.
	 * 
	 * @throws WAFAgentException 
	 * @throws WAFAgentServerCallException 
	 */
	protected HttpCall doCall() throws WAFAgentServerCallException, WAFAgentException {
		// Lets subclasses reach the HttpCall itself, not only its body text, with the same error
		// wrapping as the other reads.
		String url=getURL().toString();
		try {			
			return doCall(url);
		} catch (IOException ioException) {
			LOGGER.log(Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}",new Object[]{ioException.getMessage(),url});
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED,ioException);
		}
	}

	private HttpCall doCall(String url) throws WAFAgentServerCallException, WAFAgentException, IOException {
		// getBody and getHeaders are evaluated here, before HttpCall is built, so a body or
		// signature failure is thrown before any request is made.
		HttpCall httpCall = new HttpCall(url,method.name(),getBody(),getHeaders());
		// Every read goes through this check, so getResponse and getResponseStream are only
		// reached for successful replies.
		if(!httpCall.isSuccess()){
			LOGGER.log(Level.SEVERE, "Invalid response status code \"{0}\" for uri \"{1}\"", new Object[]{httpCall.getResponseCode(),url});
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.INVALID_RESPONSE_STATUS);
		}
		return httpCall;
	}

}
