/*
 * Reads which HTTP methods an API accepts beyond a fixed default set: comma-separated custom
 * methods, whether TRACE is allowed, and whether an X-HTTP-Method-Override header may change the
 * method and to which methods. update re-reads every key and resets absent ones. getData writes
 * back the custom list and any flag that is true, plus the override list, which always has a
 * value.
 */
package com.zoho.waf.api.protection;

import com.google.common.base.Splitter;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines rule to validate HTTP Request method.
 * 
 *
 */
public class HttpMethodProtectionRule extends HttpAPIProtectionRule {
	private static final String CUSTOM_METHODS = "CUSTOM_METHODS";
	private static final String ALLOW_TRACE = "ALLOW_TRACE";
	private static final String ALLOW_XHTTP_METHOD_OVERRIDE = "ALLOW_XHTTP_METHOD_OVERRIDE";
	private static final String HTTP_OVERRIDE_METHODS = "HTTP_OVERRIDE_METHODS";
	/**
	 * Static and filled once in the static block, so every instance returns the same list from
	 * getDefaultAllowedMethods.
	 */
	private static final List<String> DEFAULT_ALLOWED_METHODS = new ArrayList<String>();
	private String customMethodsStr;
	private List<String> customMethods;
	private boolean allowTrace = false;
	private boolean allowHttpMethodOverride = false;
	/**
	 * Default targets for a method override; the constructor replaces the set only when
	 * HTTP_OVERRIDE_METHODS is present.
	 */
	private Set<String> httpOverrideMethods = new HashSet<String>(
			Arrays.asList(new String[] { "PUT", "PATCH", "DELETE" }));
	private String overrideMethods;

	static {
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.GET.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.POST.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.PUT.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.DELETE.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.HEAD.name());
		DEFAULT_ALLOWED_METHODS.add(HttpMethod.OPTIONS.name());
	}

	public HttpMethodProtectionRule(DataFormat data) throws RuleException {
		super(data);
		customMethodsStr = data.getString(CUSTOM_METHODS);
		if (customMethodsStr != null) {
			// Split on commas with no trimming, so each entry must match the upper-cased request
			// method exactly; customMethods stays null when the key is absent.
			customMethods = Arrays.asList(customMethodsStr.split(","));
		}
		allowTrace = WAFCommonUtil.toBoolean(data.get(ALLOW_TRACE));

		allowHttpMethodOverride = WAFCommonUtil.toBoolean(data.get(ALLOW_XHTTP_METHOD_OVERRIDE));
		overrideMethods = data.getString(HTTP_OVERRIDE_METHODS);
		// A configured list builds a new set; otherwise the field's default set is kept and only
		// the string is set to match it, so getData writes the default list back.
		if (overrideMethods != null) {
			httpOverrideMethods = new HashSet<>();
			for(String method : Splitter.on(',').splitToList(overrideMethods)) {
				httpOverrideMethods.add(method);
			}
		} else {
			overrideMethods = "PUT,PATCH,DELETE";
		}
	}

	/**
	 * Reloads every setting as the constructor reads it, the override set falling back to its
	 * default.
	 */
	@Override
	public void update(DataFormat data) throws RuleException {
		super.update(data);
		customMethodsStr = data.getString(CUSTOM_METHODS);
		if (customMethodsStr != null) {
			customMethods = Arrays.asList(customMethodsStr.split(","));
		} else {
			// Cleared so a custom list removed from the new data no longer allows anything.
			customMethods = null;
		}
		allowTrace = WAFCommonUtil.toBoolean(data.get(ALLOW_TRACE));
		allowHttpMethodOverride = WAFCommonUtil.toBoolean(data.get(ALLOW_XHTTP_METHOD_OVERRIDE));
		overrideMethods = data.getString(HTTP_OVERRIDE_METHODS);
		if (overrideMethods == null) {
			overrideMethods = "PUT,PATCH,DELETE";
		}
		// Rebuilt from the string each time, so the set and the string written by getData always
		// agree, default or configured.
		httpOverrideMethods = new HashSet<>(Splitter.on(',').splitToList(overrideMethods));
	}

	public List<String> getDefaultAllowedMethods() {
		return DEFAULT_ALLOWED_METHODS;
	}

	public List<String> getCustomMethods() {
		return customMethods;
	}

	public boolean isAllowTrace() {
		return allowTrace;
	}

	public boolean isAllowHttpMethodOverride() {
		return allowHttpMethodOverride;
	}

	public Set<String> getHttpOverrideMethods() {
		return httpOverrideMethods;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat dataFormat = super.getData(formatter);
		if (this.customMethodsStr != null) {
			dataFormat.put(CUSTOM_METHODS, this.customMethodsStr);
		}
		if (this.isAllowTrace()) {
			dataFormat.put(ALLOW_TRACE, this.isAllowTrace());
		}
		if (this.isAllowHttpMethodOverride()) {
			dataFormat.put(ALLOW_XHTTP_METHOD_OVERRIDE, this.isAllowHttpMethodOverride());
		}
		// overrideMethods is never null after the constructor or update, so this key is always
		// written.
		if (this.overrideMethods != null) {
			dataFormat.put(HTTP_OVERRIDE_METHODS, this.overrideMethods);
		}
		return dataFormat;
	}
}
