package com.zoho.waf.core.event.transfer;

import com.zoho.waf.core.event.WAFOrgEvent;

/**
 * Where WAFEventQueue sends each event.
 */
public interface WAFOrgEventTransferAPI
{
	/**
	 * A thrown exception counts as a failed push; the event is not retried.
	 */
	public void doPush(WAFOrgEvent event) throws Exception;

	public String getName();
}
