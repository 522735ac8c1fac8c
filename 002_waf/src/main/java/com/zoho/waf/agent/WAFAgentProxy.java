package com.zoho.waf.agent;

import com.zoho.waf.agent.attack_indicators.AttackIndicatorList;
import com.zoho.waf.agent.attack_indicators.WAFAttackIndicatorListGet;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.agent.ip.WAFInboundLoadBalancerIPGet;
import com.zoho.waf.agent.ip.WAFTORIPGet;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.agent.listener.ConfigurationListenerManager;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.api.DiscoveredAppAPISender;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.TorIPFetcher;
import com.zoho.waf.api.resourceaccess.ResourceAccessNotifier;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.util.AppAPIUtil;
import com.zoho.waf.core.event.WAFEventQueue;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.plugin.servlet.WAFAgentV0;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;
import com.zoho.waf.util.EncryptUtil;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.constant.AppConfigurationConstant;
import com.zoho.waf.util.constant.AppConstant;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * The agent: it starts from the agent configuration, loads the app through a local or remote
 * configuration manager, and holds what every check reads (the app, its switches and settings).
 * One instance serves the whole web app; init starts it and getInstance hands it out.
 */
public class WAFAgentProxy {
	private static final Logger LOGGER = Logger.getLogger(WAFAgentProxy.class.getName());

	private static final String LOCAL_CONFIG_SOURCE = "local";
	private static final String HTTP_PROXY = "http.proxy";

	private static WAFAgentProxy wafAgentProxy;
	private static String currentDCLocation;

	private final WAFAgentConfiguration configuration;
	private final Properties settings;
	private WAFPortal wafPortal;
	private final WAFApp wafApp;
	private WAFAgent wafAgent;
	private WAFConfigurationManager configurationManager;
	protected WAFRemoteConfigurationManager remoteConfigurationManager;
	private WAFAgentV0 wafAgentV0;
	private PrivateKey systemAuthKey;

	private boolean apiSecurityEnabled;
	private boolean apiDiscoveryEnabled;
	private boolean headerValidationEnabled;
	private boolean bodyValidationEnabled;
	private boolean cookieValidationEnabled;
	private boolean extraHeaderAllowed;
	private boolean wafUploadParserEnabled;
	private boolean remoteIPSwitchEnabled;
	private boolean inboundLoadBalancerIPCheckEnabled;
	private boolean inboundLoadBalancerIPFetchEnabled;
	private String remoteIPHeaderName;
	private String captchaSecretKey;
	private boolean torIPFetcherEnabled;
	private boolean attackIndicatorListsEnabled;
	private Proxy httpProxy;

	private boolean dataSyncEnable = true;
	private WAFAgentScheduleTask apiDiscoveryNotifier;
	private WAFAgentScheduleTask resourceAccessNotifier;
	private WAFAgentScheduleTask torIPFetcher;
	private volatile Set<String> torIPs = Collections.emptySet();
	private long torIPsFetchedTime = -1;
	private volatile Set<String> inboundLoadBalancerIPs = Collections.emptySet();
	private volatile Map<String, AttackIndicatorList> attackIndicatorLists = Collections.emptyMap();

	/**
	 * Starts the agent and makes it the instance that getInstance returns. A subclass (the
	 * internal variant) starts through the same steps and may replace the hooks they call.
	 */
	public WAFAgentProxy(WAFAgentConfiguration configuration) throws WAFAgentException {
		this.configuration = configuration;
		this.settings = readSettings();
		if(configuration.getAppName() == null || configuration.getPortalID() == null) {
			LOGGER.log(Level.SEVERE, "app.name and portal.id are required");
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_NOT_CONFIGURED);
		}
		// The ids are fixed before any manager exists: the managers name their cache files after them.
		this.wafPortal = new WAFPortal(configuration.getPortalID());
		this.wafApp = new WAFApp(configuration.getAppName());
		this.wafAgent = newWAFAgent(configuration);
		currentDCLocation = settings.getProperty(AppConstant.CURRENT_DC_LOCATION);
		this.systemAuthKey = readSystemAuthKey(settings.getProperty(AppConstant.INTER_SYSTEM_PRIVATEKEY));
		try {
			WAFAgentRuleEngineManager.init(this);
		}
		catch(RuleException e) {
			LOGGER.log(Level.INFO, "Rule engine manager already initialized");
		}
		if(LOCAL_CONFIG_SOURCE.equalsIgnoreCase(configuration.getWAFConfigSource())) {
			this.configurationManager = newLocalConfigurationManager();
		}
		else {
			this.remoteConfigurationManager = newRemoteConfigurationManager(new WAFLocalCacheStore(getAgentLocalCacheStore()));
			this.configurationManager = this.remoteConfigurationManager;
		}
		this.configurationManager.init();
		if(this.configurationManager.getWAFAgent() != null) {
			this.wafAgent = this.configurationManager.getWAFAgent();
		}
		loadInstrumentation();
		initNotificationListeners();
		initConfigurations();
		startEventQueue();
		// The scheduled tasks reach the agent through getInstance, from their first, immediate run.
		wafAgentProxy = this;
		reInitSchedulers();
		notifyAgentPackages();
		LOGGER.log(Level.INFO, "WAF agent started for app {0}", wafApp.getName());
	}

	public static synchronized void init(WAFAgentConfiguration configuration) throws WAFAgentException {
		if(wafAgentProxy != null) {
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_ALREADY_INITIALIZED);
		}
		new WAFAgentProxy(configuration);
	}

	public static WAFAgentProxy getInstance() throws WAFAgentException {
		if(wafAgentProxy == null) {
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_NOT_INITIALIZED);
		}
		return wafAgentProxy;
	}

	public static boolean isInstanceInitialised() {
		return wafAgentProxy != null;
	}

	/**
	 * The data centre this agent runs in (setting current.dc.location), which prefixes an
	 * inter-DC signature.
	 */
	public static String getCurrentDCLocation() {
		return currentDCLocation;
	}

	/**
	 * The other settings of waf.properties in the conf directory (the signing key, the DC
	 * location); none when there is no such file.
	 */
	private static Properties readSettings() {
		File file = new File(WAFCommonUtil.getConfDir(), "waf.properties");
		return file.exists() ? WAFCommonUtil.convertFileAsProperties(file.getPath()) : new Properties();
	}

	/**
	 * The agent's private key for signing its calls to the WAF server: hexadecimal PKCS#8 RSA.
	 * Without it the agent runs, and only server calls fail.
	 */
	private static PrivateKey readSystemAuthKey(String hexKey) throws WAFAgentException {
		if(!WAFCommonUtil.isValid(hexKey)) {
			return null;
		}
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(EncryptUtil.BASE16_DECODE(hexKey.trim())));
		}
		catch(Exception e) {
			throw new WAFAgentException(WAFAgentErrorCode.SYSTEM_AUTH_KEY_INITIALIZATION_FAILED, e);
		}
	}

	private static WAFAgent newWAFAgent(WAFAgentConfiguration configuration) {
		String ip = IPUtil.getLocalHostAddress();
		int port = configuration.getAgentPort() != -1 ? configuration.getAgentPort() : AppConstant.AGENT_DEFAULT_PORT;
		return new WAFAgent(ip + "_" + port, System.getProperty("user.name"), ip, port);
	}

	protected WAFLocalConfigurationManager newLocalConfigurationManager() throws WAFAgentException {
		return new WAFLocalConfigurationManager(this);
	}

	protected WAFRemoteConfigurationManager newRemoteConfigurationManager(WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		return new WAFRemoteConfigurationManager(this);
	}

	/**
	 * Hands each configuration push to the manager's handler of its kind.
	 */
	protected void initNotificationListeners() {
		WAFConfigurationManager manager = this.configurationManager;
		ConfigurationListenerManager.addListener(EnumSet.of(ConfigType.POLICY_ADD, ConfigType.POLICY_MODIFY, ConfigType.POLICY_DELETE), manager::policyNotification);
		ConfigurationListenerManager.addListener(ConfigType.RULE_ADD, manager::policyRuleAddNotification);
		ConfigurationListenerManager.addListener(ConfigType.RULE_MODIFY, manager::policyRuleChangeNotification);
		ConfigurationListenerManager.addListener(ConfigType.RULE_DELETE, manager::policyRuleRemoveNotification);
		ConfigurationListenerManager.addListener(EnumSet.of(ConfigType.API_ADD, ConfigType.API_MODIFY, ConfigType.API_DELETE), manager::apiNotification);
		for(ConfigType configType : ConfigType.values()) {
			String key = configType.name();
			if(key.startsWith("APP_API_PROTECTION")) {
				ConfigurationListenerManager.addListener(configType, manager::appApiProtectionNotification);
			}
			else if(key.startsWith("APP_REGEX")) {
				ConfigurationListenerManager.addListener(configType, manager::appRegexNotification);
			}
			else if(key.startsWith("PORTAL_REGEX")) {
				ConfigurationListenerManager.addListener(configType, manager::portalRegexNotification);
			}
			else if(key.startsWith("APP_CONFIG")) {
				ConfigurationListenerManager.addListener(configType, manager::appConfigNotification);
			}
			else if(key.startsWith("APP_DEFAULT_REQ_HEADER")) {
				ConfigurationListenerManager.addListener(configType, manager::appDefaultReqHeaderNotification);
			}
			else if(key.startsWith("APP_DEFAULT_PARAM")) {
				ConfigurationListenerManager.addListener(configType, manager::appDefaultParamNotification);
			}
			else if(key.startsWith("APP_DEFAULT_COOKIE")) {
				ConfigurationListenerManager.addListener(configType, manager::appDefaultCookieNotification);
			}
			else if(key.startsWith("APP_DEFAULT_PROTECTION")) {
				ConfigurationListenerManager.addListener(configType, manager::appDefaultProtectionNotification);
			}
		}
	}

	/**
	 * Reads the switches from the app's configuration entries, or else the portal's, or else their
	 * defaults.
	 */
	public void initConfigurations() {
		apiSecurityEnabled = getSwitch(AppConfigurationConstant.API_SECURITY_ENABLE, false);
		apiDiscoveryEnabled = getSwitch(AppConfigurationConstant.APP_API_DISCOVERY_ENABLE, false);
		headerValidationEnabled = getSwitch(AppConfigurationConstant.API_HTTP_REQUEST_HEADER_VALIDATION_ENABLE, true);
		bodyValidationEnabled = getSwitch(AppConfigurationConstant.API_HTTP_REQUEST_BODY_VALIDATION_ENABLE, true);
		cookieValidationEnabled = getSwitch(AppConfigurationConstant.API_HTTP_REQUEST_COOKIE_VALIDATION_ENABLE, true);
		extraHeaderAllowed = getSwitch(AppConfigurationConstant.API_HTTP_REQUEST_EXTRAHEADER_ALLOW, false);
		wafUploadParserEnabled = getSwitch(AppConfigurationConstant.API_HTTP_UPLOAD_FILE_PARSER_WAF_ENABLE, true);
		remoteIPSwitchEnabled = getSwitch(AppConfigurationConstant.REMOTE_IP_SWITCH_ENABLED, AppConfigurationConstant.REMOTE_IP_SWITCH_ENABLED_DV);
		inboundLoadBalancerIPCheckEnabled = getSwitch(AppConfigurationConstant.TRUSTED_IP_CHECK_ENABLED, false);
		inboundLoadBalancerIPFetchEnabled = getSwitch(AppConfigurationConstant.INBOUND_LOAD_BALANCER_IP_FETCH_ENABLE, false);
		remoteIPHeaderName = getSetting(AppConfigurationConstant.REMOTE_IP_HEADER, AppConfigurationConstant.REMOTE_IP_HEADER_DV);
		captchaSecretKey = getSetting(AppConfigurationConstant.CAPTCHA_SECRET_KEY, null);
		torIPFetcherEnabled = getSwitch(AppConfigurationConstant.TOR_IP_FETCHER_ENABLE, false);
		attackIndicatorListsEnabled = getSwitch(AppConfigurationConstant.ENABLE_ATTACK_INDICATOR_LISTS, false);
		String proxyAddress = getSetting(HTTP_PROXY, null);
		httpProxy = proxyAddress != null && proxyAddress.indexOf(':') > 0 ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress.substring(0, proxyAddress.lastIndexOf(':')),
				Integer.parseInt(proxyAddress.substring(proxyAddress.lastIndexOf(':') + 1)))) : null;
	}

	private String getSetting(String name, String defaultValue) {
		WAFConfiguration setting = wafApp.getConfiguration(name);
		if(setting == null && wafPortal != null) {
			setting = wafPortal.getConfiguration(name);
		}
		return setting != null && setting.getValue() != null ? setting.getValue() : defaultValue;
	}

	private boolean getSwitch(String name, boolean defaultValue) {
		return Boolean.parseBoolean(getSetting(name, String.valueOf(defaultValue)));
	}

	/**
	 * Fetches the lists the switches ask for from the WAF server, before the rules that name them
	 * are built. A start from the cache goes on without them when the server is away.
	 */
	void fetchServerLists() {
		try {
			if(attackIndicatorListsEnabled && isValidRemoteHost()) {
				initAttackIndicatorList();
			}
			if(inboundLoadBalancerIPFetchEnabled && isValidRemoteHost()) {
				fetchInboundLoadBalancerIPs();
			}
		}
		catch(WAFAgentException e) {
			LOGGER.log(Level.SEVERE, "Fetching from the WAF server failed: {0}", e.getMessage());
		}
	}

	/**
	 * The attack indicator lists that rules refer to by name, from the WAF server.
	 */
	public void initAttackIndicatorList() throws WAFAgentException {
		try {
			JSONObject lists = new WAFAttackIndicatorListGet(this).getData();
			Map<String, AttackIndicatorList> fetched = new HashMap<>();
			if(lists != null) {
				for(String name : lists.keySet()) {
					List<String> indicators = new ArrayList<>();
					lists.getJSONArray(name).forEach(indicator -> indicators.add(String.valueOf(indicator)));
					fetched.put(name, new AttackIndicatorList(indicators));
				}
			}
			attackIndicatorLists = fetched;
		}
		catch(GeneralException | JSONException e) {
			throw new WAFAgentException(WAFAgentErrorCode.ATTACK_INDICATOR_LISTS_INITIALIZATION_FAILED, e);
		}
	}

	/**
	 * The addresses of the inbound load balancers, the only connections whose address header
	 * switchIP trusts when inbound.load.balancer.ip.check is on: a JSON array from the WAF server.
	 */
	public void fetchInboundLoadBalancerIPs() throws WAFAgentException {
		try {
			JSONArray ips = new WAFInboundLoadBalancerIPGet(this).getDatas();
			Set<String> fetched = new HashSet<>();
			if(ips != null) {
				ips.forEach(ip -> fetched.add(String.valueOf(ip)));
			}
			inboundLoadBalancerIPs = fetched;
		}
		catch(GeneralException | JSONException e) {
			throw new WAFAgentException(WAFAgentErrorCode.INBOUND_LOAD_BALANCER_IP_FETCH_FAILED, e);
		}
	}

	/**
	 * Hands the instrumentation configuration to the instrumentation library: the app's, from the
	 * WAF server or its cache, and waf-instruments.xml of the conf directory when there is one.
	 */
	private void loadInstrumentation() throws WAFAgentException {
		if(wafApp.getJavaInstrumentationConfigs() != null) {
			for(WAFJavaInstrumentation instrumentation : wafApp.getJavaInstrumentationConfigs()) {
				WAFInstrumentUtil.loadJavaInstrumentationConfig(instrumentation);
			}
		}
		File file = new File(WAFCommonUtil.getConfDir(), AppConstant.WAF_INSTRUMENTS_CONFIG_FILE);
		if(file.exists() && WAFCommonUtil.isWAFInstrumentLoaded()) {
			WAFInstrumentUtil.initConfigFromFile(file);
		}
	}

	private void startEventQueue() {
		if(!WAFEventQueue.isRunning()) {
			Thread eventQueue = new Thread(new WAFEventQueue(), "waf_event_queue");
			eventQueue.setDaemon(true);
			eventQueue.start();
			WAFEventQueue.setEventQueueEnable(true);
		}
	}

	/**
	 * Starts the tasks that the switches ask for and stops the others. The reports to the WAF
	 * server run only with a valid server host and data sync on.
	 */
	public void reInitSchedulers() throws WAFAgentException {
		if(torIPFetcher == null) {
			torIPFetcher = new TorIPFetcher(AppConstant.TOR_IP_FETCH, AppConstant.TOR_IP_FETCH_SCHEDULE_TIME);
		}
		if(torIPFetcherEnabled && isValidRemoteHost()) {
			torIPFetcher.start();
		}
		else {
			torIPFetcher.stop();
		}
		initDataSyncer();
	}

	public void setDataSyncEnable(boolean dataSyncEnable) {
		this.dataSyncEnable = dataSyncEnable;
	}

	/**
	 * Starts or stops the scheduled reports of discovered APIs and resource accesses, as data sync
	 * is on or off.
	 */
	public void initDataSyncer() throws WAFAgentException {
		if(apiDiscoveryNotifier == null) {
			apiDiscoveryNotifier = new WAFAgentScheduleTask(AppConstant.API_DISCOVERY_NOTIFIER_SCHEDULE_NAME, AppConstant.API_DISCOVERY_NOTIFIER_SCHEDULE_TIME) {
				@Override
				protected void process() {
					if(apiDiscoveryEnabled && wafApp.getAppAPIConfiguration() != null) {
						new DiscoveredAppAPISender(WAFAgentProxy.this, wafApp).send();
					}
				}
			};
			resourceAccessNotifier = new ResourceAccessNotifier(AppConstant.API_RESOURCE_ACCESS_NOTIFIER_SCHEDULER_NAME, AppConstant.API_RESOURCE_ACCESS_NOTIFIER_SCHEDULE_TIME, this, wafApp);
		}
		if(dataSyncEnable && isValidRemoteHost()) {
			apiDiscoveryNotifier.start();
			resourceAccessNotifier.start();
		}
		else {
			apiDiscoveryNotifier.stop();
			resourceAccessNotifier.stop();
		}
	}

	/**
	 * Reports the agent's packages to the WAF server when they differ from the ones last reported.
	 */
	private void notifyAgentPackages() {
		if(!isValidRemoteHost()) {
			return;
		}
		List<WAFPackage> packages = new ArrayList<>();
		packages.add(initWAFAgentMilestone());
		List<DataFormat> packageDatas = new ArrayList<>();
		packages.forEach(agentPackage -> packageDatas.add(agentPackage.getData(FormatFactory.JSON)));
		try {
			Collection<DataFormat> stored = configurationManager.getStoredAgentPackages();
			if(stored == null || !JSONUtil.toJSONArray(stored).similar(JSONUtil.toJSONArray(packageDatas))) {
				new WAFAgentPackagesNotifier(this, packages).send();
				configurationManager.updateAgentPackagesLocalCache(packageDatas);
			}
		}
		catch(GeneralException e) {
			LOGGER.log(Level.SEVERE, "Agent packages notification failed: {0}", e.getMessage());
		}
	}

	public WAFAgentMilestone initWAFAgentMilestone() {
		return new WAFAgentMilestone();
	}

	public WAFApp getWAFApp() {
		return wafApp;
	}

	public WAFAgent getWAFAgent() {
		return wafAgent;
	}

	public WAFPortal getWAFPortal() {
		return wafPortal;
	}

	/**
	 * The manager hands over the portal as soon as it is read: the rules built after it look up
	 * the portal's regexes and settings here.
	 */
	void setWAFPortal(WAFPortal wafPortal) {
		this.wafPortal = wafPortal;
	}

	/**
	 * Scheme and host of the WAF server, without a trailing "/"; null when none is set.
	 */
	public String getWAFServerHost() {
		String host = configuration.getWAFServerHost();
		return host != null && host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
	}

	public boolean isValidRemoteHost() {
		String host = getWAFServerHost();
		if(!WAFCommonUtil.isValid(host)) {
			return false;
		}
		try {
			String protocol = new URL(host).getProtocol();
			return "http".equals(protocol) || "https".equals(protocol);
		}
		catch(Exception e) {
			return false;
		}
	}

	public String getAgentLocalCacheStore() {
		return configuration.getAgentLocalConfig();
	}

	public PrivateKey getSystemAuthKey() {
		return systemAuthKey;
	}

	public Proxy getHttpProxy() {
		return httpProxy;
	}

	public String getCaptchaSecretKey() {
		return captchaSecretKey;
	}

	public void setWAFAgentV0(WAFAgentV0 wafAgentV0) throws WAFAgentException {
		this.wafAgentV0 = wafAgentV0;
		// Joins the legacy URL/action rules to the app's HTTP APIs, for WAFFilter and internal/SecurityFilter alike.
		WAFAppAPIConfiguration appAPIConfiguration = wafApp.getAppAPIConfiguration();
		if(appAPIConfiguration != null) {
			WAFAppHttpAPIConfiguration httpAPIConfiguration = (WAFAppHttpAPIConfiguration)appAPIConfiguration.getInstance(this, APIDefinition.PROTOCOL.HTTP);
			if(!httpAPIConfiguration.getAPIs().isEmpty()) {
				wafAgentV0.initHttpAPIConfiguration(httpAPIConfiguration);
			}
		}
	}

	public WAFAgentV0 getWAFAgentV0() {
		return wafAgentV0;
	}

	public boolean isEnabledAPISecurity() {
		return apiSecurityEnabled;
	}

	public boolean isApiDiscoveryEnabled() {
		return apiDiscoveryEnabled;
	}

	public boolean isHeaderValidationEnabled() {
		return headerValidationEnabled;
	}

	public boolean isBodyValidationEnabled() {
		return bodyValidationEnabled;
	}

	public boolean isCookieValidationEnabled() {
		return cookieValidationEnabled;
	}

	public boolean isApiHttpRequestExtraHeaderAllow() {
		return extraHeaderAllowed;
	}

	public boolean isApiHttpUploadFileWAFParserEnabled() {
		return wafUploadParserEnabled;
	}

	public boolean isAttackIndicatorListsEnabled() {
		return attackIndicatorListsEnabled;
	}

	public Map<String, AttackIndicatorList> getAttackIndicatorLists() {
		return attackIndicatorLists;
	}

	public WAFAppDefaultProtection getDefaultProtections() {
		return wafApp.getDefaultProtections();
	}

	public WAFAppHttpAPIRequestHeader getDefaultContentLengthHeader() {
		return wafApp.getDefaultContentLengthHeader();
	}

	public WAFAppHttpAPIRequestHeader getDefaultHeader(String name) {
		return wafApp.getDefaultRequestHeader(name);
	}

	public WAFAppHttpAPIParam getDefaultParameter(String name) {
		return wafApp.getDefaultParameter(name);
	}

	public WAFAppHttpAPICookie getDefaultCookie(String name) {
		return wafApp.getDefaultCookie(name);
	}

	public Pattern getWAFAppRegex(String name) {
		return wafApp.getAppRegex(name);
	}

	public Pattern getWAFPortalRegex(String name) {
		return wafPortal != null ? wafPortal.getPortalRegex(name) : null;
	}

	/**
	 * The client's address: with remote.ip.switch on, the one the load balancer passes in its
	 * header (remote.ip.header.name), else the address of the connection. With
	 * inbound.load.balancer.ip.check on, only a connection from an inbound load balancer passes it.
	 */
	public String switchIP(String remoteAddr, WAFRequestWrapper request) {
		if(remoteIPSwitchEnabled && (!inboundLoadBalancerIPCheckEnabled || inboundLoadBalancerIPs.contains(remoteAddr))) {
			String forwarded = request.getHeader(remoteIPHeaderName);
			if(WAFCommonUtil.isValid(forwarded)) {
				return forwarded.trim();
			}
		}
		return remoteAddr;
	}

	/**
	 * With inbound.load.balancer.ip.check on, the fetched inbound load balancers are the trusted
	 * addresses; none is trusted before the agent has started.
	 */
	public static boolean isTrustedIP(String ip) {
		WAFAgentProxy agent = wafAgentProxy;
		return agent != null && agent.inboundLoadBalancerIPCheckEnabled && agent.inboundLoadBalancerIPs.contains(ip);
	}

	public boolean isTorIp(String ip) {
		return torIPs.contains(ip);
	}

	/**
	 * Fetches the Tor exit addresses from the WAF server, which answers a serialized collection of
	 * address strings.
	 */
	public void fetchTORIPsFromTIP() throws WAFAgentException {
		try(InputStream response = new WAFTORIPGet(this, torIPsFetchedTime).send().getResponseStream();
				ObjectInputStream input = new ObjectInputStream(response)) {
			input.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.*;java.lang.*;!*"));
			Set<String> ips = new HashSet<>();
			for(Object ip : (Collection<?>) input.readObject()) {
				ips.add(String.valueOf(ip));
			}
			torIPs = ips;
			torIPsFetchedTime = System.currentTimeMillis();
		}
		catch(Exception e) {
			throw new WAFAgentException(WAFAgentErrorCode.TOR_IP_FETCH_FAILED, e);
		}
	}

	/**
	 * The agent's own URLs: the captcha image of a digest, a configuration push, the learned APIs
	 * (JSON or XML) and clearing the local cache. Null when the request could not be served.
	 */
	public Object handleWAFScopedUrl(AppConstant.AGENT_SCOPED_URLS url, String param) {
		switch(url) {
			case CAPTCHA_URL:
				Captcha captcha = param != null ? CaptchaProvider.getCaptchaFromCache(param) : null;
				return captcha != null ? captcha.getCaptchaProvider().getCaptchaImage(param) : null;
			case NOTIFICATION_URL:
				return param != null && ConfigurationListenerManager.parseDataToNotify(param) ? Boolean.TRUE : null;
			case LEARNED_APP_API_URL:
				return wafApp.getAppAPIConfiguration() != null ? AppAPIUtil.toJSONArray(wafApp.getAppAPIConfiguration()).toString() : null;
			case FETCHING_APP_API_URL:
				return wafApp.getAppAPIConfiguration() != null ? toXML(wafApp.getAppAPIConfiguration()) : null;
			case CLEAR_LOCAL_CACHE:
				configurationManager.clearLocalCache();
				return Boolean.TRUE;
			default:
				return null;
		}
	}

	private static String toXML(WAFAppAPIConfiguration apiConfiguration) {
		DataFormat apis = FormatFactory.XML.newInstance();
		List<DataFormat> apiDatas = new ArrayList<>();
		for(WAFAppAPIConfiguration protocolConfiguration : apiConfiguration.getProtocolConfiguration().values()) {
			for(WAFAppAPI api : protocolConfiguration.getConfigurations()) {
				apiDatas.add(api.getData(FormatFactory.XML));
			}
		}
		apis.putChildViaFormat("app-http-api", apiDatas);
		try {
			return XMLUtil.toString((Node) apis.getOriginal());
		}
		catch(TransformerException e) {
			LOGGER.log(Level.SEVERE, "Learned APIs could not be written as XML: {0}", e.getMessage());
			return null;
		}
	}
}
