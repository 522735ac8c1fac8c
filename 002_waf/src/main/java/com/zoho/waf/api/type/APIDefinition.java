package com.zoho.waf.api.type;

import com.zoho.waf.api.WAFAppAPI;

/**
 * A request seen as a call of one of the app's APIs: its protocol, and the API it was matched to
 * once validation has found it.
 */
public interface APIDefinition
{
	public static enum PROTOCOL
	{
		HTTP
	}

	PROTOCOL getAPIProtocol();

	/**
	 * @return the API this request was matched to, null until it is matched
	 */
	WAFAppAPI getAppAPI();

	void setAppAPI(WAFAppAPI appAPI);
}
