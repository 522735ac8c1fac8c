/*
 * Holds one HTTP API entry of a web application firewall setup: its path (a literal or a regex),
 * its method, an action parameter name and value, domain and body value rules, and lookups for the
 * params, request headers, cookies, files and path params the API accepts. The DataFormat
 * constructor reads the plain values first, compiles the path regex in init, builds the component
 * objects and value rules in initComponentRule, then sorts response headers by tag in
 * initResponseHeader. Each add method fills a lazily created lookup and, for mandatory items, a
 * sorted name set. getData writes the state back under the same keys the constructor reads, so its
 * output can rebuild an equal instance. Protection rules are kept as names read from the data, and
 * the rule objects are attached later through setters.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.CORSAPIProtectionRule;
import com.zoho.waf.api.protection.CSRFProtectionRule;
import com.zoho.waf.api.protection.CaptchaProtectionRule;
import com.zoho.waf.api.protection.FramingProtectionRule;
import com.zoho.waf.api.protection.HttpCacheProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class WAFAppHttpAPI extends WAFAppAPI {

	private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPI.class.getName());

	/*
	 * Data formats
	 */
	public static final String PATH = "PATH";
	public static final String IS_PATH_PATTERN = "IS_PATH_PATTERN";
	public static final String METHOD = "METHOD";
	public static final String ACTION_PARAM_NAME = "ACTION_PARAM_NAME";
	public static final String ACTION_PARAM_VALUE = "ACTION_PARAM_VALUE";
	public static final String DOMAIN = "DOMAIN";
	public static final String PARAM = "PARAM";
	public static final String REQ_HEADER = "REQ_HEADER";
	public static final String FILE = "FILE";
	public static final String BODY = "BODY";
	public static final String COOKIE = "COOKIE";
	public static final String PATH_PARAM = "PATH_PARAM";

	public static final String CSRF_PROTECTION_RULE_ID = "CSRF_PROTECTION_RULE_ID";
	public static final String CSRF_PROTECTION_RULE_NAME = "CSRF_PROTECTION_RULE_NAME";
	public static final String CSRF_PROTECTION = "CSRF_PROTECTION";

	public static final String CORS_PROTECTION_RULE_ID = "CORS_PROTECTION_RULE_ID";
	public static final String CORS_PROTECTION_RULE_NAME = "CORS_PROTECTION_RULE_NAME";
	public static final String CORS_PROTECTION = "CORS_PROTECTION";

	public static final String FRAMING_PROTECTION_RULE_ID = "FRAMING_PROTECTION_RULE_ID";
	public static final String FRAMING_PROTECTION_RULE_NAME = "FRAMING_PROTECTION_RULE_NAME";
	public static final String FRAMING_PROTECTION = "FRAMING_PROTECTION";

	public static final String HTTP_CACHE_PROTECTION_RULE_ID = "HTTP_CACHE_PROTECTION_RULE_ID";
	public static final String HTTP_CACHE_PROTECTION_RULE_NAME = "HTTP_CACHE_PROTECTION_RULE_NAME";
	public static final String HTTP_CACHE_PROTECTION = "HTTP_CACHE_PROTECTION";

	public static final String REMOTE_IP_PROTECTION_RULE_ID = "REMOTE_IP_PROTECTION_RULE_ID";
	public static final String REMOTE_IP_PROTECTION_RULE_NAME = "REMOTE_IP_PROTECTION_RULE_NAME";
	public static final String REMOTE_IP_PROTECTION = "REMOTE_IP_PROTECTION";

	public static final String CAPTCHA_PROTECTION_RULE_ID = "CAPTCHA_PROTECTION_RULE_ID";
	public static final String CAPTCHA_PROTECTION_RULE_NAME = "CAPTCHA_PROTECTION_RULE_NAME";
	public static final String CAPTCHA_PROTECTION = "CAPTCHA_PROTECTION";

	public static final String RES_HEADER = "RES_HEADER";
	/**
	 * Stands in for both the action param name and value when the data gives no name. getData
	 * compares against this constant by reference and skips writing it, so defaults are not stored
	 * back.
	 */
	public static final String DEFAULT_ACTION_PARAM = "__Z_WAF_ACTION_PARAM__";

	private String path;
	/**
	 * Set only when isPathPattern is true. It stays null for the other two constructors and for
	 * data without the flag.
	 */
	private Pattern pathPattern;
	private String method;
	private String actionParamName;
	private String actionParamValue;
	private boolean isPathPattern;
	private ValueRule domainRule;
	private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> paramMap;
	private StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> requestHeaderMap;
	private StringOrPatternKeyMap<String, WAFAppHttpAPIFile> fileMap;
	private StringOrPatternKeyMap<String, WAFAppHttpAPICookie> cookieMap;
	/**
	 * A LinkedHashMap once created, so path params keep the order they were added, and getData
	 * writes them in that order.
	 */
	private Map<String,WAFAppAPIPathParam> pathParamMap;
	/**
	 * Mandatory names go into TreeSets, so they stay unique and sorted. For example, adding
	 * mandatory params "b", "a" and "b" leaves {a, b}.
	 */
	private TreeSet<String> mandatoryParam;
	private TreeSet<String> mandatoryRequestHeader;
	private TreeSet<String> mandatoryCookie;
	private ValueRule bodyRule;
	private CSRFProtectionRule csrfProtectionRule;
	private CORSAPIProtectionRule corsProtectionRule;
	private FramingProtectionRule framingProtectionRule;
	private HttpCacheProtectionRule httpCacheProtectionRule;
	private RemoteIPProtectionRule remoteIPProtectionRule;
	private CaptchaProtectionRule captchaProtectionRule;
	private String csrfProtectionRuleName;
	private String corsProtectionRuleName;
	private String framingProtectionRuleName;
	private String httpCacheProtectionRuleName;
	private String remoteIpProtectionRuleName;
	private String captchaProtectionRuleName;
	private Collection<WAFAppHttpAPIResponseHeader> responseHeaders;
	private Map<String, String> corsAPIHeaders;
	private Map<String, String> secureResponseHeaders;
	/**
	 * Kept outside requestHeaderMap; see addRequestHeader.
	 */
	private WAFAppHttpAPIRequestHeader contentLengthRequestHeader;

	/**
	 * Builds a bare API with no action param, no path pattern and no components. Everything except
	 * name, path and method stays null until set or added.
	 */
	public WAFAppHttpAPI(String name, String path, String method) {
		super(APIDefinition.PROTOCOL.HTTP, name);
		this.path = path;
		this.method = method;
	}

	/**
	 * Reads from stored data. The order matters: init needs path and isPathPattern already set,
	 * and the components are built only after that.
	 */
	public WAFAppHttpAPI(DataFormat data) throws RuleException, APIException {
		super(data);

		path = data.getString(PATH);
		method = data.getString(METHOD);
		actionParamName = data.getString(ACTION_PARAM_NAME);
		actionParamValue = data.getString(ACTION_PARAM_VALUE);

		// A missing name resets both fields, which drops any ACTION_PARAM_VALUE given without a
		// name. For example, value "save" with no name ends with both fields set to
		// DEFAULT_ACTION_PARAM.
		if (actionParamName == null) {
			actionParamName = DEFAULT_ACTION_PARAM;
			actionParamValue = DEFAULT_ACTION_PARAM;
		}

		Object isPathPattern = data.get(IS_PATH_PATTERN);

		if (isPathPattern != null) {
			// The flag may be a Boolean or a String. Boolean.parseBoolean gives true only for
			// "true" in any letter case, so "yes" or "1" turns into false. Any other type fails
			// the String cast with a ClassCastException.
			this.isPathPattern = isPathPattern instanceof Boolean ? (boolean) isPathPattern : Boolean.parseBoolean( (String) isPathPattern);
		}

		init();
		initComponentRule(data);
		initResponseHeader(data);
	}

	/**
	 * Takes the definition as an HttpRequestDefinition, so any other HttpAPIDefinition fails the
	 * cast. The name is built from method and path, for example "POST" and "/login" give "POST
	 * /login". The path is never treated as a pattern here.
	 */
	public WAFAppHttpAPI(HttpAPIDefinition httpAPIDefinition) {

		super(APIDefinition.PROTOCOL.HTTP, httpAPIDefinition);

		HttpRequestDefinition requestDefinition = (HttpRequestDefinition) httpAPIDefinition;

		this.path = requestDefinition.getPath();
		this.method = requestDefinition.getMethod();
		this.name=this.method + " " + this.path;

		this.actionParamName = WAFAppHttpAPI.DEFAULT_ACTION_PARAM;
		this.actionParamValue = WAFAppHttpAPI.DEFAULT_ACTION_PARAM;
	}

	/**
	 * Compiles the path only when it is flagged as a regex. An invalid regex makes Pattern.compile
	 * throw an unchecked PatternSyntaxException out of the constructor.
	 */
	private void init() throws APIException {
		if (isPathPattern()) {
			setPathPattern(this.path);
		}

	}

	/**
	 * Public and additive: every call adds its components to the existing lookups and mandatory
	 * sets. Each section is skipped when its child collection is null.
	 */
	public void initComponentRule(DataFormat data) throws RuleException {
		RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();

		// Only the first DOMAIN child is used. The rule engine result is cast to ValueRule, so a
		// rule of any other kind fails here. The BODY child below is handled the same way.
		DataFormat domainRuleData = data.getFirstChildAsFormat(DOMAIN);
		if (domainRuleData != null) {
			domainRule = (ValueRule) ruleEngineManager.getRuleInstance(null, domainRuleData);
		}

		Collection<DataFormat> paramDataFormats = data.getAllChildAsFormat(PARAM);
		if (paramDataFormats != null) {
			for (DataFormat paramDataFormat : paramDataFormats) {
				WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(paramDataFormat);
				addParam(param);
			}
		}

		Collection<DataFormat> headerDataFormats = data.getAllChildAsFormat(REQ_HEADER);
		if (headerDataFormats != null) {
			for (DataFormat headerDataFormat : headerDataFormats) {
				WAFAppHttpAPIRequestHeader header = new WAFAppHttpAPIRequestHeader(headerDataFormat);
				addRequestHeader(header);
			}
		}

		Collection<DataFormat> cookieDataFormats = data.getAllChildAsFormat(COOKIE);
		if (cookieDataFormats != null) {
			for (DataFormat cookieDataFormat : cookieDataFormats) {
				WAFAppHttpAPICookie cookie = new WAFAppHttpAPICookie(cookieDataFormat);
				addAPICookie(cookie);
			}
		}

		Collection<DataFormat> fileDataFormats = data.getAllChildAsFormat(FILE);
		if (fileDataFormats != null) {
			for (DataFormat fileDataFormat : fileDataFormats) {
				WAFAppHttpAPIFile file = new WAFAppHttpAPIFile(fileDataFormat);
				addFile(file);
			}
		}

		Collection<DataFormat> pathParamDataFormats = data.getAllChildAsFormat(PATH_PARAM);
		if (pathParamDataFormats != null) {
			for(DataFormat pathParamDataFormat : pathParamDataFormats) {
				WAFAppAPIPathParam pathParam = new WAFAppAPIPathParam(pathParamDataFormat);
				addPathParam(pathParam);
			}
		}

		DataFormat bodyRuleData = data.getFirstChildAsFormat(BODY);
		if (bodyRuleData != null) {
			bodyRule = (ValueRule) ruleEngineManager.getRuleInstance(null, bodyRuleData);

		}

	}


	/**
	 * Stores only the six protection rule names, with null for any that are absent. The matching
	 * rule objects are not looked up here and stay null until their setters are called.
	 */
	@Override
	protected void initProtectionRule(DataFormat data) {
		super.initProtectionRule(data);

		this.csrfProtectionRuleName = data.getString(CSRF_PROTECTION_RULE_NAME);
		this.corsProtectionRuleName = data.getString(CORS_PROTECTION_RULE_NAME);
		this.framingProtectionRuleName = data.getString(FRAMING_PROTECTION_RULE_NAME);
		this.httpCacheProtectionRuleName = data.getString(HTTP_CACHE_PROTECTION_RULE_NAME);
		this.remoteIpProtectionRuleName = data.getString(REMOTE_IP_PROTECTION_RULE_NAME);
		this.captchaProtectionRuleName = data.getString(CAPTCHA_PROTECTION_RULE_NAME);

	}

	/**
	 * Every RES_HEADER child goes into responseHeaders, which stays null when the data has no such
	 * children. Headers tagged exactly "CORS" or "SECURE" (case-sensitive) are also copied by name
	 * into their own map. A later header with the same name replaces the earlier value. Headers
	 * with other tags appear only in the list.
	 */
	private void initResponseHeader(DataFormat data) {

		Collection<DataFormat> responseHeaderROs = data.getAllChildAsFormat(RES_HEADER);

		if (responseHeaderROs != null) {

			this.responseHeaders = new ArrayList<WAFAppHttpAPIResponseHeader>();

			for (DataFormat responseHeaderRO : responseHeaderROs) {

				WAFAppHttpAPIResponseHeader responseHeader = new WAFAppHttpAPIResponseHeader(responseHeaderRO);

				responseHeaders.add(responseHeader);

				if ("CORS".equals(responseHeader.getTag())) {

					if (corsAPIHeaders == null) {
						corsAPIHeaders = new HashMap<String, String>();
					}

					corsAPIHeaders.put(responseHeader.getName(), responseHeader.getValue());

				} else if ("SECURE".equals(responseHeader.getTag())) {

					if (secureResponseHeaders == null) {
						secureResponseHeaders = new HashMap<String, String>();
					}

					secureResponseHeaders.put(responseHeader.getName(), responseHeader.getValue());
				}
			}
		}
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * The parameter is compiled as given. Its name suggests that any regex references are already
	 * resolved by this point.
	 */
	private void setPathPattern(String regexRefResolvedPath) throws APIException {
		this.pathPattern = Pattern.compile(regexRefResolvedPath);
	}

	public Pattern getPathPattern() {
		return this.pathPattern;
	}

	public String getMethod() {
		return this.method;
	}

	public void setActionParamName(String actionParamName) {
		this.actionParamName = actionParamName;
	}

	public String getActionParamName() {
		return this.actionParamName;
	}

	public void setActionParamValue(String actionParamValue) {
		this.actionParamValue = actionParamValue;
	}

	public String getActionParamValue() {
		return this.actionParamValue;
	}

	public boolean isPathPattern() {
		return this.isPathPattern;
	}

	public Collection<WAFAppHttpAPIResponseHeader> getResponseHeaders() {
		return this.responseHeaders;
	}

	/**
	 * Null when no response header carries the "CORS" tag. getSecureResponseHeaders works the same
	 * way for "SECURE".
	 */
	public Map<String, String> getCorsAPIHeaders() {
		return this.corsAPIHeaders;
	}

	public Map<String, String> getSecureResponseHeaders() {
		return this.secureResponseHeaders;
	}

	void setDomainRule(ValueRule domainRule) {
		this.domainRule = domainRule;
	}

	public Rule getDomainRule() {
		return this.domainRule;
	}

	/**
	 * Stores the param under both its name and its name pattern in StringOrPatternKeyMap, so
	 * lookups can match either one. Mandatory params are also recorded by name for
	 * getMandatoryParams.
	 */
	public void addParam(WAFAppHttpAPIParam param) {

		if (this.paramMap == null) {
			this.paramMap = new StringOrPatternKeyMap<String, WAFAppHttpAPIParam>();
		}

		this.paramMap.put(param.getName(), param.getNamePattern(), param);

		if (param.isMandatory()) {
			if (this.mandatoryParam == null) {
				this.mandatoryParam = new TreeSet<>();
			}
			this.mandatoryParam.add(param.getName());
		}
	}

	/**
	 * Returns null when no param was ever added, instead of failing on the empty lookup.
	 */
	public WAFAppHttpAPIParam getParam(String name) {
		if (this.paramMap != null) {
			return this.paramMap.get(name);
		}
		return null;
	}

	public StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getParamMap() {
		return this.paramMap;
	}

	public void addRequestHeader(WAFAppHttpAPIRequestHeader header) {

		// Content-Length is held apart and never enters requestHeaderMap, so getRequestHeader
		// cannot find it; getData still writes it under REQ_HEADER. The name match ignores
		// case.
		if (header.name.equalsIgnoreCase("content-length")) {
			this.contentLengthRequestHeader = header;
		} else {

			if (this.requestHeaderMap == null) {
				this.requestHeaderMap = new StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader>();
			}

			// Plain names are stored in lower case. getRequestHeader passes its argument through
			// unchanged, so a caller looking up a plain header name should lower-case it first.
			this.requestHeaderMap.put(StringUtil.toLowerCase(header.getName()), header.getNamePattern(), header);

		}
		// This runs for Content-Length too, so a mandatory Content-Length header is listed by its
		// original-case name even though the lookup never holds it.
		if (header.isMandatory()) {

			if (this.mandatoryRequestHeader == null) {
				this.mandatoryRequestHeader = new TreeSet<>();
			}

			this.mandatoryRequestHeader.add(header.getName());
		}
	}

	public WAFAppHttpAPIRequestHeader getRequestHeader(String name) {
		if (this.requestHeaderMap != null) {
			return this.requestHeaderMap.get(name);
		}
		return null;
	}

	public StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getRequestHeaderMap() {
		return this.requestHeaderMap;
	}

	/**
	 * Works like addParam, keyed by cookie name and name pattern, with mandatory cookies recorded
	 * for getMandatoryCookies.
	 */
	public void addAPICookie(WAFAppHttpAPICookie cookie) {

		if (this.cookieMap == null) {
			this.cookieMap = new StringOrPatternKeyMap<String, WAFAppHttpAPICookie>();
		}

		this.cookieMap.put(cookie.getName(), cookie.getNamePattern(), cookie);

		if (cookie.isMandatory()) {
			if (this.mandatoryCookie == null) {
				this.mandatoryCookie = new TreeSet<>();
			}
			this.mandatoryCookie.add(cookie.getName());
		}
	}

	public WAFAppHttpAPICookie getCookie(String cookieName) {
		if (this.cookieMap != null) {
			return this.cookieMap.get(cookieName);
		}
		return null;
	}

	public StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getCookieMap() {
		return this.cookieMap;
	}

	/**
	 * Reached only from initComponentRule. A second path param with the same name replaces the
	 * value but keeps the first one's position in the order.
	 */
	private void addPathParam(WAFAppAPIPathParam pathParam) {
		if(pathParamMap == null) {
			pathParamMap = new LinkedHashMap<>();
		}
		this.pathParamMap.put(pathParam.getName(), pathParam);
	}
	/**
	 * Unlike the other lookups, this has no null guard. pathParamMap exists only after at least
	 * one PATH_PARAM was read, so calling this before then throws a NullPointerException.
	 */
	public WAFAppAPIPathParam getPathParam(String key) {
		return pathParamMap.get(key);
	}
	public Map<String,WAFAppAPIPathParam> getPathParamMap() {
		return pathParamMap;
	}

	/**
	 * Files have no mandatory set. Only the name and pattern lookup is filled.
	 */
	public void addFile(WAFAppHttpAPIFile file) {

		if (this.fileMap == null) {
			this.fileMap = new StringOrPatternKeyMap<String, WAFAppHttpAPIFile>();
		}

		this.fileMap.put(file.getName(), file.getNamePattern(), file);
	}

	public WAFAppHttpAPIFile getFile(String name) {
		if (this.fileMap != null) {
			return this.fileMap.get(name);
		}
		return null;
	}

	public StringOrPatternKeyMap<String, WAFAppHttpAPIFile> getFileMap() {
		return this.fileMap;
	}

	void setBodyRule(ValueRule bodyRule) {
		this.bodyRule = bodyRule;
	}

	public ValueRule getBodyRule() {
		return this.bodyRule;
	}

	/**
	 * Returns the same field as getCsrfProtectionRule.
	 */
	public CSRFProtectionRule getCSRFfProtectionRule() {
		return this.csrfProtectionRule;
	}

	public CORSAPIProtectionRule getCORSProtectionRule() {
		return this.corsProtectionRule;
	}

	public FramingProtectionRule getFramingProtectionRule() {
		return this.framingProtectionRule;
	}

	public HttpCacheProtectionRule getHttpCacheProtectionRule() {
		return this.httpCacheProtectionRule;
	}

	public RemoteIPProtectionRule getRemoteIPProtectionRule() {
		return this.remoteIPProtectionRule;
	}

	public CaptchaProtectionRule getCaptchaProtectionRule() {
		return this.captchaProtectionRule;
	}

	public String getCsrfProtectionRuleName() {
		return this.csrfProtectionRuleName;
	}

	public String getCorsProtectionRuleName() {
		return this.corsProtectionRuleName;
	}

	public CSRFProtectionRule getCsrfProtectionRule() {
		return this.csrfProtectionRule;
	}

	public void setCsrfProtectionRule(CSRFProtectionRule csrfProtectionRule) {
		this.csrfProtectionRule = csrfProtectionRule;
	}

	public CORSAPIProtectionRule getCorsProtectionRule() {
		return this.corsProtectionRule;
	}

	public void setCorsProtectionRule(CORSAPIProtectionRule corsProtectionRule) {
		this.corsProtectionRule = corsProtectionRule;
	}

	public void setRemoteIpProtectionRule(RemoteIPProtectionRule remoteIPProtectionRule) {
		this.remoteIPProtectionRule = remoteIPProtectionRule;
	}

	public void setFramingProtectionRule(FramingProtectionRule framingProtectionRule) {
		this.framingProtectionRule = framingProtectionRule;
	}

	public void setHttpCacheProtectionRule(HttpCacheProtectionRule httpCacheProtectionRule) {
		this.httpCacheProtectionRule = httpCacheProtectionRule;
	}

	public void setCaptchaProtectionRule(CaptchaProtectionRule captchaProtectionRule) {
		this.captchaProtectionRule = captchaProtectionRule;
	}

	public String getFramingProtectionRuleName() {
		return this.framingProtectionRuleName;
	}

	public String getHttpCacheProtectionRuleName() {
		return this.httpCacheProtectionRuleName;
	}

	public String getRemoteIpProtectionRuleName() {
		return this.remoteIpProtectionRuleName;
	}

	public String getCaptchaProtectionRuleName() {
		return this.captchaProtectionRuleName;
	}

	/**
	 * These three return null, not an empty set, until a mandatory item of that kind is added.
	 */
	public TreeSet<String> getMandatoryParams() {
		return mandatoryParam;
	}

	public TreeSet<String> getMandatoryRequestHeaders() {
		return mandatoryRequestHeader;
	}

	public TreeSet<String> getMandatoryCookies() {
		return mandatoryCookie;
	}

	public WAFAppHttpAPIRequestHeader getContentLengthRequestHeader() {
		return this.contentLengthRequestHeader;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {

		DataFormat data = super.getData(formatter);

		data.put(PATH, getPath());
		// The flag is written only when true, because a missing key reads back as false.
		if (isPathPattern()) {
			data.put(IS_PATH_PATTERN, isPathPattern());
		}
		data.put(METHOD, getMethod());

		// The != checks compare references. Only the DEFAULT_ACTION_PARAM constant itself is
		// skipped, and on read-back a missing name restores the defaults.
		if (getActionParamName() != null && getActionParamName() != DEFAULT_ACTION_PARAM) {
			data.put(ACTION_PARAM_NAME, getActionParamName());
		}

		if (getActionParamValue() != null && getActionParamValue() != DEFAULT_ACTION_PARAM) {
			data.put(ACTION_PARAM_VALUE, getActionParamValue());
		}

		if (getDomainRule() != null) {
			data.putChildViaFormat(DOMAIN, getDomainRule().getData(formatter));
		}

		if (getParamMap() != null) {

			Collection<DataFormat> paramDataFormats = new ArrayList<DataFormat>();

			// Params are written in the order values() returns them from StringOrPatternKeyMap,
			// which is also the order they are re-added on read-back.
			for (WAFAppHttpAPIParam param : getParamMap().values()) {
				paramDataFormats.add(param.getData(formatter));
			}

			data.putChildViaFormat(PARAM, paramDataFormats);
		}

		// The section is written even when only Content-Length exists, so that header survives a
		// round trip through the constructor.
		if (getRequestHeaderMap() != null || getContentLengthRequestHeader() != null) {

			Collection<DataFormat> headerDataFormats = new ArrayList<DataFormat>();

			if (getRequestHeaderMap() != null) {
				for (WAFAppHttpAPIRequestHeader header : getRequestHeaderMap().values()) {
					headerDataFormats.add(header.getData(formatter));
				}
			}
			// Content-Length is held apart from the map, and goes under REQ_HEADER with the others.
			if (getContentLengthRequestHeader() != null) {
				headerDataFormats.add(getContentLengthRequestHeader().getData(formatter));
			}

			data.putChildViaFormat(REQ_HEADER, headerDataFormats);
		}

		// Only present after PATH_PARAM data was read, since addPathParam is private.
		if (getPathParamMap() != null) {

			Collection<DataFormat> pathParamDataFormats = new ArrayList<DataFormat>();
			for (WAFAppAPIPathParam pathParam : getPathParamMap().values()) {
				pathParamDataFormats.add(pathParam.getData(formatter));
			}
			data.putChildViaFormat(PATH_PARAM, pathParamDataFormats);
		}

		if (getCookieMap() != null) {

			Collection<DataFormat> cookieDataFormat = new ArrayList<DataFormat>();

			for (WAFAppHttpAPICookie cookie : getCookieMap().values()) {
				cookieDataFormat.add(cookie.getData(formatter));
			}
			data.putChildViaFormat(COOKIE, cookieDataFormat);
		}
		if (getFileMap() != null) {

			Collection<DataFormat> fileDataFormats = new ArrayList<DataFormat>();
			for (WAFAppHttpAPIFile file : getFileMap().values()) {
				fileDataFormats.add(file.getData(formatter));
			}

			data.putChildViaFormat(FILE, fileDataFormats);
		}

		if (getBodyRule() != null) {
			data.putChildViaFormat(BODY, getBodyRule().getData(formatter));
		}

		// Only the protection rule names are written, not the rule objects. After a reload, the
		// setters have to attach the objects again.
		if (getCsrfProtectionRuleName() != null) {
			data.put(CSRF_PROTECTION_RULE_NAME, getCsrfProtectionRuleName());
		}

		if (getCorsProtectionRuleName() != null) {
			data.put(CORS_PROTECTION_RULE_NAME, getCorsProtectionRuleName());
		}

		if (getFramingProtectionRuleName() != null) {
			data.put(FRAMING_PROTECTION_RULE_NAME, getFramingProtectionRuleName());
		}

		if (getHttpCacheProtectionRuleName() != null) {
			data.put(HTTP_CACHE_PROTECTION_RULE_NAME, getHttpCacheProtectionRuleName());
		}

		if (getRemoteIpProtectionRuleName() != null) {
			data.put(REMOTE_IP_PROTECTION_RULE_NAME, getRemoteIpProtectionRuleName());
		}

		if (getCaptchaProtectionRuleName() != null) {
			data.put(CAPTCHA_PROTECTION_RULE_NAME, getCaptchaProtectionRuleName());
		}

		// Writes the full list, including CORS- and SECURE-tagged headers. initResponseHeader
		// rebuilds the two tag maps from the list, so they are not stored on their own.
		if (getResponseHeaders() != null) {
			data.putChildViaFormat(RES_HEADER, getResponseHeaders().stream().map(res -> res.getData(formatter)).collect(Collectors.toList()));
		}

		return data;
	}
}
