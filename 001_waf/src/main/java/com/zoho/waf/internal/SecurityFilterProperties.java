/*
 * Agent proxy that supplies this package's milestone and XML-based local and remote configuration
 * managers. When a remote configuration manager exists and the SAS provider class was found, it
 * registers a listener on the agent sync key. A change to that key turns data sync on or off and
 * sets up the data syncer again. It also holds a WAFAgentV0 reference that is set from within the
 * package.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.WAFAgentMilestone;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFLocalConfigurationManager;
import com.zoho.waf.agent.WAFRemoteConfigurationManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.internal.util.SASConfigUtil;
import com.zoho.waf.plugin.servlet.WAFAgentV0;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityFilterProperties extends WAFAgentProxy {
	private static final Logger LOGGER = Logger.getLogger(SecurityFilterProperties.class.getName());
	public static final String ZOHO_SECURITY_AGENT_SYNC_ENABLE = "zoho.security.agent.sync.enable"; // NO I18N

	private WAFAgentV0 agentV0;

	public SecurityFilterProperties(WAFAgentConfiguration agentConfig) throws WAFAgentException {
		super(agentConfig);
	}

	void setAgentV0(WAFAgentV0 agentV0) {
		this.agentV0 = agentV0;
	}

	public WAFAgentV0 getAgentV0() {
		return agentV0;
	}

	/**
	 * Runs the parent's listener setup first, then adds the SAS sync listener, which is skipped
	 * when no remote configuration manager was created.
	 */
	@Override
	protected void initNotificationListeners() {
		super.initNotificationListeners();
		if(this.remoteConfigurationManager != null) {
			initSASConfigurationListers();
		}
	}

	private void initSASConfigurationListers() {
		// registerConfigListenerKey needs the provider class to be present, so this check must
		// come first.
		if(SASConfigUtil.isLoaded()) {
			SASConfigUtil.registerConfigListenerKey(ZOHO_SECURITY_AGENT_SYNC_ENABLE, this::agentSyncEnable);
		}
	}

	/**
	 * A null value is ignored. Any other value goes through Boolean.parseBoolean, so only "true"
	 * in any case turns sync on, and anything else, such as "yes", turns it off. If setting up the
	 * syncer again fails, the error is logged and the new flag stays set.
	 */
	private void agentSyncEnable(String key, String value) {
		if(value != null) {
			boolean isAgentSyncEnabled = Boolean.parseBoolean(value);
			setDataSyncEnable(isAgentSyncEnabled);
			try {
				initDataSyncer();
				LOGGER.log(Level.INFO, "Agent sync rescheduled. isAgentSyncEnabled: {0}", isAgentSyncEnabled);
			} catch (WAFAgentException e) {
				LOGGER.log(Level.SEVERE, "Agent sync reschedule failed with exception. isAgentSyncEnabled: "+isAgentSyncEnabled, e);
			}
		}
	}

	@Override
	public WAFAgentMilestone initWAFAgentMilestone() {
		return new ZohoFWMilestone();
	}

	@Override
	protected WAFLocalConfigurationManager newLocalConfigurationManager() throws WAFAgentException {
		return new SecurityXMLLocalConfigurationManager(this);
	}

	@Override
	protected WAFRemoteConfigurationManager newRemoteConfigurationManager(WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		return new SecurityXMLRemoteConfigurationManager(this, localCacheStore);
	}
}
