/*
 * Holds a protection rule with one flag: whether plain-HTTP requests are redirected to HTTPS.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class HSTSAPIProtectionRule extends HttpAPIProtectionRule
{
	
	private static final String HSTS_REDIRECT = "HSTS_REDIRECT";
	private boolean isHSTSRedirect = false;

	public HSTSAPIProtectionRule(DataFormat data) throws RuleException
	{
		super(data);
		isHSTSRedirect = WAFCommonUtil.toBoolean(data.get(HSTS_REDIRECT));
	}
	
	@Override
	public void update(DataFormat data) throws RuleException 
	{
		super.update(data);
		isHSTSRedirect = WAFCommonUtil.toBoolean(data.get(HSTS_REDIRECT));
	}

	public boolean isHSTSRedirect() 
	{
		return isHSTSRedirect;
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat dataFormat = super.getData(formatter);
    	// The flag is written only when true, so a missing key stands for false.
    	if(isHSTSRedirect()){
    		dataFormat.put(HSTS_REDIRECT, isHSTSRedirect());
    	}
    	return dataFormat;
	}

}
