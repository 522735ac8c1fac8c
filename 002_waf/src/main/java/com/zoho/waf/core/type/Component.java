package com.zoho.waf.core.type;

/**
 * A part of a typed input that a rule can check on its own (the path of a request, the key of a
 * pair). Implemented by the component enums of the definitions; getIndex gives the order in
 * which components are checked and must run 0..n-1 within one type.
 */
public interface Component {

	public String getName();

	public int getIndex();

	public String getValue();

	public boolean isAllowedForLearn();
}
