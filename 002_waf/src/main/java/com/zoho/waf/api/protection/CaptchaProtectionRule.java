/*
 * Holds a protection rule that names which captcha provider to use, read from configuration by the
 * constructor and update and written back out by getData.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class CaptchaProtectionRule extends HttpAPIProtectionRule
{
    private static final String CAPTCHA_PROVIDER_NAME = "CAPTCHA_PROVIDER_NAME";
    private CaptchaProvider.CAPTCHA_PROVIDER captchaProviderName;

    
    public CaptchaProtectionRule(DataFormat data) throws RuleException 
    {
        super(data);
        String captchaProviderName = data.getString(CAPTCHA_PROVIDER_NAME);
        if(captchaProviderName != null)
        {
        	// valueOf throws IllegalArgumentException for a name that is not a CAPTCHA_PROVIDER
        	// constant, so a misspelt provider fails rule creation.
        	this.captchaProviderName = CaptchaProvider.CAPTCHA_PROVIDER.valueOf(captchaProviderName);
        }
    }

    @Override
    public void update(DataFormat data) throws RuleException
    {
        super.update(data);
        String captchaProviderName = data.getString(CAPTCHA_PROVIDER_NAME);
        if(captchaProviderName != null)
        {
        	this.captchaProviderName = CaptchaProvider.CAPTCHA_PROVIDER.valueOf(captchaProviderName);
        }
        else
        {
        	// A missing key clears the provider on update rather than keeping the old one.
        	this.captchaProviderName = null;
        }
    }

    /**
     * @return the captchaProviderName
     */
    public CaptchaProvider.CAPTCHA_PROVIDER getCaptchaProviderName()
    {
        return captchaProviderName;
    }

    @Override
    public DataFormat getData(FormatFactory formatter)
    {
        DataFormat ro = super.getData(formatter);
        // Writes the enum or null exactly as held.
        ro.put(CAPTCHA_PROVIDER_NAME, captchaProviderName); //No I18N
        return ro;
    }
}
