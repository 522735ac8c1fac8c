package com.zoho.waf.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.WAFAgentProxy;

/**
 * A web.xml naming SecurityFilter instead of WAFFilter: the agent starts from the filter's
 * init-params and filters requests as WAFFilter does.
 */
class SecurityFilterWebAppTest
{
	@Test
	void securityFilterPassesDeclaredAndRefusesUndeclaredApis() throws Exception
	{
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setDescriptor("src/test/resources/securityfilter/web.xml");
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(webapp);
		server.start();
		try
		{
			HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
			HttpResponse<String> declared = client.send(HttpRequest.newBuilder(server.getURI().resolve("/api/users?limit=3")).build(), HttpResponse.BodyHandlers.ofString());
			HttpResponse<String> undeclared = client.send(HttpRequest.newBuilder(server.getURI().resolve("/api/unknown")).build(), HttpResponse.BodyHandlers.ofString());

			assertTrue(WAFAgentProxy.getInstance() instanceof SecurityFilterProperties);
			assertEquals(200, declared.statusCode());
			assertEquals(404, undeclared.statusCode());
			assertEquals("API_NOT_FOUND", new JSONObject(undeclared.body()).getString("code"));
		}
		finally
		{
			server.stop();
		}
	}
}
