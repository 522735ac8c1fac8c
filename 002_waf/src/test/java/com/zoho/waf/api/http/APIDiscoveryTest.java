/*
 * Tests, against the agent started from the apivalidation conf with the apidiscovery conf laid
 * over it, that a request for an API the configuration lacks is accepted and recorded as a new API
 * carrying the params, headers and cookies it was sent with. They also test that a declared API
 * gains an undeclared param the same way. Both tests share the one interceptor that start creates.
 */
package com.zoho.waf.api.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.api.http.APITestSupport.Request;
import com.zoho.waf.api.type.APIDefinition;

/**
 * With app.api.discovery.enable on (test conf apivalidation with the apidiscovery app), what
 * the app does not declare is learned instead of refused.
 */
class APIDiscoveryTest
{
	@TempDir
	static Path dir;
	private static WAFHttpAPIInterceptor interceptor;

	@BeforeAll
	static void start() throws Exception
	{
		// Files of the second folder replace same-named files of the first.
		interceptor = APITestSupport.start("/apivalidation/conf,/apidiscovery/conf", dir);
	}

	@Test
	void unknownApiIsLearnedWithItsComponents() throws Exception
	{
		Request first = new Request("GET", "/api/orders").param("page", "2").header("X-Client", "web").cookie("session", "0a1b2c3d");
		interceptor.interceptIngressTraffic(first.wrap());
		// wrap returns the same wrapper on every call, so the API the interceptor attached to the
		// request can be read back here.
		WAFAppHttpAPI learned = (WAFAppHttpAPI) first.wrap().getAppAPI();
		assertEquals("GET /api/orders", learned.getName());
		assertNotNull(learned.getParam("page"));
		// Sent as X-Client but looked up in lower case; the test expects the learned header to be
		// found either way.
		assertNotNull(learned.getRequestHeader("x-client"));
		assertNotNull(learned.getCookie("session"));
		assertEquals(6, WAFAgentProxy.getInstance().getWAFApp().getAppAPIConfiguration().getProtocolConfiguration(APIDefinition.PROTOCOL.HTTP).getConfigurations().size());

		Request again = new Request("GET", "/api/orders").param("page", "3");
		interceptor.interceptIngressTraffic(again.wrap());
		// A second request to the same path with another param value must resolve to the very same
		// learned object, not to a newly learned one.
		assertSame(learned, again.wrap().getAppAPI());
	}

	@Test
	void undeclaredParamOfADeclaredApiIsLearned() throws Exception
	{
		Request request = new Request("GET", "/api/items/7").param("expand", "all");
		interceptor.interceptIngressTraffic(request.wrap());
		assertNotNull(((WAFAppHttpAPI) request.wrap().getAppAPI()).getParam("expand"));
	}
}
