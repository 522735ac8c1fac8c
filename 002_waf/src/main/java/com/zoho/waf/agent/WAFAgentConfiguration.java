/*
 * Supplies agent settings; the port defaults to -1 and the config source to null.
 */
package com.zoho.waf.agent;

public interface WAFAgentConfiguration  {
	public String getAppName();
	public String getPortalID();
	public String getWAFServerHost();
	public String getAgentLocalConfig();
	
	default int getAgentPort() {
		return -1;
	}
	default String getWAFConfigSource() {
		return null;
	}
	
}
