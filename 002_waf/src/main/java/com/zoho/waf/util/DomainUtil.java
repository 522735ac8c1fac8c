/*
 * Checks that a host name has the form of a fully qualified domain name, and whether an IP address
 * falls in a local range.
 */
package com.zoho.waf.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class DomainUtil {
	
	private static final Logger LOGGER = Logger.getLogger(DomainUtil.class.getName());
	
	/**
	 * Labels of 1 to 63 letters, digits or hyphens, not starting or ending with a hyphen, each
	 * followed by a dot, then a final label of 2 to 24 characters that starts and ends with a
	 * letter; a trailing dot does not match.
	 */
	private static final Pattern DOMAIN_NAME_PATTERN = Pattern.compile("^(?:\\p{Alnum}([\\p{Alnum}-]{0,61}\\p{Alnum})?\\.)+(\\p{Alpha}([\\p{Alnum}-]{0,22}\\p{Alpha}))$");
	
	/**
	 * This method used to validate the domain name or format.
	 */
	public static boolean isFQDN(String domainName) {
		if (!WAFCommonUtil.isValid(domainName) || domainName.length() > 255) {
			return false;
		}
		if (domainName.indexOf(".") > 0 && DOMAIN_NAME_PATTERN.matcher(domainName).matches()) {
			return true;
		}
		return false;
	}
	
	public static boolean isInternal(String ipaddress) throws UnknownHostException {
		if (ipaddress == null) {
			return false;
		}

		ipaddress = IPUtil.normalizeIpv6Address(ipaddress);

		// For a host name rather than a literal address this resolves it through DNS, and an
		// unresolvable name throws UnknownHostException.
		InetAddress inetAddress = InetAddress.getByName(ipaddress);
		if (inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress() ||
				inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress()) {
			return true;
		}
		return false;
	}
}
