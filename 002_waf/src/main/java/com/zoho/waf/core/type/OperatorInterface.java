/*
 * Declares an operator as a symbol plus a string value.
 */
package com.zoho.waf.core.type;

public interface OperatorInterface {

	public String getSymbol();

	public String getValue();
}
