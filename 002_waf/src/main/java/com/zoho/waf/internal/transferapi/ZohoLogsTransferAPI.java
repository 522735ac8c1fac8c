package com.zoho.waf.internal.transferapi;

import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each event to the log service: the event's JSON is written at INFO to this class's own
 * logger, whose output a log shipper reads.
 */
public class ZohoLogsTransferAPI implements WAFOrgEventTransferAPI {
	private static final Logger LOGGER = Logger.getLogger(ZohoLogsTransferAPI.class.getName());
	private static final String NAME = "ZohoLogs";

	public ZohoLogsTransferAPI() {
	}

	@Override
	public void doPush(WAFOrgEvent event) throws Exception {
		// Logged as the message itself, not as a parameter, so the record is the plain JSON.
		LOGGER.log(Level.INFO, String.valueOf(event.getData(FormatFactory.JSON).getOriginal()));
	}

	@Override
	public String getName() {
		return NAME;
	}
}
