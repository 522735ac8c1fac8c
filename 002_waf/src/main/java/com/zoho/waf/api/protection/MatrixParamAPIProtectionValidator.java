package com.zoho.waf.api.protection;

import com.zoho.waf.core.type.def.HttpRequestDefinition;

/**
 * Validation class to validate the multi-path (matrix parameter) along with the path parameter. This would validate the URI for the
 * encoded characters.
 * 
 *
 */
public class MatrixParamAPIProtectionValidator extends APIProtectionValidator {

	private MatrixParamAPIProtectionRule config;
	private HttpRequestDefinition request;

	public MatrixParamAPIProtectionValidator(MatrixParamAPIProtectionRule config, HttpRequestDefinition apiDefinition) {
		super(config, apiDefinition);
		this.config = config;
		this.request = apiDefinition;
	}

	/**
	 * A literal ';' is always rejected. Encoded %3b or %3B is rejected only when isBlockEncodedURI
	 * is set. A null config accepts every path.
	 */
	@Override
	public boolean checkProtection() {
		if (config != null) {
			String path = request.getPath();
			if (path.contains(";")) {
				return false;
			}
			if (config.isBlockEncodedURI() && (path.contains("%3b") || path.contains("%3B"))) {
				return false;
			}
		}
		return true;
	}

}
