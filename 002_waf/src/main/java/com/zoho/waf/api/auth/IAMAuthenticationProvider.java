/*
 * Authenticates and authorizes HTTP request data under the ZOHO_IAM name. Authentication hands
 * each call to a new IAMTempAuthProvider, which on success sets a UserPrincipal on the request.
 * Authorization reads that principal's roles and grants access when any permission in the rule is
 * among them. Data that is not HTTP fails both checks.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;

import java.security.Principal;
import java.util.List;
import java.util.logging.Logger;

public class IAMAuthenticationProvider implements AuthorizationProvider,AuthenticationProvider{

	private static final Logger LOGGER = Logger.getLogger(IAMAuthenticationProvider.class.getName());
	private static final String ZOHO_IAM = "zoho_iam"; 	
	public IAMAuthenticationProvider() {
	}

	
	@Override
	public boolean authenticate(AuthenticationRule authenticationRule, AuthenticateAPI data) {
		// HTTP data is cast to WAFRequestWrapper here, so it must be that wrapper type.
		if(data instanceof HttpRequestDefinition) {
			IAMTempAuthProvider authProvider = new IAMTempAuthProvider((WAFRequestWrapper)data);
			return authProvider.authenticate(authenticationRule);
		}
		return false;
	}
	
	@Override
	public String getProviderName() {
		return ZOHO_IAM;
	}

	@Override
	public boolean authorize(AuthorizationRule rule,AuthenticateAPI data) {
		if(data instanceof HttpRequestDefinition) {
			Principal principal = data.getUserPrincipal();
			// Only rules whose principal is USER are handled. For example, permissions [admin,
			// read] against roles [read] match on read and return true.
			if(PRINCIPAL_TYPE.USER.name().equals(rule.getPrincipal())) {
				if(principal instanceof UserPrincipal) {
					UserPrincipal userPrincipal = (UserPrincipal)principal;
					List roles = userPrincipal.getRoles();
					if(roles != null) {
						for(String permission : rule.getPermissions()) {
							if(roles.contains(permission)) {
								return true;
							}
						}
					}
				}
			}
			
		}
		return false;
	}
}
