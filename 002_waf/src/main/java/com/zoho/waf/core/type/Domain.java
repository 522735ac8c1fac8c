/*
 * Represents a domain name with optional tld, sld and lld parts supplied by the caller. Internal
 * status is looked up on first use and cached, trust is false unless the flag holds TRUE, and
 * isMalicious returns false for every domain.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.DomainDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.DomainUtil;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class Domain implements DomainDefinition {

	protected Map<Component, ParsedObject> parsedComponents;

	private final String domain;
	private String tld, sld, lld;

	private Boolean isInternal;
	private Boolean isTrusted;

	public Domain(String domain) {
		this.domain = domain;
	}

	public Domain(String domain, String tld, String sld, String lld) {
		this.domain = domain;

		this.tld = tld;
		this.sld = sld;
		this.lld = lld;
	}

	@Override
	public Object getValue() {
		return domain;
	}

	@Override
	public String getTLD() {
		return tld;
	}

	@Override
	public String getSLD() {
		return sld;
	}

	@Override
	public String getLLD() {
		return lld;
	}

	@Override
	public boolean isInternal() {
		// A successful lookup is cached, but an UnknownHostException returns false without
		// caching, so a later call tries the lookup again.
		if (isInternal == null) {
			try {
				isInternal = DomainUtil.isInternal(domain);
			} catch (UnknownHostException e) {
				return false;
			}
		}
		return isInternal;
	}

	@Override
	public boolean isTrusted() {
		// Unset means not trusted
		return Boolean.TRUE.equals(isTrusted);
	}

	@Override
	public boolean isMalicious() {
		return false;
	}

	@Override
	public String toString() {
		// Gives null for a null domain string, not the text "null".
		Object value = getValue();

		if (value != null) {
			return value.toString();
		}
		return null;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (parsedComponents == null) {
			parsedComponents = new HashMap<>();
		}
		parsedComponents.put(component, componentValue);
	}

	public String getDomain() {
		return domain;
	}
}
