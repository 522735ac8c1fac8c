/*
 * Holds the path traversal setting of an HTTP API rule. It adds one flag to the base rule's data:
 * the flag is read in the constructor and in update, and getData writes it back.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class PathTraversalProtectionRule extends HttpAPIProtectionRule {

	public static final String EXCLUDE_INTERNAL_FORWARD = "EXCLUDE_INTERNAL_FORWARD";
	/**
	 * Starts as true, and getData stores it only when it is false, so a rebuilt rule gets the same
	 * value back.
	 */
	private boolean excludeInternalForward = true;

	public PathTraversalProtectionRule(DataFormat data) throws RuleException {
		super(data);
		
			// A missing key leaves the initial true in place; update instead passes true as the
			// first argument of the two-argument toBoolean.
			if (data.get(EXCLUDE_INTERNAL_FORWARD) != null) {
				excludeInternalForward = WAFCommonUtil.toBoolean(data.get(EXCLUDE_INTERNAL_FORWARD));
			} 
	}
	
	@Override
	public void update(DataFormat dbData) throws RuleException {
		super.update(dbData);
		excludeInternalForward = WAFCommonUtil.toBoolean(true, dbData.get(EXCLUDE_INTERNAL_FORWARD));
	}
	
	public boolean excludeInternalForward() {
		return excludeInternalForward;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat dataFormat = super.getData(formatter);
		if(!excludeInternalForward()) {
			dataFormat.put(EXCLUDE_INTERNAL_FORWARD, excludeInternalForward());
		}
		return dataFormat;
	}
}
