/*
 * Registers this agent's app with a server, caches the returned portal, app and agent records as
 * JSON files under a local store directory, and builds the app's protection rules and API
 * configuration from configuration data. The constructor resolves every cache file path, so each
 * later read or write uses paths fixed at construction. Subclasses supply initApp, which init
 * runs, and one handler per kind of configuration change notification. Protection rules must be
 * installed on the app before the API configuration is built, because APIs look up their rules by
 * name from the app. Writes go to a ".tmp" sibling that is then moved over the target file.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.api.protection.CORSAPIProtectionRule;
import com.zoho.waf.api.protection.CSRFProtectionRule;
import com.zoho.waf.api.protection.CaptchaProtectionRule;
import com.zoho.waf.api.protection.FramingProtectionRule;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.protection.HttpCacheProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.PathTraversalProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.util.FileUtil;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.format.XMLDataFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class WAFConfigurationManager {
    private static final Logger LOGGER = Logger.getLogger(WAFConfigurationManager.class.getName());
    /**
     * Supplies the portal, app and agent identity and the cache store setting; the app is always
     * read through this proxy rather than kept in a field here.
     */
    private WAFAgentProxy agentProxy;
    private WAFPortal wafPortal;
    /**
     * Null until initAgent runs.
     */
    protected WAFAgent wafAgent;
    /**
     * Root of the cache tree; this and the file fields below are set once by setLocalStoreDir
     * during construction.
     */
    protected File localStoreDir;
    protected File portalLocalFile;
    protected File appLocalFile;
    protected File agentLocalFile;
    protected File agentPackagesLocalFile;
    protected File appDirectory;

    /**
     * Cache paths are derived here from the proxy's portal ID, app name and agent ID, so the proxy
     * must already return a portal, app and agent before this object is built.
     */
    public WAFConfigurationManager(WAFAgentProxy agentProxy) throws WAFAgentException {
        this.agentProxy = agentProxy;
        setLocalStoreDir();
    }

    /**
     * All setup steps are left to the subclass through initApp.
     */
    public void init() throws WAFAgentException {
        initApp();
    }

    protected abstract void initApp() throws WAFAgentException;

    protected abstract void clearLocalCache();

    /**
     * Resulting layout: store/fixed dir/portalId/portal.json, then portalId/appName/app.json, then
     * appName/agentId/agent.json and agentPackage.json.
     */
    private void setLocalStoreDir() throws WAFAgentException {
        String agentLocalCacheStore = getWAFAgentProxy().getAgentLocalCacheStore();
        // "${home}" is 7 characters, so substring(7) keeps the rest; for example "${home}/cache"
        // becomes the user home directory followed by "/cache".
        if (agentLocalCacheStore != null && agentLocalCacheStore.startsWith("${home}")) {
            agentLocalCacheStore = agentLocalCacheStore.substring(7);
            agentLocalCacheStore = FileUtil.getUserHomeDir() + agentLocalCacheStore;
        }
        // With a null setting, java.io.File treats the child alone as the path, so the store
        // becomes a directory relative to the working directory.
        localStoreDir = new File(agentLocalCacheStore, "Zoho_WAF");
        // Only the store root is created here; the portal, app and agent subdirectories are
        // created when storeToLocal first writes into them.
        if (!localStoreDir.exists()) {
            createDirectories(localStoreDir);
        }
        File portalDirectory = new File(localStoreDir, getWAFAgentProxy().getWAFPortal().getPortalID());
        portalLocalFile = new File(portalDirectory, "portal.json");
        appDirectory = new File(portalDirectory, getWAFAgentProxy().getWAFApp().getName());
        appLocalFile = new File(appDirectory, "app.json");
        // The agent directory sits inside the app directory, so agents of one app share app.json
        // but each keeps its own agent and package files.
        File agentDirectory = new File(appDirectory, getWAFAgentProxy().getWAFAgent().getAgentId());
        agentLocalFile = new File(agentDirectory, "agent.json");
        agentPackagesLocalFile = new File(agentDirectory, "agentPackage.json");
    }

    /**
     * Calls the registration service once and returns a JSON holder with PORTAL, APP and AGENT
     * children, writing each child to its cache file as it goes. Each section is added and stored
     * before the next is read, so a failure on APP or AGENT leaves the earlier files already
     * written.
     */
    protected DataFormat appAgentRegistration() throws WAFAgentException {
        DataFormat appRegisterData = new JSONDataFormat(new JSONObject());
        WAFAppRegistration registration = new WAFAppRegistration(agentProxy, agentProxy.getWAFApp().getName(), agentProxy.getWAFAgent().getIp(), agentProxy.getWAFAgent().getPort());
        JSONObject appRegisterDetail;
        try {
            appRegisterDetail = registration.register();
        } catch (WAFAgentServerCallException e) {
            LOGGER.log(Level.SEVERE, "Invalid app registration data");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
        JSONObject portalDataObj = appRegisterDetail.getJSONObject("PORTAL");
        if (portalDataObj == null) {
            LOGGER.log(Level.SEVERE, "Invalid portal data");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
        }
        DataFormat portalData = new JSONDataFormat(portalDataObj);
        appRegisterData.putChildViaFormat("PORTAL", portalData);
        try {
            // The cached file holds the same JSON object that was attached to the returned holder.
            storeToLocal(portalDataObj.toString(), portalLocalFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal local cache file read failed. File: {0} and Exception: {1}", new Object[]{portalLocalFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
        JSONObject appDataObj = appRegisterDetail.getJSONObject("APP");
        if (appDataObj == null) {
            LOGGER.log(Level.SEVERE, "Invalid app data");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
        }
        DataFormat appData = new JSONDataFormat(appDataObj);
        appRegisterData.putChildViaFormat("APP", appData);
        try {
            storeToLocal(appDataObj.toString(), appLocalFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP local cache file store failed. File: {0} and Exception: {1}", new Object[]{appLocalFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
        JSONObject agentDataObj = appRegisterDetail.getJSONObject("AGENT");
        if (agentDataObj == null) {
            LOGGER.log(Level.SEVERE, "Invalid agent data");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
        }
        DataFormat agentData = new JSONDataFormat(agentDataObj);
        appRegisterData.putChildViaFormat("AGENT", agentData);
        try {
            storeToLocal(agentDataObj.toString(), agentLocalFile);
            // Reached only after all three sections have been added and stored.
            return appRegisterData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Agent local cache file store failed. File: {0} and Exception: {1}", new Object[]{agentLocalFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
    }

    /**
     * Unlike initPortal, the new agent is kept only here and not pushed to the proxy.
     */
    protected void initAgent(DataFormat agentData) {
        wafAgent = new WAFAgent(agentData);
    }

    protected void initPortal(DataFormat portalData) {
        wafPortal = new WAFPortal(portalData);
        // The portal is also set on the proxy, so code that reads it from the proxy sees this
        // instance.
        agentProxy.setWAFPortal(wafPortal);
    }

    /**
     * Initialises the app object the proxy already holds rather than creating a new one; newWAFApp
     * is the variant that builds a fresh app.
     */
    protected void initWAFApp(DataFormat appData) throws WAFAgentException {
        WAFApp wafApp;
        try {
            wafApp = getWAFApp();
            wafApp.init(appData);
            // The switches in the app's configuration decide how the rest is loaded (API discovery)
            // and which lists the policies and protections may name.
            agentProxy.initConfigurations();
            agentProxy.fetchServerLists();
        } catch (RuleException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_INITIALIZATION_FAILED, e);
        }
    }

    /**
     * Builds a name-to-rule map from every API_PROTECTION child, wires the default protections
     * from it, then installs the map on the app, replacing any earlier map.
     */
    protected void initAppAPIProtection(DataFormat protections) throws GeneralException {
        DataFormatIterator apiProtections = protections.getAllChildFormatIterator("API_PROTECTION");
        Map<String, HttpAPIProtectionRule> appApiProtectionRules = new HashMap<>();
        while (apiProtections.hasNext()) {
            DataFormat apiProtection = apiProtections.next();
            // The TYPE text is upper-cased before enum lookup, so "hsts_protection" matches
            // HSTS_PROTECTION; an unknown type makes valueOf throw IllegalArgumentException.
            HttpAPIProtectionRule.API_PROTECTION_TYPE type = HttpAPIProtectionRule.API_PROTECTION_TYPE.valueOf(StringUtil.toUpperCase(apiProtection.getString("TYPE")));
            HttpAPIProtectionRule apiProtectionRule = HttpAPIProtectionRule.getInstance(type, apiProtection);
            // Two rules with the same name leave only the later one in the map.
            appApiProtectionRules.put(apiProtectionRule.getName(), apiProtectionRule);
        }
        // Defaults are resolved against this fresh map before it is set on the app, so they only
        // see rules from this same data.
        DataFormat defaultProtections = protections.getChildFormat("DEFAULT_PROTECTION");
        initDefaultProtections(defaultProtections, appApiProtectionRules);
        getWAFApp().setAPIProtectionRule(appApiProtectionRules);
    }

    /**
     * The defaults data names a rule per type under a key equal to the enum constant name; for
     * example key HSTS_PROTECTION with value "r1" sets the HSTS default to the rule named "r1" in
     * the map. An absent key leaves that slot unset; a name not in the map sets null; a rule of
     * another type fails the cast with ClassCastException. Five types are handled.
     */
    private void initDefaultProtections(DataFormat defaultProtectionsData, Map<String, HttpAPIProtectionRule> apiProtections) {
        WAFAppDefaultProtection defaultProtection = new WAFAppDefaultProtection();
        HttpAPIProtectionRule apiProtectionRule;
        if (defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.HSTS_PROTECTION.name()) != null) {
            apiProtectionRule = apiProtections.get(defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.HSTS_PROTECTION.name()));
            defaultProtection.setHstsProtectionRule((HSTSAPIProtectionRule) apiProtectionRule);
        }
        if (defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.METHOD_PROTECTION.name()) != null) {
            apiProtectionRule = apiProtections.get(defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.METHOD_PROTECTION.name()));
            defaultProtection.setMethodProtectionRule((HttpMethodProtectionRule) apiProtectionRule);
        }
        if (defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.PATH_PARAM_PROTECTION.name()) != null) {
            apiProtectionRule = apiProtections.get(defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.PATH_PARAM_PROTECTION.name()));
            defaultProtection.setMatrixParamProtectionRule((MatrixParamAPIProtectionRule) apiProtectionRule);
        }
        if (defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.PATH_TRAVERSAL_PROTECTION.name()) != null) {
            apiProtectionRule = apiProtections.get(defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.PATH_TRAVERSAL_PROTECTION.name()));
            defaultProtection.setPathTraversalProtectionRule((PathTraversalProtectionRule) apiProtectionRule);
        }
        if (defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.REMOTE_IP_PROTECTION.name()) != null) {
            apiProtectionRule = apiProtections.get(defaultProtectionsData.getString(HttpAPIProtectionRule.API_PROTECTION_TYPE.REMOTE_IP_PROTECTION.name()));
            defaultProtection.setRemoteIpProtectionRule((RemoteIPProtectionRule) apiProtectionRule);
        }
        // A new default protection object replaces the app's previous one on every call.
        getWAFApp().setWAFAppDefaultProtections(defaultProtection);
    }

    /**
     * Three cases: data present builds the configuration from it; null data with API discovery on
     * installs a configuration with no APIs added here; null data with discovery off leaves the
     * app's configuration unchanged.
     */
    protected void initAppAPI(Collection<DataFormat> appAPIConfigurationData) throws WAFAgentException {
        if (appAPIConfigurationData != null) {
            getWAFApp().setAppAPIConfiguration(toAppAPIConfiguration(appAPIConfigurationData));
        } else if (getWAFAgentProxy().isApiDiscoveryEnabled()) {
            getWAFApp().setAppAPIConfiguration(new WAFAppAPIConfiguration(agentProxy));
        }
    }

    /**
     * Each entry becomes an API, gets its protection rules resolved by name from the app, and is
     * added under its protocol. The first failing entry aborts the whole build, and since callers
     * set the result only on return, nothing partial is installed.
     */
    protected WAFAppAPIConfiguration toAppAPIConfiguration(Collection<DataFormat> appAPIConfigurationDatas) throws WAFAgentException {
        WAFAppAPIConfiguration appAPIConfiguration = new WAFAppAPIConfiguration(agentProxy);
        for (DataFormat appAPIConfigurationData : appAPIConfigurationDatas) {
            try {
                WAFAppAPI api = WAFAppAPI.getInstance(appAPIConfigurationData);
                // Relies on initAppAPIProtection having already set the app's rule map; otherwise
                // the named rules cannot be found.
                resolveHttpAppAPIProtections(appAPIConfigurationData, api);
                addAppAPI(appAPIConfiguration, api);
            } catch (RuleException | APIException e) {
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
            }
        }
        return appAPIConfiguration;
    }

    /**
     * The API goes to the configuration that getInstance returns for the API's protocol, not
     * straight into the top-level one.
     */
    protected void addAppAPI(WAFAppAPIConfiguration appAPIConfiguration, WAFAppAPI api) throws APIException {
        WAFAppAPIConfiguration apiConfiguration = appAPIConfiguration.getInstance(agentProxy, api.getProtocol());
        apiConfiguration.addAPI(api);
    }

    /**
     * Rule names from the data are looked up in the app's rule map; a missing name sets null and a
     * rule of the wrong type fails the cast. Authentication and authorization apply to any API,
     * the other five kinds only to HTTP APIs.
     */
    private void resolveHttpAppAPIProtections(DataFormat data, WAFAppAPI appApi) {
        WAFApp wafApp = getWAFApp();
        String authenticationRuleName = data.getString(WAFAppAPI.AUTHENTICATION_RULE_NAME);
        if (authenticationRuleName != null) {
            appApi.setAuthenticationRule((AuthenticationRule) wafApp.getAPIProtectionRule(authenticationRuleName));
        }
        String authorizationRuleName = data.getString(WAFAppAPI.AUTHORIZATION_RULE_NAME);
        if (authorizationRuleName != null) {
            appApi.setAuthorizationRule((AuthorizationRule) wafApp.getAPIProtectionRule(authorizationRuleName));
        }
        // APIs of other protocols get no HTTP-specific rules even if the data names them.
        if (appApi instanceof WAFAppHttpAPI) {
            WAFAppHttpAPI appHttpApi = (WAFAppHttpAPI) appApi;
            String csrfProtectionRuleName = data.getString(WAFAppHttpAPI.CSRF_PROTECTION_RULE_NAME);
            if (csrfProtectionRuleName != null) {
                appHttpApi.setCsrfProtectionRule((CSRFProtectionRule) wafApp.getAPIProtectionRule(csrfProtectionRuleName));
            }
            String corsProtectionRuleName = data.getString(WAFAppHttpAPI.CORS_PROTECTION_RULE_NAME);
            if (corsProtectionRuleName != null) {
                appHttpApi.setCorsProtectionRule((CORSAPIProtectionRule) wafApp.getAPIProtectionRule(corsProtectionRuleName));
            }
            String framingProtectionRuleName = data.getString(WAFAppHttpAPI.FRAMING_PROTECTION_RULE_NAME);
            if (framingProtectionRuleName != null) {
                appHttpApi.setFramingProtectionRule((FramingProtectionRule) wafApp.getAPIProtectionRule(framingProtectionRuleName));
            }
            String httpCacheProtectionRuleName = data.getString(WAFAppHttpAPI.HTTP_CACHE_PROTECTION_RULE_NAME);
            if (httpCacheProtectionRuleName != null) {
                appHttpApi.setHttpCacheProtectionRule((HttpCacheProtectionRule) wafApp.getAPIProtectionRule(httpCacheProtectionRuleName));
            }
            String remoteIpProtectionRuleName = data.getString(WAFAppHttpAPI.REMOTE_IP_PROTECTION_RULE_NAME);
            if (remoteIpProtectionRuleName != null) {
                appHttpApi.setRemoteIpProtectionRule((RemoteIPProtectionRule) wafApp.getAPIProtectionRule(remoteIpProtectionRuleName));
            }
            String captchaProtectionRuleName = data.getString(WAFAppHttpAPI.CAPTCHA_PROTECTION_RULE_NAME);
            if (captchaProtectionRuleName != null) {
                appHttpApi.setCaptchaProtectionRule((CaptchaProtectionRule) wafApp.getAPIProtectionRule(captchaProtectionRuleName));
            }
        }
    }

    /**
     * Each handler receives the kind of change and its raw JSON payload; subclasses decide how to
     * apply it to the live configuration.
     */
    protected abstract void policyNotification(ConfigType configType, JSONObject data) throws WAFAgentException;

    protected abstract void policyRuleAddNotification(ConfigType configType, JSONObject data) throws WAFAgentException;

    protected abstract void policyRuleChangeNotification(ConfigType configType, JSONObject data) throws WAFAgentException;

    protected abstract void policyRuleRemoveNotification(ConfigType configType, JSONObject data) throws WAFAgentException;

    protected abstract void appApiProtectionNotification(ConfigType configType, JSONObject data) throws GeneralException;

    protected abstract void apiNotification(ConfigType configType, JSONObject data) throws RuleException, WAFAgentException, APIException;

    protected abstract void appRegexNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException;

    protected abstract void portalRegexNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException;

    protected abstract void appConfigNotification(ConfigType configType, JSONObject data) throws GeneralException;

    protected abstract void appDefaultReqHeaderNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException;

    protected abstract void appDefaultParamNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException;

    protected abstract void appDefaultCookieNotification(ConfigType configType, JSONObject data) throws GeneralException, WAFAgentException;

    protected abstract void appDefaultProtectionNotification(ConfigType configType, JSONObject data) throws GeneralException;

    /**
     * A missing file yields null rather than an error; malformed content makes the org.json
     * constructor throw its unchecked JSONException.
     */
    public DataFormat getDataFromJSONFile(File file) throws GeneralException {
        String data = getDataAsStringFromFile(file);
        if (data == null) {
            return null;
        }
        JSONObject object = new JSONObject(data);
        return new JSONDataFormat(object);
    }

    /**
     * The file must hold a JSON array; each element becomes one entry of the returned collection.
     */
    public Collection<DataFormat> getDataAsCollectionFromJSONFile(File file) throws GeneralException {
        String data = getDataAsStringFromFile(file);
        if (data == null) {
            return null;
        }
        return JSONUtil.toDataFormat(new JSONArray(data));
    }

    /**
     * Parse and read errors from the XML library are rethrown as the general IOEXCEPTION error,
     * with the file name logged.
     */
    public DataFormat getDataFromXMLFile(File file) throws GeneralException {
        String data = getDataAsStringFromFile(file);
        if (data == null) {
            return null;
        }
        try {
            Document object = XMLUtil.parse(data);
            return new XMLDataFormat(object.getDocumentElement());
        } catch (SAXException | IOException e) {
            LOGGER.log(Level.SEVERE, "Parsing xml document from the file {0} fails with exception : {1}", new Object[]{file.getName(), e.getMessage()});
            throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
        }
    }

    /**
     * Returns the children with the given name under the document's root element, or null when the
     * file does not exist.
     */
    public Collection<DataFormat> getDataAsCollectionFromXMLFile(File file, String dataName) throws GeneralException {
        DataFormat data = getDataFromXMLFile(file);
        if (data != null) {
            return data.getAllChildAsFormat(dataName);
        }
        return null;
    }

    /**
     * Null means there is no cached file; only an existing file that cannot be read raises an
     * error.
     */
    public String getDataAsStringFromFile(File file) throws GeneralException {
        if (file.exists()) {
            try {
                return FileUtil.getContent(file);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while reading local file: {0}", file);
                throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
            }
        }
        return null;
    }

    /**
     * Creates the parent directory on first use, writes all data to "file.tmp", then moves it over
     * the target, so the target is replaced only after the full content is written.
     */
    public void storeToLocal(String data, File file) throws GeneralException {
        if (!file.getParentFile().exists()) {
            LOGGER.log(Level.INFO, "Local cache directory created successfully. File: {0}", file);
            createDirectories(file.getParentFile());
        }
        File tmpFile = getTempFile(file);
        try {
            FileUtil.writeToFile(tmpFile, data);
            saveTmpToPersistantFile(tmpFile, file);
            LOGGER.log(Level.INFO, "File has been cached locally successfully. File: {0}", file);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to store into the local file  {0}", file);
            throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
        }
    }

    /**
     * Files.createDirectories also creates missing parents and does not fail when the directory
     * already exists.
     */
    public static void createDirectories(File directory) throws WAFAgentException {
        try {
            Files.createDirectories(directory.toPath());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Local store directory {0} creation failed. Exception {1}", new Object[]{directory, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
        }
    }

    /**
     * For example ".../agent.json" gives ".../agent.json.tmp", in the same directory as the
     * target.
     */
    private File getTempFile(File file) {
        return new File(file + ".tmp");
    }

    // Replaces the target file with the fully written temp file
    private static void saveTmpToPersistantFile(File tmpFile, File origFile) throws IOException {
        // REPLACE_EXISTING lets an existing cache file be overwritten; without it the move fails
        // once the target exists.
        Path sourcePath = tmpFile.toPath();
        Path destinationPath = origFile.toPath();
        Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Builds a fresh app from the data and runs init on it with the same data; the proxy's app is
     * not touched.
     */
    protected WAFApp newWAFApp(DataFormat appData) throws WAFAgentException {
        try {
            WAFApp app = new WAFApp(appData);
            app.init(appData);
            return app;
        } catch (RuleException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_INITIALIZATION_FAILED, e);
        }
    }

    WAFAgentProxy getWAFAgentProxy() {
        return agentProxy;
    }

    /**
     * Null until initPortal runs.
     */
    WAFPortal getWAFPortal() {
        return wafPortal;
    }

    /**
     * Reads through the proxy each time, so it returns whatever app the proxy holds at that
     * moment.
     */
    WAFApp getWAFApp() {
        return agentProxy.getWAFApp();
    }

    WAFAgent getWAFAgent() {
        return wafAgent;
    }

    /**
     * Null when no package cache file exists yet.
     */
    Collection<DataFormat> getStoredAgentPackages() throws GeneralException {
        return getDataAsCollectionFromJSONFile(agentPackagesLocalFile);
    }

    /**
     * The whole package list is written as one JSON array, replacing the previous file; a store
     * failure is reported as a package initialisation failure.
     */
    void updateAgentPackagesLocalCache(Collection<DataFormat> agentPackages) throws WAFAgentException {
        try {
            storeToLocal(JSONUtil.toJSONArray(agentPackages).toString(), agentPackagesLocalFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "WAF Agent packages change local cache store failed. Exception: {0}", e.getMessage());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_PACKAGES_INITIALISATION_FAILED, e);
        }
    }
}
