/*
 * Holds one application's WAF settings (id, name, named configuration values, named regexes,
 * default request headers, parameters and cookies, protection policies split by traffic direction,
 * API configuration and protection rules) and writes the stored settings back to a DataFormat. The
 * DataFormat constructor reads only id and name. init then builds the configuration, regex and
 * default-entry maps from child records, and other holders fill the rest through package-private
 * setters. setPolicies and setAppAPIConfiguration are synchronized and publish new state with a
 * single field write per field. Lookup methods return null when their map was never filled, and
 * getData writes only the sections that are non-null.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Business rule layer to store and manage {@link WAFApp} object
 *
 */
public class WAFApp {

    /**
     * Keys used both to read a record in the constructor and init and to write one in getData, so
     * getData output can be read back by init.
     */
    private static final String APP_AUTO_ID = "APP_AUTO_ID";
    private static final String NAME = "NAME";
    private static final String CONFIGURATION = "CONFIGURATION";
    private static final String REGEX = "REGEX";

    /**
     * Section keys for default request headers, parameters and cookies, read by init and written
     * by getData.
     */
    public static final String DEFAULT_REQ_HEADER = "DEFAULT_REQ_HEADER";
    public static final String DEFAULT_PARAM = "DEFAULT_PARAM";
    public static final String DEFAULT_COOKIE = "DEFAULT_COOKIE";

    private long appAutoId;
    private String name;
    /**
     * Every policy passed to setPolicies, enabled or not; the two lists below hold only the
     * enabled policies of each direction.
     */
    private Collection<WAFProtectionPolicy> policies;
    /**
     * Volatile, so a thread reading the reference sees the list as setPolicies finished building
     * it; null when no enabled policy of that direction exists.
     */
    private volatile Collection<WAFProtectionPolicy> ingressPolicies;
    private volatile Collection<WAFProtectionPolicy> egressPolicies;
    /**
     * Keyed by rule name and filled only by setAPIProtectionRule.
     */
    private Map<String, HttpAPIProtectionRule> apiProtectionRules;
    private WAFAppAPIConfiguration appAPIConfiguration;
    /**
     * A default request header named content-length, in any letter case, is held here instead of
     * in defaultReqHeaders.
     */
    private WAFAppHttpAPIRequestHeader defaultContentLengthHeader;

    private Map<String, WAFConfiguration> appConfiguration;
    private Collection<WAFJavaInstrumentation> javaInstrumentationConfigs;
    private Map<String, WAFRegex> appRegex;

    /**
     * Keyed by exact name or by a name pattern; each map stays null until init finds at least one
     * record of its kind or a setter supplies one.
     */
    private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> defaultParams;
    private StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> defaultReqHeaders;
    private StringOrPatternKeyMap<String, WAFAppHttpAPICookie> defaultCookies;

    /**
     * Starts as a holder whose rules are all null, so getDefaultProtections returns a non-null
     * object unless a setter passes null.
     */
    private WAFAppDefaultProtection defaultProtections = new WAFAppDefaultProtection();

    /**
     * Only id and name are read here; every other section stays null until init or a setter runs.
     */
    public WAFApp(DataFormat data) {
        this.appAutoId = WAFCommonUtil.toLong(data.get(APP_AUTO_ID));
        this.name = data.getString(NAME);
    }

    /**
     * Re-reads the id but keeps the name from the constructor. Sections are built in order, so a
     * RuleException from a header record leaves parameters and cookies unbuilt, while
     * configuration and regexes are already in place.
     */
    public void init(DataFormat data) throws RuleException {
        this.appAutoId = WAFCommonUtil.toLong(data.get(APP_AUTO_ID));
        initAppConfiguration(data.getAllChildAsFormat(CONFIGURATION));
        initAppRegex(data.getAllChildAsFormat(REGEX));

        initAppDefaultReqHeaders(data.getAllChildAsFormat(DEFAULT_REQ_HEADER));
        initAppDefaultParams(data.getAllChildAsFormat(DEFAULT_PARAM));
        initAppDefaultCookies(data.getAllChildAsFormat(DEFAULT_COOKIE));
    }

    /**
     * The id -1 marks an app with no stored record; getData then leaves APP_AUTO_ID out.
     */
    WAFApp(String name) {
        this.appAutoId = -1;
        this.name = name;
    }

    /**
     * A null or empty input leaves the current map untouched, so an empty section never clears a
     * value set earlier. Records with the same name replace earlier ones, and the last one wins.
     */
    private void initAppConfiguration(Collection<DataFormat> appConfiguration) {
        if(appConfiguration != null && !appConfiguration.isEmpty()) {
            this.appConfiguration = new HashMap<>();
            for(DataFormat confRO : appConfiguration) {
                WAFConfiguration config = new WAFConfiguration(confRO);
                this.appConfiguration.put(config.getName(), config);
            }
        }
    }

    /**
     * Same rules as initAppConfiguration: nothing changes on null or empty input, and for
     * duplicate names the last regex wins.
     */
    private void initAppRegex(Collection<DataFormat> appRegex) {
        if(appRegex != null && !appRegex.isEmpty()) {
            this.appRegex = new HashMap<>();
            for(DataFormat regexRO : appRegex) {
                WAFRegex regex = new WAFRegex(regexRO);
                this.appRegex.put(regex.getName(), regex);
            }
        }
    }

    /**
     * Separates content-length from the other headers. If several content-length records arrive,
     * the last one is kept. Every other header is stored under both its name and its name pattern
     * so lookups can match either.
     */
    private void initAppDefaultReqHeaders(Collection<DataFormat> defaultReqHeadersData) throws RuleException {
        if(defaultReqHeadersData != null && !defaultReqHeadersData.isEmpty()) {
            this.defaultReqHeaders = new StringOrPatternKeyMap<>();
            for(DataFormat defaultReqHeaderData : defaultReqHeadersData) {
                WAFAppHttpAPIRequestHeader defaultReqHeader = new WAFAppHttpAPIRequestHeader(defaultReqHeaderData);
                if (defaultReqHeader.getName().equalsIgnoreCase("content-length")) {
                    defaultContentLengthHeader = defaultReqHeader;
                } else {
                    defaultReqHeaders.put(defaultReqHeader.getName(), defaultReqHeader.getNamePattern(), defaultReqHeader);
                }
            }
        }
    }

    /**
     * Each parameter is stored under its name and name pattern; a RuleException from one record
     * stops the loop, leaving the map partly filled.
     */
    private void initAppDefaultParams(Collection<DataFormat> defaultParamsData) throws RuleException {
        if(defaultParamsData != null && !defaultParamsData.isEmpty()) {
            this.defaultParams = new StringOrPatternKeyMap<>();
            for(DataFormat defaultParamData : defaultParamsData) {
                WAFAppHttpAPIParam defaultParam = new WAFAppHttpAPIParam(defaultParamData);
                defaultParams.put(defaultParam.getName(), defaultParam.getNamePattern(), defaultParam);
            }
        }
    }

    /**
     * Same as the parameter map: stored under name and name pattern, and filled only when at least
     * one record exists.
     */
    private void initAppDefaultCookies(Collection<DataFormat> defaultCookiesData) throws RuleException {
        if(defaultCookiesData != null && !defaultCookiesData.isEmpty()) {
            this.defaultCookies = new StringOrPatternKeyMap<>();
            for(DataFormat defaultCookieData : defaultCookiesData) {
                WAFAppHttpAPICookie defaultCookie = new WAFAppHttpAPICookie(defaultCookieData);
                defaultCookies.put(defaultCookie.getName(), defaultCookie.getNamePattern(), defaultCookie);
            }
        }
    }

    /**
     * Stores the full collection, then splits the enabled policies into ingress and egress lists
     * in one pass; disabled policies and any other traffic type stay only in policies. The
     * argument must not be null, because the loop iterates it.
     */
    synchronized void setPolicies(Collection<WAFProtectionPolicy> policies) {
        this.policies = policies;
        // the lists are built apart and then set, so readers see the old lists or the new ones
        Collection<WAFProtectionPolicy> ingressPolicies = null;
        Collection<WAFProtectionPolicy> egressPolicies = null;
        for(WAFProtectionPolicy wafPolicy: policies) {
            if(!wafPolicy.isEnabled()) continue;
            if(wafPolicy.getTrafficType() == WAFProtectionPolicy.TRAFFIC.INGRESS) {
                // Lists are created only when needed, so a direction with no enabled policy ends
                // up null rather than empty, and getIngressPolicies and getEgressPolicies callers
                // must check for null.
                if(ingressPolicies == null) {
                    ingressPolicies = new ArrayList<>();
                }
                ingressPolicies.add(wafPolicy);
            } else if(wafPolicy.getTrafficType() == WAFProtectionPolicy.TRAFFIC.EGRESS) {
                if(egressPolicies == null) {
                    egressPolicies = new ArrayList<>();
                }
                egressPolicies.add(wafPolicy);
            }
        }
        this.ingressPolicies = ingressPolicies;
        this.egressPolicies = egressPolicies;
    }

    /**
     * @return the appAutoId
     */
    public long getAppAutoId() {
        return appAutoId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public boolean isStandalone() {
        // True only for a name exactly equal to "WAF", case-sensitive; a null name gives false.
        return "WAF".equals(getName());
    }

    /**
     * @return the ingressPolicies
     */
    public Collection<WAFProtectionPolicy> getIngressPolicies() {
        return ingressPolicies;
    }

    /**
     * @return the egressPolicies
     */
    public Collection<WAFProtectionPolicy> getEgressPolicies() {
        return egressPolicies;
    }

    /**
     * @return the policies
     */
    Collection<WAFProtectionPolicy> getPolicies() {
        return policies;
    }

    /**
     * @return the configuration
     */
    public WAFConfiguration getConfiguration(String configName) {
        // Returns null both when no configuration section was loaded and when the name is absent.
        return appConfiguration != null ? appConfiguration.get(configName) : null;
    }

    Map<String, WAFConfiguration> getConfiguration() {
        return appConfiguration;
    }

    void setAppConfiguration(Map<String, WAFConfiguration> appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    /**
     * @return the appAPIConfiguration
     */
    public WAFAppAPIConfiguration getAppAPIConfiguration() {
        return appAPIConfiguration;
    }

    /**
     * Set API configuration
     * @param appAPIConfiguration New API configuration
     */
    synchronized void setAppAPIConfiguration(WAFAppAPIConfiguration appAPIConfiguration) {
        // When an earlier configuration exists, copies the DB, disk-file and app-API resource
        // accesses from each old HTTP API onto the matching API in the new configuration before
        // replacing the field. Old APIs with no match lose their accesses, and non-HTTP protocols
        // are not carried over. In that case the argument must be non-null, since its protocol map
        // is read.
        if(getAppAPIConfiguration() != null) {
            // Carry the resource accesses of the previous HTTP APIs over to the matching new APIs
            WAFAppAPIConfiguration oldApiConfiguration = getAppAPIConfiguration();
            for(Map.Entry<String, WAFAppAPIConfiguration> oldConfigEntry : oldApiConfiguration.getProtocolConfiguration().entrySet()) {
                // Each protocol key must be the exact name of a PROTOCOL constant; otherwise
                // valueOf throws IllegalArgumentException and the new configuration is never set.
                APIDefinition.PROTOCOL protocol = APIDefinition.PROTOCOL.valueOf(oldConfigEntry.getKey());
                if(protocol == APIDefinition.PROTOCOL.HTTP) {
                    WAFAppAPIConfiguration oldConfig = oldConfigEntry.getValue();
                    // Assumes the new configuration's HTTP entry is a WAFAppHttpAPIConfiguration.
                    // A new configuration without HTTP skips the carry-over.
                    WAFAppHttpAPIConfiguration httpConfig = (WAFAppHttpAPIConfiguration) appAPIConfiguration.getProtocolConfiguration(protocol);
                    if(httpConfig != null) {
                        for(WAFAppAPI oldAppAPI: oldConfig.getConfigurations()) {
                            // The new configuration finds the counterpart of the old API; null
                            // means the API is no longer defined.
                            WAFAppAPI appAPI = httpConfig.getAPI((WAFAppHttpAPI)oldAppAPI);
                            if(appAPI != null) {
                                appAPI.setDBResourceAccesses(oldAppAPI.getDBResourceAccesses());
                                appAPI.setDiskFileResourceAccesses(oldAppAPI.getDiskFileResourceAccesses());
                                appAPI.setAppAPIResourceAccesses(oldAppAPI.getAppAPIResourceAccesses());
                            }
                        }
                    }
                }
            }
        }
        // Set only after the carried-over accesses are copied, so the stored configuration already
        // holds them when it is replaced.
        this.appAPIConfiguration = appAPIConfiguration;
    }

    synchronized void setInstrumentationConfig(Collection<WAFJavaInstrumentation> javaInstrumentations) {
        this.javaInstrumentationConfigs = javaInstrumentations;
    }

    public Collection<WAFJavaInstrumentation> getJavaInstrumentationConfigs() {
        return javaInstrumentationConfigs;
    }

    Pattern getAppRegex(String regexName) {
        // Gives the compiled pattern of the named regex, or null when no regexes were loaded or
        // the name is unknown.
        if(appRegex != null && appRegex.get(regexName) != null) {
            return appRegex.get(regexName).getCompiledPattern();
        } else {
            return null;
        }
    }

    void setAppRegex(Map<String, WAFRegex> regexes) {
        this.appRegex = regexes;
    }

    /**
     * Matching is done by StringOrPatternKeyMap.get; the result is null when no default parameters
     * were loaded.
     */
    WAFAppHttpAPIParam getDefaultParameter(String name) {
        if(defaultParams != null) {
            return defaultParams.get(name);
        }
        return null;
    }

    /**
     * When headers come from init, content-length is never in this map;
     * getDefaultContentLengthHeader returns it instead.
     */
    WAFAppHttpAPIRequestHeader getDefaultRequestHeader(String name) {
        if(defaultReqHeaders != null) {
            return defaultReqHeaders.get(name);
        }
        return null;
    }

    void setDefaultRequestHeaders(StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> defaultReqHeaders) {
        this.defaultReqHeaders = defaultReqHeaders;
    }

    StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getDefaultRequestHeaders() {
        return defaultReqHeaders;
    }

    void setDefaultParams(StringOrPatternKeyMap<String, WAFAppHttpAPIParam> defaultParams) {
        this.defaultParams = defaultParams;
    }

    StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getDefaultParams() {
        return defaultParams;
    }

    /**
     * Null when no default cookies were loaded or none matches cookieName.
     */
    WAFAppHttpAPICookie getDefaultCookie(String cookieName) {
        if(defaultCookies != null) {
            return defaultCookies.get(cookieName);
        }
        return null;
    }

    StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getDefaultCookieMap() {
        return this.defaultCookies;
    }

    void setDefaultCookies(StringOrPatternKeyMap<String, WAFAppHttpAPICookie> defaultCookies) {
        this.defaultCookies = defaultCookies;
    }

    /**
     * Reads the map supplied by setAPIProtectionRule; the result is null when no rule has that
     * name.
     */
    HttpAPIProtectionRule getAPIProtectionRule(String name) {
        return this.apiProtectionRules.get(name);
    }

    void setAPIProtectionRule(Map<String, HttpAPIProtectionRule> protectionRules) {
        this.apiProtectionRules = protectionRules;
    }

    Map<String, HttpAPIProtectionRule> getAPIProtectionRules() {
        return this.apiProtectionRules;
    }

    WAFAppHttpAPIRequestHeader getDefaultContentLengthHeader() {
        return defaultContentLengthHeader;
    }

    void setDefaultContentLengthHeader(WAFAppHttpAPIRequestHeader defaultContentLengthHeader) {
        this.defaultContentLengthHeader = defaultContentLengthHeader;
    }

    void setWAFAppDefaultProtections(WAFAppDefaultProtection defaultProtections) {
        this.defaultProtections = defaultProtections;
    }

    WAFAppDefaultProtection getDefaultProtections() {
        return defaultProtections;
    }

    /**
     * Builds a new record from the current state. The id is left out when it is -1, each null
     * section is left out, and the child records of a section follow the map's iteration order.
     */
    public DataFormat getData(FormatFactory format) {
        DataFormat data = format.newInstance();
        // -1 is the id given by the name-only constructor.
        if(appAutoId != -1) {
            data.put(APP_AUTO_ID, appAutoId);
        }
        data.put(NAME, name);
        if(appConfiguration != null) {
            Collection<DataFormat> configurationDataCollection = new ArrayList<>(appConfiguration.size());
            for(WAFConfiguration configuration: appConfiguration.values()) {
                DataFormat configurationData = configuration.getData(format);
                configurationDataCollection.add(configurationData);
            }
            data.putChildViaFormat(CONFIGURATION, configurationDataCollection);
        }
        if(appRegex != null) {
            Collection<DataFormat> appRegexDataCollection = new ArrayList<>(appRegex.size());
            for(WAFRegex regex: appRegex.values()) {
                DataFormat regexData = regex.getData(format);
                appRegexDataCollection.add(regexData);
            }
            data.putChildViaFormat(REGEX, appRegexDataCollection);
        }
        if(defaultReqHeaders != null) {
            Collection<DataFormat> defaultReqHeaderDataCollection = new ArrayList<>(defaultReqHeaders.size());
            for(WAFAppHttpAPIRequestHeader requestHeader: defaultReqHeaders.values()) {
                DataFormat reqHeaderData = requestHeader.getData(format);
                defaultReqHeaderDataCollection.add(reqHeaderData);
            }
            // the content-length default is held apart from the map, and is written with the others
            if(defaultContentLengthHeader != null) {
                defaultReqHeaderDataCollection.add(defaultContentLengthHeader.getData(format));
            }
            data.putChildViaFormat(DEFAULT_REQ_HEADER, defaultReqHeaderDataCollection);
        }
        if(defaultParams != null) {
            Collection<DataFormat> defaultParamDataCollection = new ArrayList<>(defaultParams.size());
            for(WAFAppHttpAPIParam param: defaultParams.values()) {
                DataFormat paramData = param.getData(format);
                defaultParamDataCollection.add(paramData);
            }
            data.putChildViaFormat(DEFAULT_PARAM, defaultParamDataCollection);
        }
        if(defaultCookies != null) {
            Collection<DataFormat> defaultCookieCollection = new ArrayList<>(defaultCookies.size());
            for(WAFAppHttpAPICookie defaultCookie: defaultCookies.values()) {
                DataFormat cookieData = defaultCookie.getData(format);
                defaultCookieCollection.add(cookieData);
            }
            data.putChildViaFormat(DEFAULT_COOKIE, defaultCookieCollection);
        }
        return data;
    }
}
