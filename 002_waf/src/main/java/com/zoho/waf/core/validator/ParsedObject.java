package com.zoho.waf.core.validator;

/**
 * The value of one component of a typed input, as read from the input.
 */
public class ParsedObject {

	private final Object value;
	private Object mergedObject;

	public ParsedObject(Object value) {
		this.value = value;
	}

	public boolean hasValue() {
		return value != null;
	}

	/**
	 * Always the value as read, even after merge: rule sets look rules up by this value, so it
	 * must stay the plain string or map the input gave.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Keeps the form a validator parsed the value into. A later merge replaces an earlier one.
	 */
	public void merge(Object parsedObject) {
		this.mergedObject = parsedObject;
	}
}
