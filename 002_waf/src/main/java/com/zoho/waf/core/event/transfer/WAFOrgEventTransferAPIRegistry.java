package com.zoho.waf.core.event.transfer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event transfers an application registers. WAFEventQueue keeps pushing through its own.
 */
public class WAFOrgEventTransferAPIRegistry
{
	private static final List<WAFOrgEventTransferAPI> TRANSFER_APIS = new CopyOnWriteArrayList<>();

	public static void addOrgEventTransferAPI(WAFOrgEventTransferAPI transferAPI)
	{
		TRANSFER_APIS.add(transferAPI);
	}
}
