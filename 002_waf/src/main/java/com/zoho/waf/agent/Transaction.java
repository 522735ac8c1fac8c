/*
 * Marks per-context state that can release its resources through clean().
 */
package com.zoho.waf.agent;

public interface Transaction
{
	public void clean();
}
