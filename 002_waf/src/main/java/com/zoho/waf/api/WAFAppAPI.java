/*
 * Describes one API of an application: its id, name, protocol, the names of its authentication and
 * authorization rules, and optional collections of discovered DB, file and API resource accesses.
 * An instance is built either directly or from a DataFormat record. getData writes the same keys
 * back, leaving out the id when it is -1, the discovery flag when false, and rule names when null.
 * The static getInstance picks the class by protocol and creates a WAFAppHttpAPI for HTTP. Rule
 * objects are attached separately from the names read here.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.resource.AppResource;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.api.resourceaccess.AppAPIResourceAccess;
import com.zoho.waf.api.resourceaccess.DBResourceAccess;
import com.zoho.waf.api.resourceaccess.DiskFileResourceAccess;
import com.zoho.waf.api.resourceaccess.ResourceAccessCollection;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAppAPI {

	private static final Logger LOGGER = Logger.getLogger(WAFAppAPI.class.getName());

	/**
	 * Keys shared by the DataFormat constructor, the init methods and getData.
	 */
	public static final String APP_API_AUTO_ID = "APP_API_AUTO_ID";
	public static final String NAME = "NAME";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String RESOURCE_ACCESS_DISCOVERY_ENABLED = "RESOURCE_ACCESS_DISCOVERY_ENABLED";
	public static final String RESOURCE_ACCESS = "RESOURCE_ACCESS";
	public static final String AUTHENTICATION_RULE_NAME = "AUTHENTICATION_RULE_NAME";
	public static final String AUTHORIZATION_RULE_NAME = "AUTHORIZATION_RULE_NAME";
	
	
	public static final String AUTHENTICATION = "AUTHENTICATION_RULE";
	public static final String AUTHORIZATION = "AUTHORIZATION_RULE";
	
	public static final String REMOTE_IP = "REMOTE_IP";
	
	/**
	 * -1 means no id is assigned; getData then omits the id.
	 */
	private long apiId = -1;
	protected String name;
	private APIDefinition.PROTOCOL protocol;
	private AuthenticationRule authenticationRule;
	private String authenticationRuleName;
	private AuthorizationRule authorizationRule;
	private String authorizationRuleName;

	/**
	 * When this is false, initResourceAccess leaves the three collections below null.
	 */
	protected boolean resourceAccessDiscoveryEnabled;
	
	protected ResourceAccessCollection<DBResourceAccess> dbResourceAccesses;
	protected ResourceAccessCollection<DiskFileResourceAccess> diskFileResourceAccesses;
	protected ResourceAccessCollection<AppAPIResourceAccess> appAPIResourceAccesses;
	
	public WAFAppAPI(APIDefinition.PROTOCOL protocol, String name) {
		this.protocol = protocol;
		this.name = name;
	}

	/**
	 * Reads id, name and protocol, then the discovery flag and rule names. The protocol string is
	 * upper-cased before Enum.valueOf, so "http" maps to HTTP, and a name with no matching
	 * constant throws IllegalArgumentException.
	 */
	public WAFAppAPI(DataFormat data) throws RuleException {
		this.apiId = WAFCommonUtil.toLong(data.get(APP_API_AUTO_ID));
		this.name = data.getString(NAME);
		String protocolAsString = data.getString(PROTOCOL);
		this.protocol = APIDefinition.PROTOCOL.valueOf(StringUtil.toUpperCase(protocolAsString));
		initResourceAccess(data);
		initProtectionRule(data);
	}
	
	/**
	 * Leaves name null, id -1 and discovery disabled.
	 */
	public WAFAppAPI(APIDefinition.PROTOCOL protocol, APIDefinition apiDefinition) {
		this.protocol = protocol;
		this.resourceAccessDiscoveryEnabled = false;
	}

	private void initResourceAccess(DataFormat data) {
		Object resourceAccessDiscoveryEnabled = data.get(RESOURCE_ACCESS_DISCOVERY_ENABLED);
		if(resourceAccessDiscoveryEnabled != null) {
			// The flag may come as a Boolean or as a String. A String goes through
			// Boolean.parseBoolean, so anything but "true" in any case is false. A value of any
			// other type fails the cast.
			this.resourceAccessDiscoveryEnabled = resourceAccessDiscoveryEnabled instanceof Boolean ? (boolean)resourceAccessDiscoveryEnabled : Boolean.parseBoolean((String)resourceAccessDiscoveryEnabled);
		}
		// One collection is created per resource type, and only when discovery is enabled.
		if(isResourceAccessDiscoveryEnabled()) {
			this.dbResourceAccesses = new ResourceAccessCollection<>(AppResource.RESOURCE_TYPE.DB);
			this.diskFileResourceAccesses = new ResourceAccessCollection<>(AppResource.RESOURCE_TYPE.FILE);
			this.appAPIResourceAccesses = new ResourceAccessCollection<>(AppResource.RESOURCE_TYPE.API);
		}
	}
	
	/**
	 * Only the rule names are stored; the AuthenticationRule and AuthorizationRule objects are
	 * attached through their setters.
	 */
	protected void initProtectionRule(DataFormat data) {
		this.authenticationRuleName = data.getString(AUTHENTICATION_RULE_NAME);
		this.authorizationRuleName = data.getString(AUTHORIZATION_RULE_NAME);
	}
	
	public long getAPIId() {
		return this.apiId;
	}
	
	public String getName() {
		return this.name;
	}

	public APIDefinition.PROTOCOL getProtocol() {
		return this.protocol;
	}

	public String getProtocolAsString() {
		return this.protocol.name();
	}
	
	public boolean isResourceAccessDiscoveryEnabled() {
		return this.resourceAccessDiscoveryEnabled;
	}

	public void setDBResourceAccesses(ResourceAccessCollection<DBResourceAccess> dbResourceAccesses) {
		this.dbResourceAccesses = dbResourceAccesses;
	}

	/**
	 * Needs the collection to exist, from enabled discovery or from setDBResourceAccesses; the
	 * other two add methods have the same need for their own collections.
	 */
	public void addDBResourceAccess(DBResourceAccess dbAccess) {
		this.dbResourceAccesses.add(dbAccess);
	}
	

	public ResourceAccessCollection<DBResourceAccess> getDBResourceAccesses() {
		return this.dbResourceAccesses;
	}

	public void setDiskFileResourceAccesses(ResourceAccessCollection<DiskFileResourceAccess> diskFileResourceAccesses) {
		this.diskFileResourceAccesses = diskFileResourceAccesses;
	}

	public void addDiskFileResourceAccess(DiskFileResourceAccess diskFileAccess) {
		this.diskFileResourceAccesses.add(diskFileAccess);
	}
	
	public ResourceAccessCollection<DiskFileResourceAccess> getDiskFileResourceAccesses() {
		return this.diskFileResourceAccesses;
	}
	
	public void setAppAPIResourceAccesses(ResourceAccessCollection<AppAPIResourceAccess> appAPIResourceAccesses) {
		this.appAPIResourceAccesses = appAPIResourceAccesses;
	}

	public void addAppAPIResourceAccesss(AppAPIResourceAccess appAPIResourceAccess) {
		this.appAPIResourceAccesses.add(appAPIResourceAccess);
	}
	
	public ResourceAccessCollection<AppAPIResourceAccess> getAppAPIResourceAccesses() {
		return this.appAPIResourceAccesses;
	}
	
	public AuthenticationRule getAuthenticationRule() {
		return this.authenticationRule;
	}
	
	public AuthorizationRule getAuthorizationRule() {
		return this.authorizationRule;
	}
	
	public void setAuthenticationRule(AuthenticationRule  authenticationRule) {
		this.authenticationRule = authenticationRule;
	}

	public void setAuthorizationRule(AuthorizationRule  authorizationRule) {
		this.authorizationRule = authorizationRule;
	}

	public String getAuthenticationRuleName() {
		return authenticationRuleName;
	}

	public String getAuthorizationRuleName() {
		return authorizationRuleName;
	}
	
	/**
	 * Name and protocol are always written; the id only when not -1, the discovery flag only when
	 * true, and rule names only when non-null. Resource accesses and rule objects are not written.
	 */
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		if(getAPIId() != -1) {
			data.put(APP_API_AUTO_ID, getAPIId());
		}
		data.put(NAME, getName());
		data.put(PROTOCOL, getProtocol().name());
		if(isResourceAccessDiscoveryEnabled()) {
			data.put(RESOURCE_ACCESS_DISCOVERY_ENABLED, isResourceAccessDiscoveryEnabled());
		}
		if(this.authenticationRuleName != null) {
			data.put(AUTHENTICATION_RULE_NAME, getAuthenticationRuleName());
		}
		if(this.authorizationRuleName != null) {
			data.put(AUTHORIZATION_RULE_NAME, getAuthorizationRuleName());
		}
		return data;
	}
	
	/**
	 * Fails with INVALID_PROTOCOL when the record has no protocol; otherwise dispatches on the
	 * upper-cased enum constant.
	 */
	public static WAFAppAPI getInstance(DataFormat ro) throws RuleException, APIException {
		String protocolAsString = ro.getString(PROTOCOL);
		if(protocolAsString != null) {
			APIDefinition.PROTOCOL protocol = APIDefinition.PROTOCOL.valueOf(StringUtil.toUpperCase(protocolAsString));
			return getInstance(protocol, ro);
		}
		LOGGER.log(Level.SEVERE, "Protocol not found for API: {0}", ro.getOriginal());
		throw new APIException(APIErrorCode.INVALID_PROTOCOL);
	}

	/**
	 * HTTP records become WAFAppHttpAPI, and every other protocol uses this base class.
	 */
	private static WAFAppAPI  getInstance(APIDefinition.PROTOCOL protocol, DataFormat ro) throws RuleException, APIException {
		switch (protocol) {
			case HTTP:
				return new WAFAppHttpAPI(ro);
			default:
				return new WAFAppAPI(ro);
		}
	}
}
