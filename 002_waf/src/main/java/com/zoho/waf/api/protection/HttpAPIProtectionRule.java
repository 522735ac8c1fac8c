/*
 * Holds the API-level configuration shared by every protection rule: maps of parameter,
 * request-header and cookie definitions built from the PARAM, REQ_HEADER and COOKIE children of a
 * DataFormat. Subclasses add their own settings by calling this constructor, update(DataFormat)
 * and getData first and then reading or writing their own keys. Both construction and update fill
 * the three maps through the same init methods, headers first, then parameters, then cookies.
 * getData writes the maps back under the same keys, so a rule can be rebuilt from its own output.
 * getInstance picks the concrete subclass for a protection type.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base class to define API Protection rule.
 * This defines the common data for various protection rules and also allows to configure API level object-parameter, object-header or object-cookie protection.
 *
 */
public class HttpAPIProtectionRule extends Rule {
	/**
	 * Each constant carries a resource name; PATH_PARAM_PROTECTION's name differs from the class
	 * getInstance builds for it, MatrixParamAPIProtectionRule.
	 */
	public enum API_PROTECTION_TYPE {
		AUTHENTICATION("AuthenticationRule"), 
		AUTHORIZATION("AuthorizationRule"),
		CAPTCHA_PROTECTION("CaptchaProtectionRule"),
		CORS_PROTECTION("CORSAPIProtectionRule"),
		CSRF_PROTECTION("CSRFProtectionRule"),
		METHOD_PROTECTION("HttpMethodProtectionRule"),
		FRAMING_PROTECTION("FramingProtectionRule"),
		HTTP_CACHE_PROTECTION("HttpCacheProtectionRule"),
		HSTS_PROTECTION("HSTSAPIProtectionRule"),
		PATH_PARAM_PROTECTION("PathParamProtectionRule"),
		PATH_TRAVERSAL_PROTECTION("PathTraversalProtectionRule"),
		REMOTE_IP_PROTECTION("RemoteIPProtectionRule");
		private String resourceName;
		private API_PROTECTION_TYPE(String name) {
			this.resourceName = name;
		}
		public String getResourceName() {
			return this.resourceName;
		}
	}
	/**
	 * Entries are added with both a name and a name pattern but looked up by a plain name through
	 * the getters below.
	 */
	private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> apiProtectionParams = new StringOrPatternKeyMap<String, WAFAppHttpAPIParam>();
	private StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> apiProtectionReqHeaders = new StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader>();
	private StringOrPatternKeyMap<String, WAFAppHttpAPICookie> apiProtectionCookies = new StringOrPatternKeyMap<String, WAFAppHttpAPICookie>();
	/**
	 * PARAM, REQ_HEADER and COOKIE are the child keys read by the init methods and written again
	 * by getData, so parsing and serialising must use the same constants.
	 */
	public static final String RESOURCE_NAME = "HttpAPIProtectionRule";
	public static final String PARAM = "PARAM";
	public static final String REQ_HEADER = "REQ_HEADER";
	public static final String COOKIE = "COOKIE";
	public static final String PATH_PARAM = "PATH_PARAM";
	
	/**
	 * The base Rule gets the agent rule-engine singleton and a null second argument; the maps are
	 * filled only after it returns.
	 */
	public HttpAPIProtectionRule(DataFormat data) throws RuleException {
		super(WAFAgentRuleEngineManager.getInstance(), null, data);
		initHeaders(data);
		initParameters(data);
		initCookies(data);
	}
	
	/**
	 * Builds new maps rather than clearing the old ones, so a map already handed out by
	 * getProtectionParameters and the other map getters keeps the old entries. If a child fails to
	 * parse, the RuleException leaves the rule with only the children read before it.
	 */
	public void update(DataFormat data) throws RuleException {
		apiProtectionParams = new StringOrPatternKeyMap<String, WAFAppHttpAPIParam>();
		apiProtectionReqHeaders = new StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader>();
		apiProtectionCookies = new StringOrPatternKeyMap<String, WAFAppHttpAPICookie>();
		initHeaders(data);
		initParameters(data);
		initCookies(data);
	}
	
	private void initCookies(DataFormat data) throws RuleException {
		// A null collection means the key is absent and the map stays empty; each child becomes
		// one cookie definition, and a failing child stops the loop by throwing.
		if(data.getAllChildAsFormat(COOKIE) != null) {
			Collection<DataFormat> cookies = data.getAllChildAsFormat(COOKIE);
			for(DataFormat d : cookies) {
				WAFAppHttpAPICookie cookie = new WAFAppHttpAPICookie(d);
				apiProtectionCookies.put(cookie.getName(), cookie.getNamePattern(), cookie);
			}
		}
	}

	private void initParameters(DataFormat data) throws RuleException {
		if(data.getAllChildAsFormat(PARAM) != null) {
			Collection<DataFormat> parameters = data.getAllChildAsFormat(PARAM);
			for(DataFormat d : parameters) {
				WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(d);
				apiProtectionParams.put(param.getName(), param.getNamePattern(), param);
			}
		}	
	}

	private void initHeaders(DataFormat data) throws RuleException {
		if(data.getAllChildAsFormat(REQ_HEADER) != null) {
			Collection<DataFormat> headers = data.getAllChildAsFormat(REQ_HEADER);
			for(DataFormat d : headers) {
				WAFAppHttpAPIRequestHeader header = new WAFAppHttpAPIRequestHeader(d);
				apiProtectionReqHeaders.put(header.getName(), header.getNamePattern(), header);
			}
		}
	}

	/**
	 * Does nothing; configuration is applied only by the constructor and update(DataFormat).
	 */
	@Override
	public void create() {
	}

	/**
	 * Does nothing. Java picks this overload whenever the argument's static type is Object, even
	 * if the object is a DataFormat, so reloading a rule must pass a DataFormat-typed reference.
	 */
	@Override
	public void update(Object input) {
	}
	
	public WAFAppHttpAPIParam getProtectionParameter(String name) {
		return this.apiProtectionParams.get(name);
	}
	
	public WAFAppHttpAPIRequestHeader getProtectionHeader(String name) {
		return this.apiProtectionReqHeaders.get(name);
	}
	
	public WAFAppHttpAPICookie getProtectionCookie(String name) {
		return this.apiProtectionCookies.get(name);
	}
		
	/**
	 * Returns the live map, not a copy; changes made through it affect lookups on this rule.
	 */
	public Map<String, WAFAppHttpAPIParam> getProtectionParameters(){
		return this.apiProtectionParams;
	}
	
	public Map<String, WAFAppHttpAPIRequestHeader> getProtectionHeaders(){
		return this.apiProtectionReqHeaders;
	}
	
	public Map<String, WAFAppHttpAPICookie> getProtectionCookies(){
		return this.apiProtectionCookies;
	}
	
	/**
	 * Starts from the base Rule's data and adds a child list only for a non-empty group, so an
	 * empty group is left out rather than written as an empty list.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter) {
		final DataFormat dataFormat = super.getData(formatter);
	
		if(!this.apiProtectionParams.isEmpty()) {
			dataFormat.putChildViaFormat(PARAM, 
					this.getProtectionParameters()
						.values()
						.stream()
						.map(res -> res.getData(formatter))
						.collect(Collectors.toList()) );
		}
		if(!this.apiProtectionReqHeaders.isEmpty()) {
			dataFormat.putChildViaFormat(REQ_HEADER, 
					this.getProtectionHeaders()
						.values()
						.stream()
						.map(res -> res.getData(formatter))
						.collect(Collectors.toList()) );
		}
		if(!this.apiProtectionCookies.isEmpty()) {
			dataFormat.putChildViaFormat(COOKIE, 
					this.getProtectionCookies()
						.values()
						.stream()
						.map(res -> res.getData(formatter))
						.collect(Collectors.toList()) );
		}
		
		return dataFormat;
	}
	
	/**
	 * Every current constant has a case, so the null from default is reached only by a constant
	 * with no case; a null type throws NullPointerException at the switch.
	 */
	public static HttpAPIProtectionRule getInstance(API_PROTECTION_TYPE type, DataFormat dataFormat) throws RuleException {
		switch(type) {
			case AUTHENTICATION: 
				return new AuthenticationRule(dataFormat);
			case AUTHORIZATION:
				return new AuthorizationRule(dataFormat);	
			case CAPTCHA_PROTECTION:
				return new CaptchaProtectionRule(dataFormat);
			case CSRF_PROTECTION:
				return new CSRFProtectionRule(dataFormat);	
			case CORS_PROTECTION:
				return new CORSAPIProtectionRule(dataFormat);
			case METHOD_PROTECTION:
				return new HttpMethodProtectionRule(dataFormat);
			case FRAMING_PROTECTION:
				return new FramingProtectionRule(dataFormat);
			case HSTS_PROTECTION: 
				return new HSTSAPIProtectionRule(dataFormat);
			case HTTP_CACHE_PROTECTION:
				return new HttpCacheProtectionRule(dataFormat);	
			// The path-parameter type maps to the matrix-parameter rule class.
			case PATH_PARAM_PROTECTION:
				return new MatrixParamAPIProtectionRule(dataFormat);
			case PATH_TRAVERSAL_PROTECTION:
				return new PathTraversalProtectionRule(dataFormat);
			case REMOTE_IP_PROTECTION:
				return new RemoteIPProtectionRule(dataFormat);
			default:
				return null; 
		}
	}
}
