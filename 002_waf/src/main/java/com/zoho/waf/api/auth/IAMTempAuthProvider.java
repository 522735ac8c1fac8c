/*
 * Runs an external security library's authentication by reflection against a WAF request and, on
 * success, stores a user principal on that request. authenticate gets the agent's filter config,
 * asks it for the library's provider, and calls that provider's authenticate with a security
 * request wrapper built by getWAFAgentV0Request. The wrapper and its class are cached in fields
 * that setUserPrincipal reads, so it works only after the wrapper exists. Instances therefore hold
 * per-request state.
 */
package com.zoho.waf.api.auth;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.plugin.servlet.WAFAgentV0;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;
import com.zoho.waf.util.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IAMTempAuthProvider {


	private static final Logger LOGGER = Logger.getLogger(IAMTempAuthProvider.class.getName());

	private static String configInitializerClassName = "com.adventnet.iam.security.SecurityFilterProperties";
	private static String authProviderClassName = "com.adventnet.iam.filter.AuthenticationProviderImpl";
	private static String securityRequestWrapperClassName = "com.adventnet.iam.security.SecurityRequestWrapper";
	private static String actionRuleClassName = "com.adventnet.iam.security.ActionRule";
	Class<?> secrequestWrapperClass;
	/**
	 * This is the cached wrapper. A second call to getWAFAgentV0Request returns it unchanged, so
	 * the action rule from the first call stays in effect.
	 */
	private HttpServletRequest secrequestWrapper;
	private String contextPath;
	private WAFRequestWrapper httpRequest;
	public IAMTempAuthProvider(WAFRequestWrapper httpRequest) {
		this.httpRequest = httpRequest;
	}
	public boolean authenticate(AuthenticationRule authenticationRule) {
		try {
			WAFAgentV0 wafagentv0 = WAFAgentProxy.getInstance().getWAFAgentV0();
			Object filterConfig = wafagentv0.getConfigInstance();
			// Without a filter config there is no provider to delegate to, so authentication fails
			// at once.
			if (filterConfig == null) {
				return false;
			}
			// Must run before the wrapper is built, because getWAFAgentV0Request copies the
			// context path into a request attribute.
			setContextPath(wafagentv0.getContextPath());
			Class<?> configInitializerClass = Class.forName(configInitializerClassName);
			Class<?> authImplClass = Class.forName(authProviderClassName);
			Object impl = configInitializerClass.getMethod("getAuthenticationProvider").invoke(filterConfig, null);
			// The reflective result is unboxed here. A null return would throw, land in the catch,
			// and give false.
			boolean result = (boolean) authImplClass.getMethod("authenticate", javax.servlet.http.HttpServletRequest.class, javax.servlet.http.HttpServletResponse.class).invoke(impl, getWAFAgentV0Request(authenticationRule), getResponse());
			if(!result) {
				return false;
			}
			setUserPrincipal();
			return true;
		}catch(Exception e) {
			// Any reflection, lookup or provider failure is logged with its message only and
			// reported as a failed authentication.
			LOGGER.log(Level.SEVERE,"Exception occurred in authentication :: {0} ",e.getMessage());
			return false;
		}
	}
	
	public HttpServletRequest getWAFAgentV0Request(AuthenticationRule authenticationRule) throws Exception {
			if(secrequestWrapper != null) {
				return secrequestWrapper;
			}
     		httpRequest.setAttribute("ZSEC_CONTEXT_PATH", contextPath);
     		secrequestWrapperClass = Class.forName(securityRequestWrapperClassName);
			// The constructor and the init method are looked up as declared members and made
			// accessible, so non-public ones work too.
			Constructor<HttpServletRequest> constructor = (Constructor<HttpServletRequest>)secrequestWrapperClass.getDeclaredConstructor(HttpServletRequest.class);
			constructor.setAccessible(true);
			secrequestWrapper = constructor.newInstance(httpRequest);
			Method method = secrequestWrapperClass.getDeclaredMethod("init",null);
			method.setAccessible(true);
			method.invoke(secrequestWrapper, null);
			// Attaches the action rule built from this authentication rule under the urlrule
			// attribute.
			secrequestWrapper.setAttribute("urlrule", getActionRule(authenticationRule));
     	return secrequestWrapper;
     }
	
	private Object getActionRule(AuthenticationRule authenticationRule) throws Exception {
		Class<?> actionRuleClass = Class.forName(actionRuleClassName);
		Object actionRule = actionRuleClass.getDeclaredConstructor().newInstance();
		// The auth mode's enum name is lower-cased before it is passed in. For example, a constant
		// named ABC is passed as abc.
		actionRuleClass.getMethod("setAuthentication",String.class).invoke(actionRule, StringUtil.toLowerCase(authenticationRule.getAuthMode().name()));
		return actionRule;
	}
	
	public HttpServletResponse getResponse() {
		return (HttpServletResponse)this.httpRequest.getResponse();
	}
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
	public void setUserPrincipal() throws Exception{
		if(secrequestWrapper != null) {
			List roles  = (List)secrequestWrapperClass.getMethod("getRoles", null).invoke(secrequestWrapper, null);
			String orgUser = (String)secrequestWrapperClass.getMethod("getOrgUser", null).invoke(secrequestWrapper, null);
			String remoteUser = (String)secrequestWrapperClass.getMethod("getRemoteUser", null).invoke(secrequestWrapper, null);
			
			// The user and the ticket come from the library's current-request state, not from the
			// wrapper; only the roles come from the wrapper.
			User user = IAMUtil.getCurrentUser();
			String ticket = IAMUtil.getCurrentTicket();
			SessionToken sessionToken = new SessionToken(ticket);
			IAMUserPrincipal principal = new IAMUserPrincipal(sessionToken,user,roles);
			httpRequest.setUserPrincipal(principal);
		}
	}
	
	/**
	 * Principal backed by the library's User object. The identity getters delegate to that object,
	 * and the roles are the list read from the security wrapper at construction.
	 */
	public static class IAMUserPrincipal extends UserPrincipal {

		private User user;
		private List roles;
		
		public IAMUserPrincipal(Token token, User user,List roles) {
			super(token);
			this.user = user;
			this.roles = roles;
		}
		
		@Override
        public String getUserID() {
			return user.getZuid();
		}
		
		@Override
        public String getEmailAddress() {
			return user.getVerifiedPrimaryEmail();
		}
		
		@Override
        public long getUserRegisteredTime() {
			return user.getRegisteredTime();
		}
		
		@Override
        public String getOrgID() {
			return user.getZoid();
		}
		
		@Override
        public List<String> getRoles() {
			return this.roles;
		}

	}
}
