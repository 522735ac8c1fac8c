/*
 * Holds the settings of an authentication protection rule, read from a DataFormat: an optional
 * mode (required, optional or public), an optional credential kind (session or token) and the name
 * of the provider that performs the check. The constructor and update(DataFormat) parse these
 * fields after the base class has read its own. getData writes them back under the same keys, so
 * the rule's data form can be read again.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class AuthenticationRule extends HttpAPIProtectionRule {
	

	private AUTH_MODE authMode;
	private AUTH_TYPE authType;
	private String authenticationProvider;
	private enum DATA_FIELD_NAME {
		AUTH_MODE, AUTH_TYPE, AUTHENTICATION_PROVIDER
	}
	public enum AUTH_MODE {
	    REQUIRED, OPTIONAL, PUBLIC
    }
    public enum AUTH_TYPE {
        SESSION, TOKEN
    }
	
	public  AuthenticationRule(DataFormat data) throws RuleException {
		
		super(data);

		// Only string values are parsed, so a missing or non-string value leaves the mode null.
		// Upper-casing makes parsing case-insensitive, e.g. "optional" becomes OPTIONAL, and an
		// unknown name makes valueOf throw IllegalArgumentException.
		Object authMode = data.get(DATA_FIELD_NAME.AUTH_MODE.name());
		if(authMode instanceof String) {
			this.authMode = AUTH_MODE.valueOf(StringUtil.toUpperCase((String)authMode));
		}

		Object authType = data.get(DATA_FIELD_NAME.AUTH_TYPE.name());
		if(authType instanceof String) {
			this.authType = AUTH_TYPE.valueOf(StringUtil.toUpperCase((String)authType));
		}
		this.authenticationProvider = data.getString(DATA_FIELD_NAME.AUTHENTICATION_PROVIDER.name());
	}
	
	@Override
	public void create() {
		
	}

	@Override
	public void update(Object input) {
		
	}

	@Override
	public void update(DataFormat data) throws RuleException {
		
		super.update(data);
		
		// Unlike the constructor, update clears a field whose value is absent, so an update
		// replaces these settings instead of patching them.
		Object authMode = data.get(DATA_FIELD_NAME.AUTH_MODE.name());
		if(authMode instanceof String) {
			this.authMode = AUTH_MODE.valueOf(StringUtil.toUpperCase((String)authMode));
		}
		else {
			this.authMode = null;
		}
		
		Object authType = data.get(DATA_FIELD_NAME.AUTH_TYPE.name());
		if(authType instanceof String) {
			this.authType = AUTH_TYPE.valueOf(StringUtil.toUpperCase((String)authType));
		}
		else {
			this.authType = null;
		}
		this.authenticationProvider = data.getString(DATA_FIELD_NAME.AUTHENTICATION_PROVIDER.name());
	}

	public AUTH_MODE getAuthMode() {
		return authMode;
	}

	public AUTH_TYPE getAuthType() {
		return authType;
	}
	
	public String getAuthenticationProvider() {
		return authenticationProvider;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		
		DataFormat ro = super.getData(formatter);
		
		// Null fields are left out, so an unset mode stays unset when the data is read back.
		if(getAuthMode() != null) {
			ro.put(DATA_FIELD_NAME.AUTH_MODE.name(), getAuthMode().name());
		}
		
		if(getAuthType() != null) {
			ro.put(DATA_FIELD_NAME.AUTH_TYPE.name(), getAuthType().name());
		}
		
		if(getAuthenticationProvider() != null) {
		    ro.put(DATA_FIELD_NAME.AUTHENTICATION_PROVIDER.name(), getAuthenticationProvider());
		}
		
		return ro;
	}

}
