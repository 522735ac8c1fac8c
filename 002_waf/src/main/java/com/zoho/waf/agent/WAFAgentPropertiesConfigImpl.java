/*
 * Loads agent settings from a Java properties file whose path is given to the constructor. Each
 * key is read once, at construction, and the getters return those values unchanged. Keys absent
 * from the file give null, and the port stays at -1.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.WAFCommonUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentPropertiesConfigImpl implements WAFAgentConfiguration
{
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(WAFAgentPropertiesConfigImpl.class.getName());
	
	private String appName;
	private String portalID;
	private String wafServerHost;
	private int agentPort = -1;
	private String agentLocalConfig;
	private String wafConfigSource;
	
	public WAFAgentPropertiesConfigImpl(String wafPropertiesFilePath) throws WAFAgentException {
		
		File wafPropertiesFile = new File(wafPropertiesFilePath);
		// A missing file is logged and reported as AGENT_NOT_CONFIGURED before any reading takes
		// place.
		if (!wafPropertiesFile.exists())
		{
			LOGGER.log(Level.SEVERE, "WAF properties not found. File: {0}", wafPropertiesFilePath);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_NOT_CONFIGURED);
		}
		
		Properties props = WAFCommonUtil.convertFileAsProperties(wafPropertiesFilePath);
		this.appName = props.getProperty("app.name");
		this.portalID= props.getProperty("portal.id");
		this.wafServerHost= props.getProperty("waf.server.host");
		String agentPortAsString = props.getProperty("agent.port");
		// The port is parsed only when isValid accepts the text; otherwise it stays -1, which
		// matches the interface default. Non-numeric text that isValid accepts throws
		// NumberFormatException.
		if (WAFCommonUtil.isValid(agentPortAsString)) {
			this.agentPort = Integer.parseInt(agentPortAsString);
		}
		this.agentLocalConfig= props.getProperty("agent.local.config");
		this.wafConfigSource= props.getProperty("waf.config.source");
	}
	
	@Override
	public String getAppName() {
		return this.appName;
	}
	
	@Override
	public String getPortalID() {
		return this.portalID;
	}
	
	@Override
	public String getWAFServerHost() {
		return this.wafServerHost;
	}
	
	@Override
	public int getAgentPort() {
		return this.agentPort;
	}
	
	@Override
	public String getAgentLocalConfig() {
		return this.agentLocalConfig;
	}
	
	@Override
	public String getWAFConfigSource() {
		return this.wafConfigSource;
	}
}
