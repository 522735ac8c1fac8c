/*
 * Posts a batch of resource accesses to the agent server's resource access endpoint. appendQuery
 * adds the portal id and the app's auto id, getBody supplies the JSON array as given, and send
 * starts the request through the inherited doCall.
 */
package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;

import org.json.JSONArray;

public class ResourceAccessSender extends WAFAgentServerPostCall {

	private WAFApp wafApp;

	private JSONArray resourceAccesses;

	public ResourceAccessSender(WAFAgentProxy agent, WAFApp wafApp, JSONArray appAPIResourcceAccesses) {
		super(agent, "/waf/agent/api/resourceAccess");
		this.wafApp = wafApp;
		this.resourceAccesses = appAPIResourcceAccesses;
	}

	public WAFApp getWAFApp() {
		return wafApp;
	}

	public JSONArray getResourceAccesses() {
		return this.resourceAccesses;
	}

	@Override
	protected void appendQuery(StringBuilder url) throws WAFAgentException {
		super.appendPortalId(url);
		// The app id query parameter comes from the app passed to the constructor, converted to a
		// string.
		super.appendQueryParam(url, "appId", String.valueOf(getWAFApp().getAppAutoId()));
	}

	@Override
	protected Object getBody() throws WAFAgentServerCallException {
		return getResourceAccesses();
	}

	/**
	 * Lets server call and agent failures propagate; ResourceAccessNotifier relies on that to keep
	 * its last send time unchanged.
	 */
	public void send() throws WAFAgentServerCallException, WAFAgentException {
		doCall();
	}
}
