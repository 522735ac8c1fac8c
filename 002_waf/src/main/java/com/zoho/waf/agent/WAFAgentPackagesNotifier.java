/*
 * Posts the agent's package list to /waf/agent/package through WAFAgentServerPostCall. send
 * triggers doCall, which asks getBodyParams for the form fields. Those fields are the app auto id,
 * the agent id, and a JSON array string built from each package's data.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class WAFAgentPackagesNotifier extends WAFAgentServerPostCall
{
	private final Collection<WAFPackage> agentPackages;

	public WAFAgentPackagesNotifier(WAFAgentProxy agentProxy, Collection<WAFPackage> agentPackages)
	{
		super(agentProxy, "/waf/agent/package");
		
		this.agentPackages = agentPackages;
	}

	@Override
	protected Map<String, String> getBodyParams()
	{
		Map<String, String> params = new HashMap<>();
		
		params.put("appId", String.valueOf(getAgentProxy().getWAFApp().getAppAutoId()));
		params.put("agentId", getAgentProxy().getWAFAgent().getAgentId());
		
		{
			JSONArray agentPackagesArray = new JSONArray();
			// Packages appear in the collection's iteration order, and an empty collection sends
			// "[]".
			for(WAFPackage pkg : this.agentPackages)
			{
				agentPackagesArray.put(pkg.getData(FormatFactory.JSON).getOriginal());
			}
			params.put("agentPackage", agentPackagesArray.toString());
		}
		
		return params;
	}

	public void send() throws WAFAgentServerCallException, WAFAgentException
	{
		doCall();
	}

}
