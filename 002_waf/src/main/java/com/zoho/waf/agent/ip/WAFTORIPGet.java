/*
 * Fetches the TOR IP data from /waf/agent/ip/torIPs and asks for a Java-serialized object in the
 * Accept header. The query carries the caller's latest file creation time as timeStamp, followed
 * by the portal id. send() returns the HttpCall produced by the parent's doCall() for the caller
 * to read.
 */
package com.zoho.waf.agent.ip;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.HttpCall;

import java.util.Map;

public class WAFTORIPGet extends WAFAgentServerGetCall {


	private static final String TIME_STAMP = "timeStamp";
	private static final String ACCEPT_HEADER = "Accept";
	private static final String CONTENT_TYPE = "application/java-serialized-object";
	/**
	 * Starts at -1, but the only constructor always replaces it with the caller's value.
	 */
	private long latestFileCreationTime = -1;
	private HttpCall httpCall = null;

	public WAFTORIPGet(WAFAgentProxy agentProxy, long latestFileCreationTime) {
		super(agentProxy,"/waf/agent/ip/torIPs");
		this.latestFileCreationTime = latestFileCreationTime;
	}
	
	@Override
	public Map<String, String> getHeaders() throws WAFAgentException {
		Map<String, String> headers = super.getHeaders();
		headers.put(ACCEPT_HEADER, CONTENT_TYPE);
		return headers;
	}
	
	@Override
	protected void appendQuery(StringBuilder url) throws WAFAgentException {
		// The timestamp goes in before the portal id, which fixes their order in the query.
		appendLatestFileCreationTime(url);
		super.appendPortalId(url);
	}
	
	private void appendLatestFileCreationTime(StringBuilder url){
		appendQueryParam(url, TIME_STAMP, latestFileCreationTime);
	}
	
	
	public HttpCall send() throws WAFAgentServerCallException, WAFAgentException{
		return doCall();
	}
	

	
}
