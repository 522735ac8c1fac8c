package com.zoho.waf.core.type;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.IPUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An IPv4 or IPv6 address given as text. The text is parsed on first use, without any name
 * lookup; text that is not an address gives a null InetAddress and counts as external.
 */
public class IP implements IPDefinition {

	private static final Logger LOGGER = Logger.getLogger(IP.class.getName());

	private final String ip;
	private InetAddress inetAddress;
	private boolean isParsed;

	public IP(String ip) {
		this.ip = ip;
	}

	@Override
	public Object getValue() {
		return ip;
	}

	public InetAddress getInetAddress() {
		if (!isParsed) {
			isParsed = true;
			try {
				inetAddress = IPUtil.parseAddress(ip);
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.FINE, "Not an IP address: {0}", ip);
			}
		}
		return inetAddress;
	}

	public boolean isIPv4() {
		return getInetAddress() instanceof Inet4Address;
	}

	/**
	 * The address as an unsigned 32-bit number, or -1 when it is not IPv4.
	 */
	public long getIPv4AsLong() {
		if (!isIPv4()) {
			return -1;
		}
		return IPUtil.IPv4_TO_LONG(getInetAddress().getAddress());
	}

	/**
	 * Private ranges, link-local, loopback and the wildcard address are internal, as in
	 * DomainUtil.isInternal.
	 */
	@Override
	public boolean isInternal() {
		InetAddress address = getInetAddress();
		if (address == null) {
			return false;
		}
		return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress() || address.isAnyLocalAddress();
	}

	/**
	 * Trusted: one of the agent's inbound load balancers, when it checks for them.
	 */
	@Override
	public boolean isTrusted() {
		return WAFAgentProxy.isTrustedIP(ip);
	}

	/**
	 * An IP has no components.
	 */
	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		return null;
	}

	@Override
	public String toString() {
		return ip;
	}
}
