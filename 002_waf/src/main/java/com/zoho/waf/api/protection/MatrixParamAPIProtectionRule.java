package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * APIs have their own paths and sub-paths and path parameters within its API. Attackers may use path parameter to abuse the paths.
 * Defines rule configuration to offer protection if request URI has encoded characters.
 */
public class MatrixParamAPIProtectionRule extends HttpAPIProtectionRule {

	/**
	 * Hides the parent's public RESOURCE_NAME and matches the resource name of
	 * PATH_PARAM_PROTECTION.
	 */
	private static final String RESOURCE_NAME = "PathParamProtectionRule";
	private static final String BLOCK_ENCODED_URI = "BLOCK_ENCODED_URI";
	/**
	 * Defaults to blocking; getData writes the key only when blocking is off.
	 */
	private boolean isBlockEncodedURI = true;

	public MatrixParamAPIProtectionRule(DataFormat data) throws RuleException {
		super(data);
		// An absent key keeps the default of true; update passes true to toBoolean for the same
		// default.
		if(data.get(BLOCK_ENCODED_URI) != null) {
			this.isBlockEncodedURI = WAFCommonUtil.toBoolean(data.get(BLOCK_ENCODED_URI));
		}
	}

	@Override
	public void update(DataFormat data) throws RuleException {
		super.update(data);
		this.isBlockEncodedURI = WAFCommonUtil.toBoolean(true, data.get(BLOCK_ENCODED_URI));
	}

	public boolean isBlockEncodedURI() {
		return isBlockEncodedURI;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (!isBlockEncodedURI()) {
			data.put(BLOCK_ENCODED_URI, isBlockEncodedURI());
		}
		return data;
	}

}
