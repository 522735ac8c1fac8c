/*
 * Holds the settings for framing protection: the cookie and parameter that carry allowed frame
 * origins, a default CSP value, a scope, and whether the page's own origin is allowed. Values
 * missing from configuration keep the field defaults.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class FramingProtectionRule extends HttpAPIProtectionRule
{

	private static final String ORIGIN_COOKIE_NAME = "ORIGIN_COOKIE_NAME";//No I18N
	private static final String ORIGIN_PARAM_NAME = "ORIGIN_PARAM_NAME";//No I18N
	private static final String DEFAULT_VALUE = "DEFAULT_VALUE";//No I18N
	private static final String FRAME_SCOPE = "FRAME_SCOPE";//No I18N
	private static final String SAME_ORIGIN="SAME_ORIGIN";//No I18N

	/**
	 * Defaults that apply whenever the matching key is missing from the data.
	 */
	private String originCookieName = "_zxor";
	private String originParamName = "frame_origin";
	private String defaultValue = "none";
	private String frameScope = "/";
	private boolean sameOrigin = true;
	
	public FramingProtectionRule(DataFormat data) throws RuleException 
	{
		super(data);
		originCookieName = data.getString(ORIGIN_COOKIE_NAME, originCookieName);
		originParamName = data.getString(ORIGIN_PARAM_NAME, originParamName);
		defaultValue = data.getString(DEFAULT_VALUE, defaultValue);
		frameScope = data.getString(FRAME_SCOPE, frameScope);
		// Falls back to the current value, true, when SAME_ORIGIN is absent.
		sameOrigin = WAFCommonUtil.toBoolean(sameOrigin, data.get(SAME_ORIGIN));
	}

	@Override
	public void update(DataFormat data) throws RuleException 
	{
		super.update(data);
		originCookieName = data.getString(ORIGIN_COOKIE_NAME, originCookieName);
		originParamName = data.getString(ORIGIN_PARAM_NAME, originParamName);
		defaultValue = data.getString(DEFAULT_VALUE, defaultValue);
		frameScope = data.getString(FRAME_SCOPE, frameScope);
		// When SAME_ORIGIN is absent, update resets sameOrigin to true instead of keeping the
		// current value.
		sameOrigin = WAFCommonUtil.toBoolean(true, data.get(SAME_ORIGIN));
	}



	public String getOriginCookieName()
	{
		return originCookieName;
	}


	public String getOriginParamName()
	{
		return originParamName;
	}
	

	public String getDefaultValue()
	{
		return defaultValue;
	}


	public String getFrameScope()
	{
		return frameScope;
	}


	public boolean isSameOrigin() {
		return sameOrigin;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) 
	{
		DataFormat dataFormat = super.getData(formatter);
		dataFormat.put(ORIGIN_COOKIE_NAME, getOriginCookieName());
		dataFormat.put(ORIGIN_PARAM_NAME, getOriginParamName());
		dataFormat.put(DEFAULT_VALUE, getDefaultValue());
		dataFormat.put(FRAME_SCOPE, getFrameScope());
		// Only false is written, so the data stays short for the usual case and reading it back
		// without the key yields true.
		if(!isSameOrigin()){
			dataFormat.put(SAME_ORIGIN, isSameOrigin());
		}
		return dataFormat;
	}

}
