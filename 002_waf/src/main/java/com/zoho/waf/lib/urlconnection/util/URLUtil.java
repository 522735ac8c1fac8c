package com.zoho.waf.lib.urlconnection.util;

import com.google.common.net.InetAddresses;
import com.zoho.waf.lib.urlconnection.error.URLConnectionErrorCode;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.util.DomainUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses and checks the URLs of outbound HTTP connections.
 */
public final class URLUtil {

	private static final Logger LOGGER = Logger.getLogger(URLUtil.class.getName());

	private URLUtil() {
	}

	public static URL parse(String url) throws URLConnectionException {
		return parse(null, url);
	}

	/**
	 * A relative url is resolved against context; a null context needs an absolute url.
	 */
	public static URL parse(URL context, String url) throws URLConnectionException {
		if (url == null) {
			throw new URLConnectionException(URLConnectionErrorCode.URL_PARSING_FAILED);
		}
		try {
			return new URL(context, url);
		} catch (MalformedURLException e) {
			throw new URLConnectionException(URLConnectionErrorCode.URL_PARSING_FAILED, e);
		}
	}

	public static void validateHttpScheme(URL url) throws URLConnectionException {
		String protocol = url == null ? null : url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new URLConnectionException(URLConnectionErrorCode.UNSUPPORTED_URL_PROTOCOL);
		}
	}

	/**
	 * Parses url against base and checks its scheme and host. Unless allowInternalHost is set, the
	 * host must be an IP address or a fully qualified domain name, and must not resolve to an
	 * internal address (private, loopback, link-local or wildcard).
	 */
	public static URL parseAndValidate(URL base, String url, boolean allowInternalHost) throws URLConnectionException {
		URL parsedURL = parse(base, url);
		validateHttpScheme(parsedURL);
		String host = parsedURL.getHost();
		if (host == null || host.isEmpty()) {
			throw new URLConnectionException(URLConnectionErrorCode.INVALID_DOMAIN_NAME);
		}
		if (allowInternalHost) {
			return parsedURL;
		}
		// Single-label names such as "localhost" are not FQDNs and resolve inside the network.
		if (!InetAddresses.isUriInetAddress(host) && !DomainUtil.isFQDN(host)) {
			LOGGER.log(Level.SEVERE, "Invalid domain name \"{0}\" in the URL", host);
			throw new URLConnectionException(URLConnectionErrorCode.INVALID_DOMAIN_NAME);
		}
		try {
			if (DomainUtil.isInternal(host)) {
				LOGGER.log(Level.SEVERE, "Access to the internal host \"{0}\" is denied", host);
				throw new URLConnectionException(URLConnectionErrorCode.INTERNAL_HOST_ACCESS_DENIED);
			}
		} catch (UnknownHostException e) {
			throw new URLConnectionException(URLConnectionErrorCode.UNKNOWN_HOST, e);
		}
		return parsedURL;
	}
}
