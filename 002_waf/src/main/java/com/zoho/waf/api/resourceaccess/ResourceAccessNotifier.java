/*
 * Periodically gathers the resource accesses recorded for each API that has discovery enabled and
 * posts them as one batch through ResourceAccessSender. For every API, getAppAPIResourceAccess
 * reads three stores (database, disk file and other API accesses) and builds one JSON object. The
 * batch is sent only when at least one API had entries, and the send time is then kept for the
 * next run's store calls.
 */
package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentScheduleTask;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceAccessNotifier extends WAFAgentScheduleTask {

	private static final Logger LOGGER = Logger.getLogger(ResourceAccessNotifier.class.getName());

	/**
	 * Time of the last successful send in milliseconds, -1 before the first one. It is passed to
	 * every store call and stays unchanged when nothing was sent or the send threw.
	 */
	private long lastNotifiedTime = -1;

	private WAFAgentProxy agentProxy;
	private WAFApp wafApp;

	public ResourceAccessNotifier(String name, long scheduleTime, WAFAgentProxy agentProxy, WAFApp app) {
		super(name, scheduleTime);
		this.agentProxy = agentProxy;
		this.wafApp = app;
	}

	public WAFAgentProxy getWAFAgentProxy() {
		return agentProxy;
	}

	public WAFApp getWAFApp() {
		return wafApp;
	}

	@Override
	public void process() {
		try {
			WAFApp app = getWAFAgentProxy().getWAFApp();
			WAFAppAPIConfiguration apiConfiguration = app.getAppAPIConfiguration();
			JSONArray appAPIResourcceAccesses = new JSONArray();
			for (WAFAppAPIConfiguration config : apiConfiguration.getProtocolConfiguration().values()) {
				for (WAFAppAPI appAPI : config.getConfigurations()) {
					if (appAPI.isResourceAccessDiscoveryEnabled()) {
						JSONObject appAPIObj = getAppAPIResourceAccess(appAPI);
						if (appAPIObj != null) {
							appAPIResourcceAccesses.put(appAPIObj);
						}
					}
				}
			}
			if (appAPIResourcceAccesses.length() > 0) {
				ResourceAccessSender resourceAccessSender = new ResourceAccessSender(getWAFAgentProxy(), getWAFApp(),
						appAPIResourcceAccesses);
				resourceAccessSender.send();
				lastNotifiedTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Resource Access send failed with exception: {0}", e.getMessage());
		}
	}

	private JSONObject getAppAPIResourceAccess(WAFAppAPI appAPI) {

		JSONArray dbResourceAccessesArray = null;
		JSONArray diskFileResourceAccessesArray = null;
		JSONArray appAPIResourceAccessesArray = null;

		Collection<DBResourceAccess> dbResourceAccesses = appAPI
				.getDBResourceAccesses().clearAndGetStoredResourceAccesses(lastNotifiedTime);
		if (!dbResourceAccesses.isEmpty()) {
			dbResourceAccessesArray = toJSON(dbResourceAccesses);
		}
		Collection<DiskFileResourceAccess> diskFileResourceAccesses = appAPI
				.getDiskFileResourceAccesses().clearAndGetStoredResourceAccesses(lastNotifiedTime);
		if (!diskFileResourceAccesses.isEmpty()) {
			diskFileResourceAccessesArray = toJSON(diskFileResourceAccesses);
		}
		Collection<AppAPIResourceAccess> appAPIResourceAccesses = appAPI
				.getAppAPIResourceAccesses().clearAndGetStoredResourceAccesses(lastNotifiedTime);
		if (!appAPIResourceAccesses.isEmpty()) {
			appAPIResourceAccessesArray = toJSON(appAPIResourceAccesses);
		}
		// An API with nothing in all three stores yields null and is left out of the batch.
		if (dbResourceAccessesArray == null && diskFileResourceAccessesArray == null
				&& appAPIResourceAccessesArray == null) {
			return null;
		}

		JSONObject appAPIObj = new JSONObject();
		// An API id other than -1 identifies the API on its own; otherwise the API is described by
		// its protocol, and for HTTP also by its path and method.
		if (appAPI.getAPIId() != -1) {
			appAPIObj.put("APP_API_AUTO_ID", appAPI.getAPIId());
		}
		else {
			appAPIObj.put("PROTOCOL", appAPI.getProtocol().name());
			switch (appAPI.getProtocol()) {
			case HTTP:
				WAFAppHttpAPI appHttpAPI = (WAFAppHttpAPI) appAPI;
				appAPIObj.put("PATH", appHttpAPI.getPath());
				appAPIObj.put("METHOD", appHttpAPI.getMethod());
				break;
			default:
				break;
			}
		}
		// In org.json, putting a null value removes the key, so an empty category is left out
		// instead of being sent as null.
		appAPIObj.put("DB_RESOURCE_ACCESS", dbResourceAccessesArray);
		appAPIObj.put("DISK_FILE_RESOURCE_ACCESS", diskFileResourceAccessesArray);
		appAPIObj.put("APP_API_RESOURCE_ACCESS", appAPIResourceAccessesArray);

		return appAPIObj;
	}

	/**
	 * Converts each access through its JSON data form and adds the results in the collection's
	 * iteration order.
	 */
	private JSONArray toJSON(Collection<? extends ResourceAccess<?, ?>> resourceAccessCollection) {
		JSONArray jsonArray = new JSONArray();
		for (ResourceAccess<?, ?> resourceAccess : resourceAccessCollection) {
			jsonArray.put(resourceAccess.getData(FormatFactory.JSON).getOriginal());
		}

		return jsonArray;
	}
}
