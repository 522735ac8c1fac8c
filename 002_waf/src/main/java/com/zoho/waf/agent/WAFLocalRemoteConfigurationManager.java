/*
 * Combines a local and a remote configuration manager behind the base configuration manager,
 * choosing for each getter which source supplies the value. preInitialize records in a flag
 * whether the remote manager came up, and every getter and mutator checks that flag. When it is
 * false, getters fall back to the local manager, except the instrumentation and firewall IP
 * getters, which return null. When it is true, portal, app, agent and app protection prefer a
 * non-null remote value, app configurations and policies merge both sources, and the rest take the
 * remote value as is. Mutators forward to the remote manager only, then rebuild app state from the
 * merged getters or lend it the app for the call.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.ip.WAFAppFirewallIPList;
import com.zoho.waf.agent.ip.WAFFirewallIPList;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Package-private, so only code in this package can build the combined manager from its two parts.
 */
class WAFLocalRemoteConfigurationManager extends WAFConfigurationManager {

	private static final Logger LOGGER = Logger.getLogger(WAFLocalRemoteConfigurationManager.class.getName());
	
	/**
	 * Source used for every read while the remote manager is not initialized, and the base of the
	 * merged configuration and policy views.
	 */
	private final WAFLocalConfigurationManager localConfigurationManager;
	/**
	 * Receives every mutation; the local manager is never changed by this class.
	 */
	private final WAFRemoteConfigurationManager remoteConfigurationManager;
	/**
	 * Set only in preInitialize; it stays false when the remote pre-initialization returns false
	 * or throws, so reads use local data from then on.
	 */
	private boolean isRemoteConfigManagerInitialized;
	
	/**
	 * Both managers are stored as given; the super constructor may already throw
	 * WAFAgentException.
	 */
	WAFLocalRemoteConfigurationManager(WAFAgentProxy agentProxy, WAFLocalConfigurationManager localConfigurationManager, WAFRemoteConfigurationManager remoteConfigurationManager) throws WAFAgentException {
		super(agentProxy);
		this.localConfigurationManager = localConfigurationManager;
		this.remoteConfigurationManager = remoteConfigurationManager;
	}
	
	/**
	 * Returned even when remote initialization failed, so callers cannot assume it holds any
	 * configuration.
	 */
	public WAFRemoteConfigurationManager getRemoteConfigurationManager() {
		return remoteConfigurationManager;
	}

	@Override
	protected boolean preInitialize() throws WAFAgentException {
		// A remote failure is caught and logged as a warning only, so the local configuration
		// still loads; the flag then keeps its default false.
		try {
			isRemoteConfigManagerInitialized = remoteConfigurationManager.preInitialize();
		} catch (WAFAgentException e) {
			LOGGER.log(Level.WARNING, "Remote configuration initialization failed. Exception: {0}", e.getMessage());
		}
		// The return value depends only on the local manager, so a failed remote start does not
		// fail initialization.
		return localConfigurationManager.preInitialize();
	}
	
	@Override
	protected void postInitialize() throws WAFAgentException {
		// Remote post-initialization is skipped when its pre-initialization did not succeed; the
		// local one always runs, after the remote one.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.postInitialize();
		}
		localConfigurationManager.postInitialize();
	}

	@Override
	public boolean reInitialize() throws WAFAgentException {
		// Reports that nothing was reloaded; neither source is asked to reinitialize.
		return false;// not supported
	}
	
	@Override
	protected void initAppConfigurations(Map<String, WAFConfiguration> appConfigurations) throws WAFAgentException {
		// The base handling runs first; the attack indicator list is built only when remote
		// configuration is active.
		super.initAppConfigurations(appConfigurations);
		if (isRemoteConfigManagerInitialized) {
			agentProxy.initAttackIndicatorList();
		}
	}

	@Override
	protected void initAppProtection(AppProtection appProtection) throws WAFAgentException {
		// A null protection falls back to the default built through initDefaultAppProtection,
		// which this class takes from the local manager.
		if (appProtection != null) {
			super.initAppProtection(appProtection);
		} else {
			initDefaultAppProtection();
		}
	}

	@Override
	protected AppProtection getDefaultAppProtection() throws WAFAgentException {
		return localConfigurationManager.getDefaultAppProtection();
	}
	
	@Override
	protected WAFPortal getPortal() throws WAFAgentException {
		// The remote getter is called twice, once for the null check and once for the result;
		// remote active but no portal gives the local portal.
		if (isRemoteConfigManagerInitialized && remoteConfigurationManager.getPortal() != null) {
			return remoteConfigurationManager.getPortal();
		}
		return localConfigurationManager.getPortal();
	}
	
	@Override
	protected WAFApp getApp() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized && remoteConfigurationManager.getApp() != null) {
			return remoteConfigurationManager.getApp();
		}
		return localConfigurationManager.getApp();
	}

	@Override
	protected WAFAgent getAgent() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized && remoteConfigurationManager.getAgent() != null) {
			return remoteConfigurationManager.getAgent();
		}
		return localConfigurationManager.getAgent();
	}

	@Override
	protected Map<String, WAFConfiguration> getAppConfigurations() throws WAFAgentException {
		// Builds a new map so the local manager's map is not modified by the putAll below.
		Map<String, WAFConfiguration> appConfigurations = null;
		if (localConfigurationManager.getAppConfigurations() != null) {
			appConfigurations = new HashMap<>(localConfigurationManager.getAppConfigurations());
		}
		if (isRemoteConfigManagerInitialized && remoteConfigurationManager.getAppConfigurations() != null) {
			if (appConfigurations == null) {
				appConfigurations = new HashMap<>();
			}
			// Remote entries replace local ones with the same key, for example local {a:L1, b:L2}
			// plus remote {b:R2} gives {a:L1, b:R2}.
			appConfigurations.putAll(remoteConfigurationManager.getAppConfigurations());
		}
		// Null only when the local map is null and no remote map is added.
		return appConfigurations;
	}

	@Override
	protected Map<String, WAFRegex> getAppRegex() throws WAFAgentException {
		// Unlike getApp, a null remote result is returned as is without falling back to local; the
		// same holds for the getters down to getAppAPIConfiguration except getAppProtection.
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getAppRegex();
		}
		return localConfigurationManager.getAppRegex();
	}

	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getDefaultReqHeaders() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getDefaultReqHeaders();
		}
		return localConfigurationManager.getDefaultReqHeaders();
	}

	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getDefaultParams() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getDefaultParams();
		}
		return localConfigurationManager.getDefaultParams();
	}

	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getDefaultCookies() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getDefaultCookies();
		}
		return localConfigurationManager.getDefaultCookies();
	}

	@Override
	protected Map<String, HttpAPIProtectionRule> getDefaultAPIProtections() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getDefaultAPIProtections();
		}
		return localConfigurationManager.getDefaultAPIProtections();
	}

	@Override
	protected Map<String, HttpAPIProtectionRule> getAPIProtectionRules() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getAPIProtectionRules();
		}
		return localConfigurationManager.getAPIProtectionRules();
	}
	
	@Override
	protected AppProtection getAppProtection() throws WAFAgentException {
		// Here a null remote protection does fall back to the local manager's protection.
		if (isRemoteConfigManagerInitialized) {
			AppProtection appProtection = remoteConfigurationManager.getAppProtection();
			if (appProtection != null) {
				return appProtection;
			}
		}
		return localConfigurationManager.getAppProtection();
	}

	@Override
	protected Map<String, WAFRoleFeatureOperation> getRoleFeatureOperations() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getRoleFeatureOperations();
		}
		return localConfigurationManager.getRoleFeatureOperations();
	}
	
	@Override
	protected Map<String, Template> getAppTemplates() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getAppTemplates();
		}
		return localConfigurationManager.getAppTemplates();
	}
	
	@Override
	protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getDefaultProtectionPolicy();
		}
		return localConfigurationManager.getDefaultProtectionPolicy();
	}

	@Override
	protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getAppAPIConfiguration();
		}
		return localConfigurationManager.getAppAPIConfiguration();
	}

	@Override
	public void addAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		// Only the remote store is changed; without remote configuration the app is just reset to
		// the local map.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.addAppConfiguration(configuration);
		}
		// The app receives the freshly merged map, so local entries stay in effect unless the
		// remote side has the same key.
		app.setConfiguration(getAppConfigurations()); 
	}

	@Override
	public void updateAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.updateAppConfiguration(configuration);
		}
		app.setConfiguration(getAppConfigurations()); 
	}

	@Override
	public void removeAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.removeAppConfiguration(configuration);
		}
		app.setConfiguration(getAppConfigurations());
	}

	@Override
	protected Collection<WAFProtectionPolicy> getPolicies() throws WAFAgentException {
		// Policies are collected into a list, local first and then remote, for example [P1] and
		// [P2] give [P1, P2].
		Collection<WAFProtectionPolicy> policies = null;
		if (localConfigurationManager.getPolicies() != null) {
			policies = new ArrayList<>(localConfigurationManager.getPolicies());
		}
		if (isRemoteConfigManagerInitialized && remoteConfigurationManager.getPolicies() != null) {
			if (policies == null) {
				policies = new ArrayList<>();
			}
			// addAll keeps duplicates, so a policy supplied by both sources appears twice.
			policies.addAll(remoteConfigurationManager.getPolicies());
		}
		return policies;
	}
	
	@Override
	protected Collection<WAFJavaInstrumentation> getInstrumentationConfigs() throws WAFAgentException {
		// With no remote configuration this returns null rather than an empty collection; the two
		// IP list getters below do the same.
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getInstrumentationConfigs();
		}
		return null;// not supported
	}

	@Override
	protected WAFAppFirewallIPList getAppFirewallIPList() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getAppFirewallIPList();
		}
		return null;// not supported
	}

	@Override
	protected Map<String, WAFFirewallIPList> getAppIPList() throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			return remoteConfigurationManager.getAppIPList();
		}
		return null;// not supported
	}
	
	@Override
	public void addPolicy(WAFProtectionPolicy policy) throws WAFAgentException {
		// The policy goes to the remote manager only, and the app's policies are then rebuilt from
		// the merged list; the other policy and rule mutators follow the same pattern.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.addPolicy(policy);
		}
		app.setPolicies(getPolicies());
	}

	@Override
	public void updatePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.updatePolicy(policy);
		}
		app.setPolicies(getPolicies());
	}

	@Override
	public void removePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.removePolicy(policy);
		}
		app.setPolicies(getPolicies());
	}

	@Override
	public void addPolicyRule(DataFormat ruleData) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.addPolicyRule(ruleData);
		}
		app.setPolicies(getPolicies());
	}

	@Override
	public void updatePolicyRule(DataFormat ruleData) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.updatePolicyRule(ruleData);
		}
		app.setPolicies(getPolicies());
	}

	@Override
	public void removePolicyRule(DataFormat ruleData) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.removePolicyRule(ruleData);
		}
		app.setPolicies(getPolicies());
	}
	
	@Override
	public void updateFirewallIPList(DataFormat appIPListData) throws WAFAgentException {
		// With no remote configuration nothing happens, not even a refresh of the app.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.updateFirewallIPList(appIPListData);

			WAFAppFirewallIPList appFirewallIPList = app.getAppFirewallIPList();
			// The app may not yet have a firewall IP list, so one is created and attached before
			// it is updated.
			if(appFirewallIPList == null) {
				appFirewallIPList = new WAFAppFirewallIPList();
				app.setAppFirewallIPList(appFirewallIPList);
			}

			// The list type comes from the NAME field of the incoming data, and only entries of
			// that type are read back from the remote store.
			WAFFirewallIPType firewallIPType = WAFFirewallIPType.getByName(appIPListData.getString("NAME"));
			Collection<DataFormat> ipListDataCollection = remoteConfigurationManager.configStore.getAppFirewallIPList().getAllChildAsFormat(firewallIPType.name());

			// The app's list is updated from the remote store's full entries for that type, not
			// from the incoming data alone.
			appFirewallIPList.update(firewallIPType, ipListDataCollection);
		}
	}

	@Override
	public void addAppIPList(DataFormat ipData) throws WAFAgentException {
		// IP lists exist only in remote configuration, so without it the app's IP lists are left
		// unchanged; the update and remove variants behave the same.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.addAppIPList(ipData);
			// getAppIPList reads from the remote manager here, because the flag is set.
			app.setIPList(getAppIPList());
		}
	}

	@Override
	public void updateAppIPList(DataFormat ipData) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.updateAppIPList(ipData);
			app.setIPList(getAppIPList());
		}
	}

	@Override
	public void removeAppIPList(DataFormat ipData) throws WAFAgentException {
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.removeAppIPList(ipData);
			app.setIPList(getAppIPList());
		}
	}
	
	@Override
	public void addAppApiProtection(HttpAPIProtectionRule apiProtectionRule) throws WAFAgentException {
		// The remote manager's app field is set to this manager's app for the duration of the call
		// and cleared to null after it returns; this class does not itself refresh any app state
		// afterwards.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.app = app;
			remoteConfigurationManager.addAppApiProtection(apiProtectionRule);
			remoteConfigurationManager.app = null;
		}
	}

	@Override
	public void updateAppApiProtection(HttpAPIProtectionRule apiProtectionRule) throws WAFAgentException {
		// Same lend-then-clear sequence as addAppApiProtection, applied to an update.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.app = app;
			remoteConfigurationManager.updateAppApiProtection(apiProtectionRule);
			remoteConfigurationManager.app = null;
		}
	}

	@Override
	public void removeAppApiProtection(HttpAPIProtectionRule apiProtectionRule) throws WAFAgentException {
		// Same lend-then-clear sequence, applied to a removal; without remote configuration the
		// rule is ignored.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.app = app;
			remoteConfigurationManager.removeAppApiProtection(apiProtectionRule);
			remoteConfigurationManager.app = null;
		}
	}

	@Override
	public void updateAppProtection(DataFormat data) throws WAFAgentException {
		// The protection data is handled only by the remote manager, with the app lent for the
		// call as above.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.app = app;
			remoteConfigurationManager.updateAppProtection(data);
			remoteConfigurationManager.app = null;
		}
	}

	@Override
	public void addAppAPI(WAFAppAPI api) throws WAFAgentException {
		// API additions follow the same lend-then-clear sequence and do nothing without remote
		// configuration.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.app = app;
			remoteConfigurationManager.addAppAPI(api);
			remoteConfigurationManager.app = null;
		}
	}

	@Override
	public void updateAppAPI(WAFAppAPI api) throws WAFAgentException {
		// Same sequence for an API update.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.app = app;
			remoteConfigurationManager.updateAppAPI(api);
			remoteConfigurationManager.app = null;
		}
	}

	@Override
	public void removeAppAPI(WAFAppAPI api) throws WAFAgentException {
		// Same sequence for an API removal.
		if (isRemoteConfigManagerInitialized) {
			remoteConfigurationManager.app = app;
			remoteConfigurationManager.removeAppAPI(api);
			remoteConfigurationManager.app = null;
		}
	}

}
