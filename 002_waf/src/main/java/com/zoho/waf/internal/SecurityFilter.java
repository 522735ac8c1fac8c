package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.auth.AuthorizationProviderRegistry;
import com.zoho.waf.api.auth.IAMAuthenticationProvider;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPIRegistry;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.internal.transferapi.ZohoLogsTransferAPI;
import com.zoho.waf.plugin.servlet.WAFAgentServletConfigImpl;
import com.zoho.waf.plugin.servlet.WAFAgentV0;
import com.zoho.waf.plugin.servlet.WAFFilter;

import java.util.logging.Level;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that registers the authorization provider and org event transfer API, then
 * attaches an optional V0 agent to each wrapped request.
 */
public class SecurityFilter extends WAFFilter {
	private SecurityFilterProperties securityFilterProperties;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
            WAFAgentServletConfigImpl agentConfiguration = new WAFAgentServletConfigImpl(filterConfig);
			
			// Must run before initWAFAgentV0, because it assigns wafAgentProxy, which that call reads.
			init(agentConfiguration);
			
			WAFAgentV0 agentV0 = WAFAgentV0.getInstance(filterConfig);
			// V0 is wired only when it reports itself initialised; otherwise the filter carries on
			// without it.
			if(agentV0.isInitialised()) {
				initWAFAgentV0(agentV0);
			}
		}
		catch(Exception e) {
			// Any failure, including WAFAgentException, becomes a ServletException so the
			// container sees init fail.
			throw new ServletException(e);
		}
	}
	
	@Override
	public void init(WAFAgentConfiguration agentConfiguration) throws WAFAgentException {
		AuthorizationProviderRegistry.addAuthorizationProvider(new IAMAuthenticationProvider());
		WAFOrgEventTransferAPIRegistry.addOrgEventTransferAPI(new ZohoLogsTransferAPI());
		securityFilterProperties = new SecurityFilterProperties(agentConfiguration);
		// wafAgentProxy is the same properties object, so V0 set on it later is visible through
		// wafAgentProxy too.
		wafAgentProxy = securityFilterProperties;
	}
	
	@Override
	public HttpRequestDefinition getWrappedRequest(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException {
		SecurityRequestWrapper requestWrapper = new SecurityRequestWrapper((HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse);
		requestWrapper.setWafAgentV0(securityFilterProperties.getWAFAgentV0());
		
		return requestWrapper;
	}
	
	/**
	 * Allowed once per properties object; a second call throws AGENT_V0_INITIALISATION_FAILED.
	 */
	protected void initWAFAgentV0(WAFAgentV0 agentV0) throws WAFAgentException {
		if(securityFilterProperties.getWAFAgentV0() != null) {
			LOGGER.log(Level.SEVERE, "WAFAgent V0 has already been initialized");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED);
		}
		// The agent's own setter, which IAMTempAuthProvider reads back: it also hands the app's
		// HTTP APIs to V0, and the agent stays set even if that throws.
		securityFilterProperties.setWAFAgentV0(agentV0);
	}
}
