package com.zoho.waf.util;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.google.common.net.InetAddresses;

public class IPUtil {
	/**
	 * Parses an IPv4 or IPv6 literal without any name lookup; other text throws
	 * IllegalArgumentException.
	 */
	public static InetAddress parseAddress(String ipAddress) {
		return InetAddresses.forString(ipAddress);
	}

	public static long IPv4_TO_LONG(byte[] address) {
		long value = 0;
		for(byte part : address) {
			value = (value << 8) | (part & 0xFF);
		}
		return value;
	}

	public static BigInteger IPv6_TO_BIGINT(byte[] address) {
		return new BigInteger(1, address);
	}

	/**
	 * The full, uncompressed form of an IPv6 address ("::1" gives "0:0:0:0:0:0:0:1"); any other
	 * text is returned unchanged.
	 */
	public static String normalizeIpv6Address(String ipAddress) {
		if(ipAddress != null && ipAddress.indexOf(':') >= 0 && InetAddresses.isInetAddress(ipAddress)) {
			InetAddress address = InetAddresses.forString(ipAddress);
			if(address instanceof Inet6Address) {
				return address.getHostAddress();
			}
		}
		return ipAddress;
	}

	/**
	 * This host's address, or the loopback address when the host's own name does not resolve.
	 */
	public static String getLocalHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch(UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
