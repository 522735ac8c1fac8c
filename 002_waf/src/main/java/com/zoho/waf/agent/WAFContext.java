package com.zoho.waf.agent;

/**
 * Holds the transaction of the request being handled.
 */
public interface WAFContext {
	public void set(Transaction transaction);

	public Transaction get();

	/**
	 * Cleans the current transaction and forgets it.
	 */
	public void clear();
}
