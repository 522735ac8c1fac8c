/*
 * Declares the DOMAIN type as a string type with three label components (TLD, SLD and LLD at
 * indexes 0 to 2) and three boolean properties (MALICIOUS, INTERNAL and TRUSTED). Both lookups
 * route to the abstract getters: getProperty answers the domain flags and passes any other
 * property on to StringDefinition, and getParsedComponentValue builds a fresh ParsedObject for
 * each label.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface DomainDefinition extends StringDefinition {

	public enum DOMAIN_COMPONENT implements Component {
		TLD("tld", 0, false),
		SLD("sld", 1, false),
		/**
		 * None of the three labels is allowed for learning.
		 */
		LLD("lld", 2, false);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private DOMAIN_COMPONENT(String value, int index, boolean allowedForLearn) {
			this.value = value;
			this.index = index;
			this.allowedForLearn = allowedForLearn;
		}

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public int getIndex() {
			return this.index;
		}

		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
	}

	/**
	 * The map is keyed by getIndex. Collectors.toMap throws IllegalStateException on a duplicate
	 * key, so every constant needs its own index.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(DOMAIN_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	/**
	 * The boolean flags a domain rule can check; getName is the key of the flag in a rule's data.
	 */
	public enum DOMAIN_PROPERTY implements Property {

		MALICIOUS, INTERNAL, TRUSTED;

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public TYPE getPropertyType() {
			return TYPE.BOOLEAN;
		}
	}

	/**
	 * The map is keyed by constant name, which is the key a rule's data uses for each flag.
	 */
	static final Map<String, Property> PROPERTIES = Stream.of(DOMAIN_PROPERTY.values()).collect(Collectors.toMap(DOMAIN_PROPERTY::getName, Function.identity()));

	@Override
	default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	@Override
	default TYPE getType() {
		return TYPE.DOMAIN;
	}

	public String getTLD();

	public String getSLD();

	public String getLLD();

	public boolean isInternal();

	public boolean isTrusted();

	public boolean isMalicious();

	@Override
	default Object getProperty(Property property) {
		if (property instanceof DOMAIN_PROPERTY) {
			// The empty default falls through to the superinterface when a DOMAIN_PROPERTY
			// constant has no case here.
			switch ((DOMAIN_PROPERTY) property) {
				case MALICIOUS:
					// Each flag is returned as a boxed Boolean.
					return isMalicious();
				case INTERNAL:
					return isInternal();
				case TRUSTED:
					return isTrusted();
				default:
			}
		}
		// Properties that are not domain flags, or that no case above handles, are resolved by
		// StringDefinition.
		return StringDefinition.super.getProperty(property);
	}

	/**
	 * Read afresh from the getters on each call; implementers that cache parsed values override
	 * this.
	 */
	@Override
	default ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof DOMAIN_COMPONENT) {
			switch ((DOMAIN_COMPONENT) component) {
				case TLD:
					return new ParsedObject(getTLD());
				case SLD:
					return new ParsedObject(getSLD());
				case LLD:
					return new ParsedObject(getLLD());
				default:
			}
		}
		// Components of other types give null; nothing is cached here.
		return null;
	}
}
