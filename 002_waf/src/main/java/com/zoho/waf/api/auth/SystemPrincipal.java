package com.zoho.waf.api.auth;

/**
 * Another service calling with a SystemAuth signature.
 */
public class SystemPrincipal implements WAFPrincipal {
	private final SystemAuthToken token;
	private final String remoteIP;
	private final String remoteServiceName;

	public SystemPrincipal(SystemAuthToken token, String remoteIP, String remoteServiceName) {
		this.token = token;
		this.remoteIP = remoteIP;
		this.remoteServiceName = remoteServiceName;
	}

	@Override
	public Token getToken() {
		return token;
	}

	@Override
	public String getName() {
		return remoteServiceName;
	}

	public String getRemoteServiceName() {
		return remoteServiceName;
	}

	@Override
	public String toString() {
		return "SystemPrincipal[" + remoteServiceName + "@" + remoteIP + "]";
	}
}
