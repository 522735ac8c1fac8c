/*
 * Holds an authorization protection rule read from a DataFormat: the provider that decides access,
 * the operation being performed, a comma-separated permission list and a principal. The
 * constructor and update(DataFormat) parse these fields after the base class, and getData writes
 * them back under the same key names.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Arrays;
import java.util.List;

public class AuthorizationRule extends HttpAPIProtectionRule {

	public enum DATA_FIELD_NAME {
		AUTHORIZATION_PROVIDER, OPERATION, PERMISSIONS, PRINCIPAL
	}

	private String authorizationProvider;
	private String permissionAsString;
	/**
	 * Split form of permissionAsString. The raw string is kept as well, so getData writes back
	 * exactly the text that was read.
	 */
	private List<String> permissions;
	private OPERATION operation;
	private String principal;
	
	public enum OPERATION {
		READ, CREATE, UPDATE, DELETE;
	}

	public AuthorizationRule(DataFormat data) throws RuleException {
		super(data);

		String authorizationProvider = data.getString(DATA_FIELD_NAME.AUTHORIZATION_PROVIDER.name());
		if (authorizationProvider != null) {
			this.authorizationProvider = authorizationProvider;
		}

		permissionAsString = data.getString(DATA_FIELD_NAME.PERMISSIONS.name());
		if (permissionAsString != null) {
			// Splits on commas with no trimming, so "read, write" gives "read" and " write". The
			// list comes from Arrays.asList and is fixed-size.
			permissions = Arrays.asList(permissionAsString.split(","));
		}
		String operationAsString = data.getString(DATA_FIELD_NAME.OPERATION.name());
		if (operationAsString != null) {
			// Upper-casing lets "delete" map to DELETE; a name outside the four operations makes
			// valueOf throw.
			operation = OPERATION.valueOf(StringUtil.toUpperCase(operationAsString));
		}
		String principal = data.getString(DATA_FIELD_NAME.PRINCIPAL.name());
		if(principal != null) {
			// The principal is stored upper-cased and written back in that form by getData.
			this.principal = StringUtil.toUpperCase(principal);
		}

	}

	@Override
	public void update(DataFormat data) throws RuleException {

		super.update(data);

		// update clears any field whose key is absent, while the constructor just leaves such
		// fields unset.
		authorizationProvider = data.getString(DATA_FIELD_NAME.AUTHORIZATION_PROVIDER.name());
		permissionAsString = data.getString(DATA_FIELD_NAME.PERMISSIONS.name());
		if (permissionAsString != null) {
			permissions = Arrays.asList(permissionAsString.split(","));
		} else {
			permissions = null;
		}
		String operationAsString = data.getString(DATA_FIELD_NAME.OPERATION.name());
		if (operationAsString != null) {
			operation = OPERATION.valueOf(StringUtil.toUpperCase(operationAsString));
		} else {
			operation = null;
		}
		String principal = data.getString(DATA_FIELD_NAME.PRINCIPAL.name());
		if(principal != null) {
			this.principal = StringUtil.toUpperCase(principal);
		}
		else {
			this.principal = null;
		}
	}

	public String getAuthorizationProvider() {
		return authorizationProvider;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public String getPrincipal() {
		return principal;
	}

	/**
	 * Returns the parsed operation, or null when the rule names none.
	 */
	public OPERATION getFieldNameOperation() {
		return operation;
	}

	@Override
	public DataFormat getData(FormatFactory format) {

		DataFormat ro = super.getData(format);

		if (authorizationProvider != null) {
			ro.put(DATA_FIELD_NAME.AUTHORIZATION_PROVIDER.name(), authorizationProvider);
		}

		if ( operation != null) {
			ro.put(DATA_FIELD_NAME.OPERATION.name(), operation.name());
		}

		if (permissionAsString != null) {
			ro.put(DATA_FIELD_NAME.PERMISSIONS.name(), permissionAsString);
		}
		if(principal != null) {
			ro.put(DATA_FIELD_NAME.PRINCIPAL.name(), principal);
		}

		return ro;
	}

}
