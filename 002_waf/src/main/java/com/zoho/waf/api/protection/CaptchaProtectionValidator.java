/*
 * Checks a captcha answer: it finds the captcha issued earlier through the captcha_digest
 * parameter. It then lets that captcha's provider verify the user's reply.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CaptchaProtectionValidator extends APIProtectionValidator
{
    private static final Logger LOGGER = Logger.getLogger(CaptchaProtectionValidator.class.getName());
    private HttpRequestDefinition request;
    
    public CaptchaProtectionValidator(CaptchaProtectionRule rule, HttpRequestDefinition apiDefinition) 
    {
        super(rule, apiDefinition);
        request = apiDefinition;
    }

    @Override
    public boolean checkProtection() throws APIValidationException
    {
        // The digest is the key of the captcha issued earlier; without it nothing can be checked.
        String digest = request.getParameter("captcha_digest"); //No I18N
        if(digest == null)
        {
            LOGGER.log(Level.SEVERE, "captcha digest not found."
                    + " Http API : {0}, Method : {1}, Remote IP : {2}",
                    new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr()});
            throw new APIValidationException(APIValidationErrorCode.CAPTCHA_DIGEST_NOT_FOUND);
        }
        Captcha captcha = CaptchaProvider.getCaptchaFromCache(digest);
        if(captcha != null)
        {
            CaptchaProvider captchaProvider = captcha.getCaptchaProvider();
            // A RECAPTCHA provider reads its answer from g-recaptcha-response; every other
            // provider type reads captcha_text. Either may be null and is passed to verifyCaptcha
            // as is.
            String userResponse = captchaProvider.getType().equals(CaptchaProvider.CAPTCHA_PROVIDER.RECAPTCHA) ? request.getParameter("g-recaptcha-response") : request.getParameter("captcha_text"); //No I18N
            if(captchaProvider.verifyCaptcha(captcha, userResponse))
            {
                return true;
            }
            // A wrong answer gives false, whereas a missing or unknown digest throws.
            return false;
        }
        LOGGER.log(Level.SEVERE, "Invalid captcha digest:{0}."
                    + " Http API : {1}, Method : {2}, Remote IP : {3}",
                    new Object[]{digest, request.getPath(), request.getMethod(), request.getRemoteAddr()});
        // Reached when the cache holds no captcha for the digest.
        throw new APIValidationException(APIValidationErrorCode.INVALID_CAPTCHA_DIGEST);
    }
    
}
