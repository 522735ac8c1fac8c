package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.concurrent.TimeUnit;

/**
 * Confines the API to ensure Cache Control Headers are applied.
 * This helps to stop cacheable HTTP requests. 
 *
 */
public class HttpCacheProtectionRule extends HttpAPIProtectionRule {
	/**
	 * Configuration keys, shared by the constructor, update and getData.
	 */
	private final static String ENABLE_PRAGMA = "ENABLE_PRAGMA";
	private final static String EXPIRES_VALUE = "EXPIRES_VALUE";
	private final static String CACHE_CONTROL_VALUE = "CACHE_CONTROL_VALUE";
	private final static String CACHE_CONTROL_DEFAULT_VALUE = "private,no-cache,no-store,max-age=0,must-revalidate";

	private boolean enablePragmaHeader;
	/**
	 * Offset in milliseconds; the validator adds it to the current time for the Expires header,
	 * and 0 means no offset.
	 */
	private long expiresValue = 0; 
	private String cacheControlValue;
	
	public HttpCacheProtectionRule(DataFormat dataFormat) throws RuleException {
		super(dataFormat);
		// getData writes ENABLE_PRAGMA only when it is false, so an absent key has to read back as
		// true for a rule to survive a round trip.
		enablePragmaHeader = WAFCommonUtil.toBoolean(true,dataFormat.get(ENABLE_PRAGMA));
		if(dataFormat.getString(CACHE_CONTROL_VALUE) != null) {
			cacheControlValue = dataFormat.getString(CACHE_CONTROL_VALUE);
		}
		// A result of -1 is treated as "no value" and leaves the offset at 0.
		if(WAFCommonUtil.toLong(dataFormat.get(EXPIRES_VALUE)) != -1) {
			expiresValue = WAFCommonUtil.toLong(dataFormat.get(EXPIRES_VALUE));
		}
		// An explicit CACHE_CONTROL_VALUE wins; otherwise the value is derived, so after
		// construction cacheControlValue is never null, which the equals call in getData relies
		// on.
		if(cacheControlValue == null) {
			if(expiresValue == 0) {
				cacheControlValue = CACHE_CONTROL_DEFAULT_VALUE;
			} else {
				// Converts milliseconds to seconds by truncation: 3600000 gives max-age=3600, and
				// 1500 gives max-age=1.
				long expiresValueAsSeconds = TimeUnit.MILLISECONDS.toSeconds(expiresValue);
				cacheControlValue = "private" + ",no-cache"+ ",no-store"+ ",max-age="+expiresValueAsSeconds+ ",must-revalidate";
			}
		}
	}

	/**
	 * Unlike the constructor, resets both fields first, so a key left out of the new data reverts
	 * to its default instead of keeping the old value.
	 */
	@Override
	public void update(DataFormat data) throws RuleException {
		super.update(data);
		enablePragmaHeader = WAFCommonUtil.toBoolean(true,data.get(ENABLE_PRAGMA));
		if(data.getString(CACHE_CONTROL_VALUE) != null) {
			cacheControlValue = data.getString(CACHE_CONTROL_VALUE);
		} else {
			cacheControlValue = null;
		}
		if(WAFCommonUtil.toLong(data.get(EXPIRES_VALUE)) != -1) {
			expiresValue = WAFCommonUtil.toLong(data.get(EXPIRES_VALUE));
		} else {
			expiresValue = 0;
		}
		if(cacheControlValue == null) {
			if(expiresValue == 0) {
				cacheControlValue = CACHE_CONTROL_DEFAULT_VALUE;
			} else {
				long expiresValueAsSeconds = TimeUnit.MILLISECONDS.toSeconds(expiresValue);
				cacheControlValue = "private" + ",no-cache"+ ",no-store"+ ",max-age="+expiresValueAsSeconds+ ",must-revalidate";
			}
		}
	}

	public boolean enablePragmaHeader() {
		return enablePragmaHeader;
	}

	public long getExpiresValue() {
		return expiresValue;
	}

	public String getCacheControlValue() {
		return cacheControlValue;
	}
	
	public String getCacheControlDefaultValue() {
		return CACHE_CONTROL_DEFAULT_VALUE;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat dataFormat = super.getData(formatter);
		// Example: an offset of 3600000 with no explicit value yields a derived Cache-Control that
		// is not the default, so both EXPIRES_VALUE and CACHE_CONTROL_VALUE are written, and a
		// reload takes the written string as explicit.
		if(!this.enablePragmaHeader()) {
			dataFormat.put(ENABLE_PRAGMA, this.enablePragmaHeader());
		}
		if(!this.getCacheControlValue().equals(CACHE_CONTROL_DEFAULT_VALUE)) {
			dataFormat.put(CACHE_CONTROL_VALUE, this.getCacheControlValue());
		}
		if(this.getExpiresValue() != 0) {
			dataFormat.put(EXPIRES_VALUE, this.getExpiresValue());
		}
		return dataFormat;
	}
}
