package com.zoho.waf.api.protection;

import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.util.DateUtil;

/**
 * Validator class to service {@link HttpCacheProtectionRule} implementor
 * API.
 * 
 *
 */
public class HttpCacheProtectionValidator extends APIProtectionValidator {

	private HttpCacheProtectionRule config;
	private HttpRequestDefinition request;

	public HttpCacheProtectionValidator(HttpCacheProtectionRule config, HttpRequestDefinition apiDefinition) {
		super(config, apiDefinition);
		this.config = config;
		this.request = apiDefinition;
	}

	/**
	 * Only sets headers and always returns true; it never rejects a request.
	 */
	@Override
	public boolean checkProtection() {
		HttpResponseDefinition response = request.getResponse();
		if (config.enablePragmaHeader()) {
			response.setHeader("Pragma", "no-cache");
		}
		String cacheControlValue = config.getCacheControlValue();
		long expiresValue = config.getExpiresValue();
		// With an offset of 0 the Expires date is the current time; toIMFFixDate formats the
		// millisecond instant as an HTTP date.
		String expireValuesAsDate = DateUtil.toIMFFixDate(System.currentTimeMillis()+expiresValue);
		response.setHeader("Expires", expireValuesAsDate);
		response.setHeader("Cache-Control", cacheControlValue);
		return true;
	}
}
