/*
 * Intercepts an HttpURLConnection passed in through a params map under the keys "url" and
 * "connection", but only when the agent proxy is initialised. call builds a request view over the
 * live connection, records it as resource access for the current app API and hands it to the
 * inherited egress interception. A thread-local marks the connection being handled, so a nested
 * call for it on the same thread is skipped. Every failure is rethrown as
 * WAFInstrumentClassException.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.agent.egress.WAFEgressInterceptor;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.http.WAFHttpAccessInterceptor;
import com.zoho.waf.agent.resource.AppHttpAPIResource;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.resourceaccess.AppAPIResourceAccess;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.util.MapUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class WAFHttpURLConnection extends WAFHttpAccessInterceptor
		implements WAFExecutor, WAFEgressInterceptor<TypeDefinition, TypeDefinition> {

	/**
	 * Connection currently inside call on this thread; cleared in the finally block.
	 */
	private static final ThreadLocal<HttpURLConnection> INTERCEPTED = new ThreadLocal<>();

	private enum PARAM_CONST {

		URL("url"), CONNECTION("connection"); // No I18N

		String value;

		private PARAM_CONST(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	@Override
	public void call(Map<String, Object> params) {
		if (!WAFAgentProxy.isInstanceInitialised()) {
			return;
		}
		// A missing connection is null, which equals an empty thread-local, so call returns
		// without intercepting.
		HttpURLConnection connection = (HttpURLConnection) params.get(PARAM_CONST.CONNECTION.getValue());
		// Skip re-entrant interception of the same connection on this thread
		if (INTERCEPTED.get() == connection) {
			return;
		}
		INTERCEPTED.set(connection);
		URL url = (URL) params.get(PARAM_CONST.URL.getValue());
		try {
			init();
			// The method and the request headers are read from the live connection, the headers
			// converted from lists to arrays. Nothing is copied at construction time.
			HttpURLConnectionRequest request = new HttpURLConnectionRequest(url) {
				@Override
				public String getMethod() {
					return connection.getRequestMethod();
				}

				@Override
				public Map<String, String[]> getHeaderMap() {
					return MapUtil.valueListToArray(connection.getRequestProperties());
				}
			};
			this.resourceAccess(request);
			super.interceptEgressTraffic(request);
		} catch (RuntimeException | URLConnectionException | ValidationException | WAFAgentException
				| ParseException exception) {
			// Checked and runtime failures alike are wrapped in the one unchecked type thrown to
			// the instrumented caller.
			throw new WAFInstrumentClassException(exception);
		} finally {
			// Cleared even on failure, so a later call for the same connection is intercepted
			// again.
			INTERCEPTED.remove();
		}
	}

	private void resourceAccess(HttpRequestDefinition requestDefinition) {
		WAFAPITransaction transaction = WAFAPITransaction.getInstance();
		WAFAppAPI appAPI = transaction.getCurrentAppAPI();
		if (appAPI != null && appAPI.isResourceAccessDiscoveryEnabled()) {
			AppHttpAPIResource appAPIResource = new AppHttpAPIResource(requestDefinition.getServerName(),
					requestDefinition.getServerPort(), requestDefinition.getPath(), requestDefinition.getMethod());
			AppAPIResourceAccess appAPIResourceAccess = new AppAPIResourceAccess(appAPIResource);
			appAPI.addAppAPIResourceAccesss(appAPIResourceAccess);
		}
	}

	private String getAppName(HttpRequestDefinition requestDefinition) {
		return null;
	}

}
