package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Property;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface IPDefinition extends StringDefinition {

	/**
	 * The boolean flags an IP rule can check. getName is the key of the flag in a rule's data.
	 */
	public enum IP_PROPERTY implements Property {

		MALICIOUS, PROXY, TOR, ANONYMOUS, INTERNAL, TRUSTED, BOT;

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public TYPE getPropertyType() {
			return TYPE.BOOLEAN;
		}
	}

	static final Map<String, Property> PROPERTIES = Stream.of(IP_PROPERTY.values()).collect(Collectors.toMap(IP_PROPERTY::getName, Function.identity()));

	@Override
	default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	@Override
	default TYPE getType() {
		return TYPE.IP;
	}

	public boolean isInternal();

	public boolean isTrusted();

	/**
	 * INTERNAL and TRUSTED come from the address. The agent has no reputation source for the other
	 * flags, so they read false, never null: a boolean rule rejects a null input.
	 */
	@Override
	default Object getProperty(Property property) {
		if (property instanceof IP_PROPERTY) {
			switch ((IP_PROPERTY) property) {
				case INTERNAL:
					return isInternal();
				case TRUSTED:
					return isTrusted();
				default:
					return Boolean.FALSE;
			}
		}
		return StringDefinition.super.getProperty(property);
	}
}
