/*
 * Configures CSRF protection: the name of the client id (default "_csrf_cookie"), the name of the
 * verification id (default "_csrf_param") and whether the check is tied to a user session (default
 * true). The constructor and update read these values from a DataFormat, and getData writes them
 * back.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class CSRFProtectionRule extends HttpAPIProtectionRule {
    
    private static final String CLIENT_ID_NAME = "CLIENT_ID_NAME";
    private static final String VERIFICATION_ID_NAME = "VERIFICATION_ID_NAME";
    private static final String USER_SESSION = "USER_SESSION";

    private String clientIDName = "_csrf_cookie";
    private String verificationIDName = "_csrf_param";
    private boolean userSession = true;

    public CSRFProtectionRule(DataFormat data) throws RuleException {
        super(data);
        // The current field value is the fallback, so an absent key keeps the default name.
        clientIDName = data.getString(CLIENT_ID_NAME, clientIDName);
        verificationIDName = data.getString(VERIFICATION_ID_NAME, verificationIDName);
        Object userSessionObj = data.get(USER_SESSION);
        if(userSessionObj != null) {
            // A string other than "true", in any case, parses to false; any type other than
            // Boolean or String fails the String cast.
            userSession = userSessionObj instanceof Boolean ? (Boolean)userSessionObj : Boolean.parseBoolean((String)userSessionObj);
        }
        
    }

    @Override
    public void update(DataFormat data) throws RuleException {
        super.update(data);
        // On update the fallback is the name currently held, so an omitted key keeps the previous
        // value instead of resetting to the default.
        clientIDName = data.getString(CLIENT_ID_NAME, clientIDName);
        verificationIDName = data.getString(VERIFICATION_ID_NAME, verificationIDName);
        // Unlike the names, an omitted USER_SESSION resets to true rather than keeping the current
        // value.
        userSession = WAFCommonUtil.toBoolean(true, data.get(USER_SESSION));
    }

    public String getClientIDName() {
        return clientIDName;
    }

    public String getVerificationIDName() {
        return verificationIDName;
    }
    
    public boolean isUserSession() {
        return userSession;
    }
    
    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat dataFormat = super.getData(formatter);
        dataFormat.put(CLIENT_ID_NAME, getClientIDName());
        dataFormat.put(VERIFICATION_ID_NAME, getVerificationIDName());
        // Both names are always written, but USER_SESSION only when it is false, because true is
        // the default on reading.
        if(!isUserSession()) {
            dataFormat.put(USER_SESSION, isUserSession());
        }        
        return dataFormat;
    }
}
