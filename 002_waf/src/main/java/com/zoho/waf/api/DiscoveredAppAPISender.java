/*
 * Posts an application's API configuration, serialized as a JSON array, to the agent server's
 * discovered-API endpoint, with the portal id and the app's auto id as query parameters.
 * appendQuery and getBody are the hooks this class supplies to the inherited post call, and send
 * runs that call.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.util.AppAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DiscoveredAppAPISender extends WAFAgentServerPostCall {
	
	private static final Logger LOGGER = Logger.getLogger(DiscoveredAppAPISender.class.getName());
	
	private WAFApp app;
	
	public DiscoveredAppAPISender(WAFAgentProxy agentProxy, WAFApp app) {
		super(agentProxy, "/waf/agent/discoveredApi");
		this.app = app;
	}
	
	public WAFApp getWAFApp() {
		return this.app;
	}
	
	@Override
	protected void appendQuery(StringBuilder url) throws WAFAgentException {
		super.appendPortalId(url);
		super.appendQueryParam(url, "appId", String.valueOf(getWAFApp().getAppAutoId()));
	}
	
	@Override
	protected String getBody() {
		WAFAppAPIConfiguration apiConfiguration = this.app.getAppAPIConfiguration();
		JSONArray appAPIArray = AppAPIUtil.toJSONArray(apiConfiguration);
		
		return appAPIArray.toString();
	}
	
	/**
	 * Catches every Exception and Error from doCall, so a failed notification is only logged at
	 * SEVERE and never reaches the caller.
	 */
	public void send() {
		try {
			this.doCall();
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "API discovery notify failed with exception: {0}", e.toString());
		}
		catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "API discovery notify failed with exception: {0}", t.toString());
		}
	}
}
