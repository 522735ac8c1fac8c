/*
 * Keeps the agent's application configuration in step with a remote server and mirrors it in JSON
 * files under the app directory. At start, initApp first tries to build the portal, app and agent
 * from those files, and only when one of the three is absent does it register with the server and
 * fetch API protections, APIs, policies and instrumentation settings, writing each result back to
 * its file. Later, the notification handlers apply one add, modify or delete at a time. Each reads
 * the current cached file, merges the change, rewrites the file and then updates the live WAFApp
 * or portal. The local files are therefore the state that the start path and the notification
 * paths share.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentationConfigGet;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.WAFAppAPIGet;
import com.zoho.waf.api.WAFAppAPIProtectionGet;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.PathTraversalProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.core.rule.PolicyException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.util.FileUtil;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.function.CheckedBiConsumer;
import com.zoho.waf.util.function.TriCheckedFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills in the start-up, cache-clearing and notification hooks of WAFConfigurationManager. The
 * inherited appDirectory, localStoreDir, portalLocalFile, appLocalFile and agentLocalFile locate
 * the rest of the cached state.
 */
public class WAFRemoteConfigurationManager extends WAFConfigurationManager {
	
	private static final Logger LOGGER = Logger.getLogger(WAFRemoteConfigurationManager.class.getName());
	
	/**
	 * JSON array of API definitions. Written by cacheAndGetAppAPIsFromServer and
	 * storeAppAPIsToLocalCache, and read back when API discovery is off or when an API
	 * notification arrives.
	 */
	private File apiLocalFile;
	/**
	 * JSON array of policies, each with its rules. Read by initPolicy and getPoliciesFromLocal;
	 * written by initPolicyOnStart and storePoliciesToLocalCache.
	 */
	private File policyLocalFile;
	/**
	 * JSON array of instrumentation settings. Written only by initInstrumentConfigOnStart and read
	 * only by initInstrumentConfig.
	 */
	private File javaInstrumentationLocalFile;
	/**
	 * JSON object holding an API_PROTECTION array and a DEFAULT_PROTECTION object, as the two
	 * protection notification handlers expect.
	 */
	private File appApiProtectionFile;
	
	/**
	 * The superclass constructor must run first because setLocalStoreDir builds its paths from the
	 * inherited appDirectory.
	 */
	public WAFRemoteConfigurationManager(WAFAgentProxy agentProxy) throws WAFAgentException {
		super(agentProxy);
		setLocalStoreDir();
	}
	
	/**
	 * Both the start path and the notification paths find their data only through these four fixed
	 * names, so renaming one orphans the existing cache.
	 */
	private void setLocalStoreDir() {
		apiLocalFile = new File(appDirectory, "api.json");
		policyLocalFile = new File(appDirectory, "policy.json");
		javaInstrumentationLocalFile = new File(appDirectory, "javainstrumentation.json");
		appApiProtectionFile = new File(appDirectory, "apiProtection.json");
	}
	
	@Override
	protected void initApp() throws WAFAgentException {
		// The cache wins: the server is contacted only when initFromLocalCache reports that one of
		// its three files is missing.
		if (initFromLocalCache() == false) {
			initFromServer();
		}
	}
	
	/**
	 * Loads in the order portal, app, agent and returns false at the first null read, which counts
	 * as a cache miss. The portal, or the portal and app, may already be initialised from cache by
	 * then, and initFromServer initialises them again. A GeneralException raised while reading or
	 * initialising is wrapped as AGENT_INITIALISATION_FAILED, so a file that exists but cannot be
	 * used stops start-up instead of falling back to the server.
	 */
	private boolean initFromLocalCache() throws WAFAgentException {
		try {
			DataFormat portalData = getDataFromJSONFile(portalLocalFile);
			if (portalData == null) {
				return false;
			}
			initPortal(portalData);
			DataFormat appData = getDataFromJSONFile(appLocalFile);
			if (appData == null) {
				return false;
			}
			initAppFromLocalCache(appData);
			DataFormat agentData = getDataFromJSONFile(agentLocalFile);
			if (agentData == null) {
				return false;
			}
			initAgent(agentData);
			LOGGER.log(Level.INFO, "WAF Agent proxy successfully loaded from local store directory \"{0}\"", localStoreDir);
			return true;
		}
		catch(GeneralException e) {
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
	}
	
	/**
	 * Runs the same four steps in the same order as initAppFromServer: protections, APIs,
	 * policies, instrumentation. The API step may still call the server, see
	 * initAppAPIFromServerLocalCache.
	 */
	private void initAppFromLocalCache(DataFormat appData) throws WAFAgentException {
		initWAFApp(appData);
		initAppAPIProtectionFromServerLocalCache();
		initAppAPIFromServerLocalCache();
		initPolicy();
		initInstrumentConfig();
	}
	
	private void initFromServer() throws WAFAgentException {
		// Registration returns one document whose PORTAL, APP and AGENT children feed the same
		// three initialisers that the cache path uses.
		DataFormat appRegistrationData = appAgentRegistration();
		try {
			initPortal(appRegistrationData.getChildFormat("PORTAL"));
			initAppFromServer(appRegistrationData.getChildFormat("APP"));
			initAgent(appRegistrationData.getChildFormat("AGENT"));
		}
		catch(GeneralException e) {
			LOGGER.log(Level.SEVERE, "Agent initilaization failes with Exception: {0}", new Object[] {e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
	}
	
	/**
	 * Each of the four steps after initWAFApp fetches from the server and, when it gets data,
	 * overwrites its own cache file, so the next start can take the cache path.
	 */
	private void initAppFromServer(DataFormat appData) throws WAFAgentException {
		initWAFApp(appData);
		initAppAPIProtectionFromServer();
		initAppAPIfromServer();
		initPolicyOnStart();
		initInstrumentConfigOnStart();
	}
	
	/**
	 * Returns null when the server sends null or an empty array. In that case nothing is written
	 * and any older api.json stays on disk. The array is converted before it is stored, so a
	 * conversion failure leaves the file untouched. A failed server call is wrapped as
	 * APP_API_INITIALIZATION_FAILED.
	 */
	private Collection<DataFormat> cacheAndGetAppAPIsFromServer() throws GeneralException {
		WAFAppAPIGet appAPIFetch = new WAFAppAPIGet(getWAFAgentProxy());
		JSONArray appAPIConfigurationArray;
		try {
			appAPIConfigurationArray = appAPIFetch.getDatas();
		} catch (WAFAgentServerCallException e) {
			LOGGER.log(Level.SEVERE, "APP api initialization failed. Exception: {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
		}
		Collection<DataFormat> appAPIConfigurationDatas = null;
		if(appAPIConfigurationArray!=null && appAPIConfigurationArray.length()>0)
		{
			appAPIConfigurationDatas = JSONUtil.toDataFormat(appAPIConfigurationArray);
			storeToLocal(appAPIConfigurationArray.toString(), apiLocalFile);
		}
		return appAPIConfigurationDatas;
	}
	
	private void initAppAPIFromServerLocalCache() throws WAFAgentException {
		try {
			Collection<DataFormat> appAPIConfigurationData;
			// With API discovery on, the server copy is used even on the cache path and refreshes
			// api.json. Otherwise the file is read, and a missing file yields null.
			if(getWAFAgentProxy().isApiDiscoveryEnabled()){
				appAPIConfigurationData = cacheAndGetAppAPIsFromServer();
			}
			else{
				appAPIConfigurationData = getDataAsCollectionFromJSONFile(apiLocalFile);
			}
			initAppAPI(appAPIConfigurationData);
		} catch (GeneralException e) {
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
		}
	}
	
	private void initAppAPIfromServer() throws WAFAgentException {
		try {
			// A null collection, from a null or empty server reply, is passed to initAppAPI as it
			// is.
			Collection<DataFormat> appAPIConfigurationData = cacheAndGetAppAPIsFromServer();
			initAppAPI(appAPIConfigurationData);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "API initilization failed with exception", e);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
		}
	}
	
	private void initAppAPIProtectionFromServerLocalCache() throws WAFAgentException {
		try {
			// Unlike APIs, protections on the cache path come only from the file, never from the
			// server.
			DataFormat protections = getDataFromJSONFile(appApiProtectionFile);
			initAppAPIProtection(protections);
		}
		catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Exception while initializing api protections from local", e);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_PROTECTION_INITLIZATION_FAILED, e);
		}
	}
	
	
	
	/**
	 * The protections are applied to the app before they are written. A store failure is reported
	 * as APP_API_PROTECTION_LOCAL_CACHE_FAILED even though the live app already holds them. A null
	 * reply changes neither the app nor the file.
	 */
	private void initAppAPIProtectionFromServer() throws WAFAgentException {
		WAFAppAPIProtectionGet appApiProtectionGet = new WAFAppAPIProtectionGet(getWAFAgentProxy());
		try {
			JSONObject protections = appApiProtectionGet.getData();
			if(protections != null){
				initAppAPIProtection(new JSONDataFormat(protections));
				try {
					storeToLocal(protections.toString(), appApiProtectionFile);
				} catch (GeneralException e) {
					LOGGER.log(Level.SEVERE, "Storing App API Protection to local failed with exception", e);
					throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_PROTECTION_LOCAL_CACHE_FAILED, e);
				}
			}
		} catch (GeneralException e) {
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_PROTECTION_INITLIZATION_FAILED, e);
		}
	}
	
	/**
	 * A missing policy file leaves the app's policies unset instead of failing. A read or parse
	 * failure is wrapped as POLICY_INITIALIZATION_FAILED.
	 */
	private void initPolicy() throws WAFAgentException {
		Collection<DataFormat> policyDatas;
		try {
			policyDatas = getDataAsCollectionFromJSONFile(policyLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Policy local cache file read failed. File: {0} and Exception: {1}", new Object[] {policyLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_INITIALIZATION_FAILED, e);
		}
		if(policyDatas!=null)
		{
			initPolicy(policyDatas);
		}
	}
		
	/**
	 * The array is stored before it is parsed into policies, so a parse failure still leaves the
	 * new array on disk. A null or empty reply stores and sets nothing, and the previous file
	 * stays.
	 */
	private void initPolicyOnStart() throws WAFAgentException
	{
		WAFPolicyGet policyGet = new WAFPolicyGet(getWAFAgentProxy());
		try {
			JSONArray policyArray = policyGet.getDatas();
			if(policyArray!=null && policyArray.length()>0)
			{
				storeToLocal(policyArray.toString(), policyLocalFile);
				initPolicy(JSONUtil.toDataFormat(policyArray));
			}
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Policy initialization failed. Exception: {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_INITIALIZATION_FAILED, e);
		}
	}
	
	/**
	 * Builds every policy against the shared rule engine singleton and replaces the app's policy
	 * set in one call. If any policy fails to build, none are set and the error becomes
	 * POLICY_INITIALIZATION_FAILED.
	 */
	private void initPolicy(Collection<DataFormat> policyDatas) throws WAFAgentException {
		try {
			Collection<WAFProtectionPolicy> policies = new ArrayList<>();
			RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
			WAFProtectionPolicy policy;
			for(DataFormat policyData : policyDatas) {
				policy = new WAFProtectionPolicy(ruleEngineManager, policyData);
				policies.add(policy);
			}
			getWAFApp().setPolicies(policies);
		} catch (RuleException | PolicyException e) {
			LOGGER.log(Level.SEVERE, "Policy initialization failed. Exception: {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_INITIALIZATION_FAILED, e);
		}
	}
	
	/**
	 * As with policies, a missing file leaves the instrumentation settings unset.
	 */
	private void initInstrumentConfig() throws WAFAgentException {
		try {
			Collection<DataFormat> instrumentConfigurationsData = getDataAsCollectionFromJSONFile(javaInstrumentationLocalFile);
			if(instrumentConfigurationsData!=null)
			{
				Collection<WAFJavaInstrumentation> javaInstrumentationConfigs = parseInstrumentationConfigs(instrumentConfigurationsData);
				getWAFApp().setInstrumentationConfig(javaInstrumentationConfigs);
			}
		} catch (GeneralException e) {
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.JAVA_INSTRUMENTATION_CONFIG_LOAD_FAILED, e);
		}
	}
		
	/**
	 * Only a null reply is skipped here. An empty array is stored and sets an empty list, unlike
	 * the policy and API fetches, which ignore empty arrays.
	 */
	private void initInstrumentConfigOnStart() throws WAFAgentException
	{
		WAFJavaInstrumentationConfigGet instrumentationConfigGet = new WAFJavaInstrumentationConfigGet(getWAFAgentProxy());
		JSONArray instrumentConfigurationArray;
		try {
			instrumentConfigurationArray = instrumentationConfigGet.getDatas();
		} catch (WAFAgentServerCallException e) {
			LOGGER.log(Level.SEVERE, "Instrumentation initialization failed. Exception: {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.JAVA_INSTRUMENTATION_INITIALIZATION_FAILED, e);
		}
		if(instrumentConfigurationArray!=null)
		{
			try {
				storeToLocal(instrumentConfigurationArray.toString(), javaInstrumentationLocalFile);
			} catch (GeneralException e) {
				LOGGER.log(Level.SEVERE, "Java Instrumentation Config local cache file store failed. File: {0} and Exception: {1}", new Object[] {javaInstrumentationLocalFile, e.getMessage()});
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.JAVA_INSTRUMENTATION_CONFIG_LOCAL_CACHE_FAILED, e);
			}
			Collection<WAFJavaInstrumentation> javaInstrumentationConfigs = parseInstrumentationConfigs(JSONUtil.toDataFormat(instrumentConfigurationArray));
			getWAFApp().setInstrumentationConfig(javaInstrumentationConfigs);
		}
	}
	
	/**
	 * Produces one WAFJavaInstrumentation per entry, in input order.
	 */
	private Collection<WAFJavaInstrumentation> parseInstrumentationConfigs(Collection<DataFormat> instrumentConfigurationsData) {
		Collection<WAFJavaInstrumentation> javaInstrumentationConfigs = new ArrayList<>();
		WAFJavaInstrumentation javaInstrumentation;
		for(DataFormat instrumentConfigurationData : instrumentConfigurationsData) {
			javaInstrumentation = new WAFJavaInstrumentation(instrumentConfigurationData);
			javaInstrumentationConfigs.add(javaInstrumentation);
		}
		return javaInstrumentationConfigs;
	}
	
	/**
	 * Re-reads the full list from policy.json instead of taking it from the live app, so the file
	 * is the source of truth for merges. ADD appends the new policy after every cached one, with
	 * no check for an existing ID. MODIFY and DELETE go through updatePolicy, which matches on
	 * policyAutoId. The file is written before the app is updated, so a store failure leaves the
	 * live policies unchanged.
	 */
	@Override
	protected void policyNotification(ConfigType configType, JSONObject data) throws WAFAgentException {
		try {
			RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
			WAFProtectionPolicy policy = new WAFProtectionPolicy(ruleEngineManager, new JSONDataFormat(data));
			Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
			Collection<WAFProtectionPolicy> cachedPolicies = getPoliciesFromLocal();
			if(configType == ConfigType.POLICY_ADD) {
				if(cachedPolicies != null) {
					cachedPolicies.forEach(updatedPolicies::add);
				}
				updatedPolicies.add(policy);
			}
			else if(configType == ConfigType.POLICY_MODIFY) {
				// The modified policy takes its fields from the notification but keeps the cached
				// policy's rules, so a policy notification never alters rules. Rules change only
				// through the rule notifications.
				updatePolicy(cachedPolicies, updatedPolicies, configType, policy, (policies, cachedPolicy) -> {
					WAFProtectionPolicy.Builder updatedPolicyBuilder = new WAFProtectionPolicy.Builder(policy);
					try {
						updatedPolicyBuilder.rules(cachedPolicy.getRules());
					} catch (RuleException e1) {
						LOGGER.log(Level.SEVERE, "Policy Rule init failed. Policy Id: {0}, Exception: {1}", new Object[] {policy.getPolicyAutoId(), e1.getMessage()});
						throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_NOTIFICATION_FAILED, e1);
					}
					policies.add(updatedPolicyBuilder.build());
				});
			}
			else if(configType == ConfigType.POLICY_DELETE) {
				// The no-op consumer adds nothing for the matched policy, so the matched policy is
				// dropped from the list.
				updatePolicy(cachedPolicies, updatedPolicies, configType, policy, CheckedBiConsumer.NULL());
			}
			storePoliciesToLocalCache(updatedPolicies);
			getWAFApp().setPolicies(updatedPolicies);
		} catch (RuleException | PolicyException e) {
			LOGGER.log(Level.SEVERE, "Policy Notification failed. Notification Type: {0}, Exception: {1}", new Object[] {configType, e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_NOTIFICATION_FAILED, e);
		}
	}
	
	/**
	 * Copies cached policies in order until the first one whose policyAutoId matches, hands that
	 * one to policyListUpdator together with the output list, then appends the rest unchanged.
	 * Example: with cached IDs [3, 7, 9] and a notification for 7, DELETE gives [3, 9] and MODIFY
	 * gives [3, 7', 9]. No match, or no cache at all, throws RULE_NOTIFICATION_FAILED before
	 * anything is stored.
	 */
	private void updatePolicy(Collection<WAFProtectionPolicy> cachedPolicies, Collection<WAFProtectionPolicy> updatedPolicies, ConfigType configType, WAFProtectionPolicy policy, CheckedBiConsumer<Collection<WAFProtectionPolicy>, WAFProtectionPolicy, WAFAgentException> policyListUpdator) throws WAFAgentException {
		long policyAutoId = policy.getPolicyAutoId();
		if(cachedPolicies != null) {
			Iterator<WAFProtectionPolicy> cachedPoliciesIterator = cachedPolicies.iterator();
			WAFProtectionPolicy cachedPolicy;
			while(cachedPoliciesIterator.hasNext()) {
				cachedPolicy = cachedPoliciesIterator.next();
				if(cachedPolicy.getPolicyAutoId() == policyAutoId) {
					policyListUpdator.accept(updatedPolicies, cachedPolicy);
					// forEachRemaining continues from just after the match, so the later policies
					// keep their relative order.
					cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
					return;
				}
				updatedPolicies.add(cachedPolicy);
			}
			LOGGER.log(Level.SEVERE, "Policy not found. Notification Type: {0} Policy Id: {1}", new Object[] {configType, policyAutoId});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.RULE_NOTIFICATION_FAILED);
		}
		LOGGER.log(Level.SEVERE, "No policies available. Notification Type: {0}, Policy Id: {1}", new Object[] {configType, policyAutoId});
		throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.RULE_NOTIFICATION_FAILED);
	}
	
	@Override
	protected void policyRuleAddNotification(ConfigType configType, JSONObject data) throws WAFAgentException {
		policyRuleListReplace(configType, data, (policyId, existingRuleList, rule) -> {
			if(existingRuleList == null) {
				return Arrays.asList(rule);
			}
			return Stream.concat(existingRuleList.stream(), Stream.of(rule)).collect(Collectors.toList());
		});
	}
	
	@Override
	protected void policyRuleChangeNotification(ConfigType configType, JSONObject data) throws WAFAgentException {
		policyRuleListEdit(configType, data, (rules, rule) -> {
			rules.add(rule);
			return rules;
		});
	}
	
	@Override
	protected void policyRuleRemoveNotification(ConfigType configType, JSONObject data) throws WAFAgentException {
		policyRuleListEdit(configType, data, (rules, rule) -> rules);
	}
	
	/**
	 * Turns a per-rule edit into a list replacer that matches on ruleAutoId. The return value of
	 * ruleEditor is ignored, so an editor must make its change on the list it is given. A policy
	 * with no rules, or no rule with that ID, throws RULE_NOTIFICATION_FAILED.
	 */
	private void policyRuleListEdit(ConfigType configType, JSONObject data, BiFunction<Collection<Rule>, Rule, Collection<Rule>> ruleEditor) throws WAFAgentException {
		policyRuleListReplace(configType, data, (policyId, existingRules, rule) -> {
			if(existingRules != null) {
				Iterator<Rule> iterator = existingRules.iterator();
				Rule existingRule;
				List<Rule> rules = new ArrayList<>();
				while(iterator.hasNext()) {
					existingRule = iterator.next();
					if(existingRule.getRuleAutoId() == rule.getRuleAutoId()) {
						ruleEditor.apply(rules, rule);
						iterator.forEachRemaining(rules::add);
						return rules;
					}
					rules.add(existingRule);
				}
				LOGGER.log(Level.SEVERE, "Rule not found in Policy. Notification Type: {0} Data: {1}, Policy Id: {2}, Rule Id: {3}", new Object[] {configType, data, policyId, rule.getRuleAutoId()});
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.RULE_NOTIFICATION_FAILED);
			}
			LOGGER.log(Level.SEVERE, "No Rules available for the Policy. Notification Type: {0} Data: {1}, Policy Id: {2}, Rule Id: {3}", new Object[] {configType, data, policyId, rule.getRuleAutoId()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.RULE_NOTIFICATION_FAILED);
		});
	}
	
	/**
	 * Shared by all three rule notifications. It reads the policies from policy.json, finds the
	 * one named by POLICY_AUTO_ID, rebuilds it with the list returned by ruleListReplacer, and
	 * keeps every other policy in place. It then stores the file before setting the live app. A
	 * replacer exception escapes before either write happens.
	 */
	private void policyRuleListReplace(ConfigType configType, JSONObject data, TriCheckedFunction<Long, Collection<Rule>, Rule, Collection<Rule>, WAFAgentException> ruleListReplacer) throws WAFAgentException {
		try {
			RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
			Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
			Collection<WAFProtectionPolicy> cachedPolicies = getPoliciesFromLocal();
			// org.json's optLong returns 0 when the key is missing or not numeric, so such data
			// matches only a policy whose ID is 0.
			long policyId = data.optLong("POLICY_AUTO_ID");
			// The rule is parsed from the same payload that carries POLICY_AUTO_ID. A
			// RuleException here or in the replacer becomes RULE_NOTIFICATION_FAILED.
			Rule rule = ruleEngineManager.getRuleInstance(new JSONDataFormat(data));
			if(cachedPolicies != null) {
				Iterator<WAFProtectionPolicy> cachedPoliciesIterator = cachedPolicies.iterator();
				boolean hasPolicy = false;
				while(cachedPoliciesIterator.hasNext()) {
					WAFProtectionPolicy cachedPolicy = cachedPoliciesIterator.next();
					if(cachedPolicy.getPolicyAutoId() == policyId) {
						hasPolicy = true;
						WAFProtectionPolicy.Builder updatedPolicyBuilder = new WAFProtectionPolicy.Builder(cachedPolicy);
						Collection<Rule> existingRules = cachedPolicy.getRules();
						Collection<Rule> rules = ruleListReplacer.apply(policyId, existingRules, rule);
						// A null result would keep the cached rules through the builder. None of
						// the replacers in this class return null; each returns a list or throws.
						if(rules != null) {
							updatedPolicyBuilder.rules(rules);
						}
						updatedPolicies.add(updatedPolicyBuilder.build());
						cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
						break;
					}
					updatedPolicies.add(cachedPolicy);
				}
				if(hasPolicy == false) {
					LOGGER.log(Level.SEVERE, "Policy not found. Notification Type: {0} Data: {1}, Policy Id: {2}", new Object[] {configType, data, policyId});
					throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.RULE_NOTIFICATION_FAILED);
				}
				storePoliciesToLocalCache(updatedPolicies);
				getWAFApp().setPolicies(updatedPolicies);
				return;
			}
			LOGGER.log(Level.SEVERE, "No policies available. Notification Type: {0} Data: {1}, Policy Id: {2}", new Object[] {configType, data, policyId});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.RULE_NOTIFICATION_FAILED);
		} catch (RuleException e) {
			LOGGER.log(Level.SEVERE, "Polic Rule Notification failed. Notification Type: {0} Data: {1}, Exception: {2}", new Object[] {configType, data, e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.RULE_NOTIFICATION_FAILED, e);
		}
	}
	
	/**
	 * Serialises each policy in order through its JSON data and overwrites policy.json with the
	 * result, in the same array form that initPolicy and getPoliciesFromLocal read back.
	 */
	private void storePoliciesToLocalCache(Collection<WAFProtectionPolicy> policies) throws WAFAgentException {
		try {
			JSONArray policyArray = new JSONArray();
			for(WAFProtectionPolicy policy: policies) {
				policyArray.put(policy.getData(FormatFactory.JSON).getOriginal());
			}
			storeToLocal(policyArray.toString(), policyLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Policy local cache file store failed. File: {0} and Exception: {1}", new Object[] {policyLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_LOCAL_CACHE_FAILED, e);
		}
	}
	
	/**
	 * Returns null when the file read gives null, which callers treat as "no policies". An empty
	 * array instead gives an empty list. Policies are rebuilt on every call, so they are new
	 * objects, not the ones the app holds.
	 */
	private Collection<WAFProtectionPolicy> getPoliciesFromLocal() throws WAFAgentException {
		try {
			RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
			Collection<DataFormat> policyDataCollection = getDataAsCollectionFromJSONFile(policyLocalFile);
			if(policyDataCollection == null) {
				return null;
			}
			Collection<WAFProtectionPolicy> policies = new ArrayList<>();
			for(DataFormat policyData : policyDataCollection) {
				policies.add(new WAFProtectionPolicy(ruleEngineManager, policyData));
			}
			return policies;
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App Policy local cache file read failed. File: {0} and Exception: {1}", new Object[] {policyLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_INITIALIZATION_FAILED, e);
		}
	}
	
	/**
	 * Reads the API_PROTECTION array from the protection file, and org.json throws if that key is
	 * absent. It changes the app's protection map in place, then rewrites the file and passes the
	 * map back to the app. TYPE is upper-cased before valueOf, and an unknown value throws
	 * IllegalArgumentException. The type is used only for ADD.
	 */
	@Override
	protected void appApiProtectionNotification(ConfigType configType, JSONObject data) throws GeneralException {
		String apiProtectionStr = getDataAsStringFromFile(appApiProtectionFile);
		JSONObject protections = new JSONObject(apiProtectionStr);
		JSONArray appApiProtections = protections.getJSONArray("API_PROTECTION");
		Map<String, HttpAPIProtectionRule> apiProtectionRules = getWAFApp().getAPIProtectionRules();
		HttpAPIProtectionRule apiProtectionRule;
		HttpAPIProtectionRule.API_PROTECTION_TYPE type = HttpAPIProtectionRule.API_PROTECTION_TYPE.valueOf(StringUtil.toUpperCase(data.getString("TYPE")));
		switch(configType){
			case APP_API_PROTECTION_ADD:
				apiProtectionRule = HttpAPIProtectionRule.getInstance(type, new JSONDataFormat(data));
				// The map is keyed by rule name, so an ADD replaces any rule of the same name
				// there. The array entry, however, is appended without a name check.
				apiProtectionRules.put(apiProtectionRule.getName(), apiProtectionRule);
				appApiProtections.put(data);
				break;
			case APP_API_PROTECTION_MODIFY:
				int len = appApiProtections.length();
				for(int i=0; i<len; i++){
					JSONObject apiProtection = appApiProtections.getJSONObject(i);
					// Compares the stored NAME with data.get("NAME") through String.equals, so a
					// non-string NAME in the payload never matches. Only the first match is
					// removed, and the new entry then goes to the end. Example: [a, b, c] with b
					// modified gives [a, c, b'].
					if(apiProtection.getString("NAME").equals(data.get("NAME"))){
						appApiProtections.remove(i);
						break;
					}
				}
				appApiProtections.put(data);
				HttpAPIProtectionRule protectionRule = apiProtectionRules.get(data.getString("NAME"));
				// The existing rule object is updated in place instead of being replaced, so any
				// other holder of that object sees the change.
				protectionRule.update(new JSONDataFormat(data));
				break;
			case APP_API_PROTECTION_DELETE:
				String name = data.getString("NAME");
				int length = appApiProtections.length();
				for(int i=0; i<length; i++){
					JSONObject apiProtection = appApiProtections.getJSONObject(i);
					if(apiProtection.getString("NAME").equals(data.get("NAME"))){
						appApiProtections.remove(i);
						break;
					}
				}
				// The map entry is removed by name whether or not an array entry matched.
				apiProtectionRules.remove(name);
				break;
			default:
				break;
		}
		storeToLocal(protections.toString(), appApiProtectionFile);
		getWAFApp().setAPIProtectionRule(apiProtectionRules);
	}
	
	@Override
	protected void apiNotification(ConfigType configType, JSONObject data) throws RuleException, WAFAgentException, APIException {
		// Rebuilds a fresh API configuration from the cached list plus the change, then reads the
		// APIs back out of it for storing and installs the whole configuration on the app. MODIFY
		// swaps the API in at its old position, and an unmatched ID adds nothing. With no cache,
		// ADD and MODIFY both add the one API, and DELETE leaves the configuration empty.
		WAFAppAPIConfiguration appAPIConfiguration = new WAFAppAPIConfiguration(getWAFAgentProxy());
		WAFAppAPI api = WAFAppAPI.getInstance(new JSONDataFormat(data));
		Collection<WAFAppAPI> appAPIs = getAppAPIsFromLocalCache();
		if(appAPIs != null){
			if(configType == ConfigType.API_ADD){
				for(WAFAppAPI wafAppAPI : appAPIs) {
					addAppAPI(appAPIConfiguration, wafAppAPI);
				}
				addAppAPI(appAPIConfiguration, api);
			}
			else if(configType == ConfigType.API_DELETE){
				for(WAFAppAPI wafAppAPI : appAPIs) {
					if(wafAppAPI.getAPIId() != api.getAPIId()) {
						addAppAPI(appAPIConfiguration, wafAppAPI);
					}
				}
			}
			else if(configType == ConfigType.API_MODIFY){
				for(WAFAppAPI wafAppAPI : appAPIs) {
					if(wafAppAPI.getAPIId() == api.getAPIId()) {
						addAppAPI(appAPIConfiguration, api);
						continue;
					}
					addAppAPI(appAPIConfiguration, wafAppAPI);
				}
			}
		}
		else{								
			if(configType == ConfigType.API_ADD || configType == ConfigType.API_MODIFY){
				addAppAPI(appAPIConfiguration, api);
			}
		}
		// The stored list comes from the protocol configurations, not from the inputs, so api.json
		// records exactly what addAppAPI kept, grouped by protocol configuration.
		Collection<WAFAppAPI> newAppAPIs = new ArrayList<>();
		for(WAFAppAPIConfiguration config : appAPIConfiguration.getProtocolConfiguration().values()) {
			for(WAFAppAPI newAppAPI : config.getConfigurations()) {
				newAppAPIs.add(newAppAPI);
			}
		}
		storeAppAPIsToLocalCache(newAppAPIs);
		getWAFApp().setAppAPIConfiguration(appAPIConfiguration);
	}
	
	/**
	 * Returns null for a missing file, which apiNotification handles as a separate case. Each
	 * entry is rebuilt through WAFAppAPI.getInstance.
	 */
	private Collection<WAFAppAPI> getAppAPIsFromLocalCache() throws WAFAgentException {
		try {
			Collection<DataFormat> appAPIDatas = getDataAsCollectionFromJSONFile(apiLocalFile);
			if(appAPIDatas == null) {
				return null;
			}
			Collection<WAFAppAPI> appAPIs = new ArrayList<>();
			for(DataFormat appAPIData : appAPIDatas) {
				appAPIs.add(WAFAppAPI.getInstance(appAPIData));
			}
			return appAPIs;
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App API local cache file read failed. File: {0} and Exception: {1}", new Object[] {apiLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
		}
	}
	
	/**
	 * Overwrites api.json with each API's JSON data, in the order given.
	 */
	private void storeAppAPIsToLocalCache(Collection<WAFAppAPI> appAPIs) throws WAFAgentException {
		JSONArray appAPIArray = new JSONArray();
		for(WAFAppAPI appAPI: appAPIs) {
			appAPIArray.put(appAPI.getData(FormatFactory.JSON).getOriginal());
		}
		try {
			storeToLocal(appAPIArray.toString(), apiLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App API local cache file store failed. File: {0} and Exception: {1}", new Object[] {apiLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_LOCAL_CACHE_FAILED, e);
		}
	}
	
	/**
	 * Rebuilds the app regex map from the REGEX array in the app cache file, applies one change,
	 * writes the REGEX array back into that file and installs the map on the app. ADD and DELETE
	 * work by NAME, and ADD replaces a regex of the same name. MODIFY matches by ID.
	 */
	@Override
	protected void appRegexNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
		Map<String,WAFRegex> appRegex = getRegexFromLocalCache(appLocalFile);
		switch(configType){
			case APP_REGEX_ADD:
				addToWAFRegex(appRegex, data.getString("NAME"), data);
				break;
			case APP_REGEX_MODIFY:
				updateWAFRegex(appRegex, data);
				break;
			case APP_REGEX_DELETE:
				appRegex.remove(data.getString("NAME"));
				break;
			default:
				break;
		}
		storeRegexToLocal(appRegex, appLocalFile);
		getWAFApp().setAppRegex(appRegex);
	}
	
	/**
	 * Same flow as appRegexNotification, but it reads and writes the portal cache file and
	 * installs the map on the portal.
	 */
	@Override
	protected void portalRegexNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
		Map<String,WAFRegex> portalRegex = getRegexFromLocalCache(portalLocalFile);
		switch(configType){
			case PORTAL_REGEX_ADD:
				addToWAFRegex(portalRegex, data.getString("NAME"), data);
				break;
			case PORTAL_REGEX_MODIFY:
				updateWAFRegex(portalRegex, data);
				break;
			case PORTAL_REGEX_DELETE:
				portalRegex.remove(data.getString("NAME"));
				break;
			default:
				break;
		}
		storeRegexToLocal(portalRegex, portalLocalFile);
		getWAFPortal().setPortalRegex(portalRegex);
	}
	
	/**
	 * Finds the entry whose regex ID equals the payload ID, removes it and stores the new regex
	 * under the old key, so a renamed regex keeps its old map key. Example: {"x": id 5} with ID 5
	 * now named "y" stays under "x". org.json getLong throws when ID is missing.
	 */
	private void updateWAFRegex(Map<String,WAFRegex> wafRegex, JSONObject data){
		String key = null;
		WAFRegex value;
		for(Map.Entry<String, WAFRegex> entry : wafRegex.entrySet()){
			value = entry.getValue();
			key = entry.getKey();
			long id = value.getId();
			if(id == data.getLong("ID")){
				break;
			}
		}
		wafRegex.remove(key);
		addToWAFRegex(wafRegex, key, data);
	}
	
	/**
	 * Stores the regex under whatever key the caller passes, either the payload NAME or, from
	 * updateWAFRegex, the old key.
	 */
	private void addToWAFRegex(Map<String,WAFRegex> wafRegex, String regexName, JSONObject data){
		WAFRegex regex = new WAFRegex(new JSONDataFormat(data));
		wafRegex.put(regexName, regex);
	}

	/**
	 * Returns an empty map when the file read gives null or there is no REGEX key. Entries are
	 * keyed by NAME, so a later entry with a repeated name overwrites an earlier one.
	 */
	private Map<String,WAFRegex> getRegexFromLocalCache(File localFile) throws GeneralException{
		Map<String, WAFRegex> wafRegex = new HashMap<>();
		String data = getDataAsStringFromFile(localFile);
		JSONObject wafRegexParent;
		if(data != null){
			wafRegexParent = new JSONObject(data); 
			if(wafRegexParent.has("REGEX")){
				JSONArray wafRegexArray = wafRegexParent.getJSONArray("REGEX");
				if(wafRegexArray != null){
					int len = wafRegexArray.length();
					for(int i=0;i<len;i++){
						JSONObject regex = wafRegexArray.getJSONObject(i);
						String name = regex.getString("NAME");
						JSONDataFormat dataFormat = new JSONDataFormat(regex);
						wafRegex.put(name, new WAFRegex(dataFormat));
					}
				}
			}
		}
		return wafRegex;
	}
	
	/**
	 * Re-reads the file and replaces only its REGEX key, keeping the rest of the portal or app
	 * document intact. The array is built from a HashMap, so its order need not match the order
	 * that was read.
	 */
	private void storeRegexToLocal(Map<String,WAFRegex> wafRegex, File localFile) throws WAFAgentException{
		JSONArray regexArr = new JSONArray();
		for (Map.Entry<String, WAFRegex> entry : wafRegex.entrySet()) {
			WAFRegex regex = entry.getValue();
			regexArr.put(regex.getData(FormatFactory.JSON).getOriginal());
		}
		try {
			String data = getDataAsStringFromFile(localFile);
			JSONObject wafRegexParent = new JSONObject(data);
			wafRegexParent.put("REGEX", regexArr);
			storeToLocal(wafRegexParent.toString(), localFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "WAF regex local cache file store failed.", e);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.REGEX_INTIALIZATION_FAILED, e);
		}
	}
	
	/**
	 * The live configuration map is created and installed on the app when missing, so the later
	 * puts reach the app. ADD puts the entry in the map and appends it to the array. MODIFY
	 * replaces the entry in the map, drops the first array entry with that name and appends the
	 * new one. DELETE removes the entry from both. The proxy's configurations and schedulers are
	 * reinitialised after the live map changes and before the file is written.
	 */
	@Override
	protected void appConfigNotification(ConfigType configType, JSONObject data) throws GeneralException {
		Map<String,WAFConfiguration> appConfigurations = getWAFApp().getConfiguration();
		if(appConfigurations == null){
			appConfigurations = new HashMap<>();
			getWAFApp().setAppConfiguration(appConfigurations);
		}
		WAFConfiguration appConfiguration = new WAFConfiguration(new JSONDataFormat(data));
		String appStr = getDataAsStringFromFile(appLocalFile);
		JSONObject appObj = new JSONObject(appStr);
		JSONArray appConfigArr = appObj.optJSONArray("CONFIGURATION");
		String configName = appConfiguration.getName();
		if(appConfigArr == null){
			appConfigArr = new JSONArray();
			appObj.put("CONFIGURATION", appConfigArr);
		}
		switch(configType){
			case APP_CONFIG_ADD:
				appConfigurations.put(configName, appConfiguration);
				appConfigArr.put(appConfiguration.getData(FormatFactory.JSON).getOriginal());
				break;
			case APP_CONFIG_MODIFY:
				appConfigurations.put(configName, appConfiguration);
				int len = appConfigArr.length();
				for(int i = 0; i < len; i++){
					if(configName.equals(appConfigArr.getJSONObject(i).getString("NAME"))){
						appConfigArr.remove(i);
						break;
					}
				}
				appConfigArr.put(appConfiguration.getData(FormatFactory.JSON).getOriginal());
				break;
			case APP_CONFIG_DELETE:
				appConfigurations.remove(configName);
				int length = appConfigArr.length();
				for(int i = 0; i < length; i++){							
					// A DELETE that finds its name reinitialises, stores and returns here. A
					// DELETE with no matching array entry breaks out and does the same three steps
					// below.
					if(configName.equals(appConfigArr.getJSONObject(i).getString("NAME"))){
						appConfigArr.remove(i);
						getWAFAgentProxy().initConfigurations();
						getWAFAgentProxy().reInitSchedulers();
						storeToLocal(appObj.toString(), appLocalFile);
						return;
					}
				}
				break;
			default:
				break;
		}
		getWAFAgentProxy().initConfigurations();
		getWAFAgentProxy().reInitSchedulers();
		storeToLocal(appObj.toString(), appLocalFile);
	}
	
	@Override
	protected void appDefaultReqHeaderNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
		String appStr = getDataAsStringFromFile(appLocalFile);
		JSONObject appObject = new JSONObject(appStr);
		WAFApp storedApp = newWAFApp(new JSONDataFormat(appObject));
		StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> storedAppDefaultReqHeaders = storedApp.getDefaultRequestHeaders();
		StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> appDefaultReqHeaders = new StringOrPatternKeyMap<>();
		WAFAppHttpAPIRequestHeader header = new WAFAppHttpAPIRequestHeader(new JSONDataFormat(data));
		WAFAppHttpAPIRequestHeader headerInStored;
		// content-length is held apart from the other default headers, as WAFApp.init holds it
		boolean isContentLength = header.getName().equalsIgnoreCase("content-length");
		switch(configType){
			case APP_DEFAULT_REQ_HEADER_ADD:
			case APP_DEFAULT_REQ_HEADER_MODIFY:
				if(storedAppDefaultReqHeaders != null){
					storedAppDefaultReqHeaders.forEach(appDefaultReqHeaders::put);
				}
				if(isContentLength){
					storedApp.setDefaultContentLengthHeader(header);
					// A content-length header goes only to the separate default, and the break
					// skips putting it in the map.
					break;
				}
				appDefaultReqHeaders.put(header.getName(), header.getNamePattern(), header);
				break;
			case APP_DEFAULT_REQ_HEADER_DELETE:
				if(storedAppDefaultReqHeaders != null){
					for(Map.Entry<String, WAFAppHttpAPIRequestHeader> entry : storedAppDefaultReqHeaders.entrySet()){
						String headerName = entry.getKey();
						headerInStored = entry.getValue();
						if(!headerName.equals(header.getName())){
							appDefaultReqHeaders.put(headerName, headerInStored.getNamePattern(), headerInStored);
						}
					}
				}
				if(isContentLength){
					// The name test above ignores case, but the copy loop compares names exactly.
					storedApp.setDefaultContentLengthHeader(null);
				}
				break;
			default:
				break;
		}
		storedApp.setDefaultRequestHeaders(appDefaultReqHeaders);
		storeToLocal(storedApp.getData(FormatFactory.JSON).getOriginal().toString(), appLocalFile);
		getWAFApp().setDefaultRequestHeaders(appDefaultReqHeaders);
		getWAFApp().setDefaultContentLengthHeader(storedApp.getDefaultContentLengthHeader());
	}
	
	@Override
	protected void appDefaultParamNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
		String appStr = getDataAsStringFromFile(appLocalFile);
		JSONObject appObject = new JSONObject(appStr);
		WAFApp storedApp = newWAFApp(new JSONDataFormat(appObject));
		StringOrPatternKeyMap<String, WAFAppHttpAPIParam> storedAppDefaultParams = storedApp.getDefaultParams();
		StringOrPatternKeyMap<String, WAFAppHttpAPIParam> appDefaultParams = new StringOrPatternKeyMap<>();
		WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(new JSONDataFormat(data));
		WAFAppHttpAPIParam paramInStored;
		switch(configType){
			case APP_DEFAULT_PARAM_ADD:
			case APP_DEFAULT_PARAM_MODIFY:
				if(storedAppDefaultParams != null){
					storedAppDefaultParams.forEach(appDefaultParams::put);
				}
				appDefaultParams.put(param.getName(), param.getNamePattern(), param);
				break;
			case APP_DEFAULT_PARAM_DELETE:
				if(storedAppDefaultParams != null){
					for(Map.Entry<String, WAFAppHttpAPIParam> entry : storedAppDefaultParams.entrySet()){
						String paramName = entry.getKey();
						paramInStored = entry.getValue();
						if(!paramName.equals(param.getName())){
							appDefaultParams.put(paramName, paramInStored.getNamePattern(), paramInStored);
						}
					}
				}
				break;
			default:
				break;
		}
		storedApp.setDefaultParams(appDefaultParams);
		storeToLocal(storedApp.getData(FormatFactory.JSON).getOriginal().toString(), appLocalFile);
		getWAFApp().setDefaultParams(appDefaultParams);
	}
	
	@Override
	protected void appDefaultCookieNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException {
		String appStr = getDataAsStringFromFile(appLocalFile);
		JSONObject appObject = new JSONObject(appStr);
		WAFApp storedApp = newWAFApp(new JSONDataFormat(appObject));
		StringOrPatternKeyMap<String, WAFAppHttpAPICookie> storedAppDefaultCookies = storedApp.getDefaultCookieMap();
		StringOrPatternKeyMap<String, WAFAppHttpAPICookie> appDefaultCookies = new StringOrPatternKeyMap<>();
		WAFAppHttpAPICookie cookie = new WAFAppHttpAPICookie(new JSONDataFormat(data));
		WAFAppHttpAPICookie cookieInStored;
		switch(configType){
			case APP_DEFAULT_COOKIE_ADD:
			case APP_DEFAULT_COOKIE_MODIFY:
				if(storedAppDefaultCookies != null){
					storedAppDefaultCookies.forEach(appDefaultCookies::put);
				}
				appDefaultCookies.put(cookie.getName(), cookie.getNamePattern(), cookie);
				break;
			case APP_DEFAULT_COOKIE_DELETE:
				if(storedAppDefaultCookies != null){
					for(Map.Entry<String, WAFAppHttpAPICookie> entry : storedAppDefaultCookies.entrySet()){
						String cookieName = entry.getKey();
						cookieInStored = entry.getValue();
						if(!cookieName.equals(cookie.getName())){
							appDefaultCookies.put(cookieName, cookieInStored.getNamePattern(), cookieInStored);
						}
					}
				}
				break;
			default:
				break;
		}
		storedApp.setDefaultCookies(appDefaultCookies);
		storeToLocal(storedApp.getData(FormatFactory.JSON).getOriginal().toString(), appLocalFile);
		getWAFApp().setDefaultCookies(appDefaultCookies);	
	}
	
	@Override
	protected void appDefaultProtectionNotification(ConfigType configType, JSONObject data) throws GeneralException {
		String protectionStr = getDataAsStringFromFile(appApiProtectionFile);
		JSONObject protections = new JSONObject(protectionStr);
		JSONObject defaultProtections = protections.getJSONObject("DEFAULT_PROTECTION");
		HttpAPIProtectionRule.API_PROTECTION_TYPE type = HttpAPIProtectionRule.API_PROTECTION_TYPE.valueOf(data.getString("TYPE"));
		HttpAPIProtectionRule apiProtectionRule = null;
		if(data.has("NAME") && data.getString("NAME") != null){
			String protectionRuleName = data.getString("NAME");
			apiProtectionRule = getWAFApp().getAPIProtectionRule(protectionRuleName);
			defaultProtections.put(type.name(),protectionRuleName);
		}
		else{
			defaultProtections.remove(type.name());
		}
		WAFAppDefaultProtection defaultProtection = getWAFApp().getDefaultProtections();
		// Each cast requires the named rule to be of the class for its type, otherwise Java throws
		// ClassCastException. A type with no case here changes only the file.
		switch(type){
			case HSTS_PROTECTION:
				defaultProtection.setHstsProtectionRule((HSTSAPIProtectionRule)apiProtectionRule);
				break;
			case METHOD_PROTECTION:
				defaultProtection.setMethodProtectionRule((HttpMethodProtectionRule)apiProtectionRule);
				break;
			case PATH_TRAVERSAL_PROTECTION:
				defaultProtection.setPathTraversalProtectionRule((PathTraversalProtectionRule)apiProtectionRule);
				break;
			case PATH_PARAM_PROTECTION:
				defaultProtection.setMatrixParamProtectionRule((MatrixParamAPIProtectionRule)apiProtectionRule);
				break;
			case REMOTE_IP_PROTECTION:
				defaultProtection.setRemoteIpProtectionRule((RemoteIPProtectionRule)apiProtectionRule);
				break;
			default:
				break;
			
		}
		storeToLocal(protections.toString(), appApiProtectionFile);
	}
		
	@Override
	protected void clearLocalCache() {
		// Deletes the whole directory that holds the app cache file, not just the files this class
		// names.
		FileUtil.deleteDirectory(appLocalFile.getParentFile());
	}
}
