/*
 * Rejects a request whose path holds a parent-directory step with either a forward or a back
 * slash, but only when the rule's excludeInternalForward flag is false; with the flag true every
 * path passes.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.type.def.HttpRequestDefinition;

public class PathTraversalProtectionValidator extends APIProtectionValidator {
	
	private PathTraversalProtectionRule config;
	private HttpRequestDefinition request;

	public PathTraversalProtectionValidator(PathTraversalProtectionRule config,HttpRequestDefinition apiDefinition) {
		super(config, apiDefinition);
		this.config = config;
		this.request = apiDefinition;
	}

	@Override
	public boolean checkProtection() {
		String path = request.getPath();
		if (!config.excludeInternalForward()) {
			if (path.contains("../") || path.contains("..\\")) {
				return false;
			}
		}
		return true;
	}

	
}
