/*
 * Runs the agent's first start in a child JVM through this class's main, since an agent can be
 * initialised only once per JVM. Once the child exits, the stub server is stopped and WAFFilter is
 * started here. Everything this agent holds must therefore come from the cache the child left, and
 * requests are then checked against it.
 */
package com.zoho.waf.agent;

import static com.zoho.waf.agent.RemoteAgentSetup.request;
import static com.zoho.waf.agent.RemoteAgentSetup.response;
import static com.zoho.waf.agent.RemoteAgentSetup.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.plugin.servlet.WAFFilter;

/**
 * A first start in another JVM registers with the WAF server stand-in and leaves the cache; with
 * the server stopped, the start in this JVM loads the same configuration from it.
 */
class RemoteAgentRestartTest
{
	/**
	 * The first start, in its own JVM: the agent is one instance a JVM.
	 */
	public static void main(String[] args) throws Exception
	{
		WAFAgentProxy.init(new WAFAgentPropertiesConfigImpl(RemoteAgentSetup.PROPERTIES.getPath()));
		// Exits as soon as init returns, whatever threads the agent started, so waitFor gets code
		// 0.
		System.exit(0);
	}

	@AfterAll
	static void restore() throws Exception
	{
		RemoteAgentSetup.restore();
	}

	@Test
	void secondStartWithTheServerStoppedLoadsTheCache() throws Exception
	{
		RemoteAgentSetup.start();
		// Uses the same java binary and classpath as this JVM, with its output passed through. The
		// child reads the waf.properties written by start, so it uses the same server and cache
		// directory.
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				RemoteAgentRestartTest.class.getName()).inheritIO().start();
		assertEquals(0, first.waitFor());
		// Exactly one registration, the child's, since the start below happens with the server
		// down.
		assertEquals(1, server.received("/waf/agent/app/registration").size());
		server.stop();

		WAFFilter filter = new WAFFilter();
		filter.init(RemoteAgentSetup.filterConfig());
		WAFAgentProxy agent = WAFAgentProxy.getInstance();
		// App id 7 and its seven HTTP APIs come from the stub server's data, reached here only
		// through the cache.
		assertEquals(7, agent.getWAFApp().getAppAutoId());
		assertEquals(7, agent.getWAFApp().getAppAPIConfiguration().getInstance(agent, APIDefinition.PROTOCOL.HTTP).getConfigurations().size());
		assertNotNull(agent.getDefaultProtections().getRemoteIpProtectionRule());
		assertNotNull(agent.getDefaultParameter("lang"));
		assertNotNull(agent.getWAFPortalRegex("digits"));
		assertTrue(agent.isEnabledAPISecurity());
		ServletException blocked = assertThrows(ServletException.class, () -> filter.doFilter(request("/admin", "192.0.2.1"), response(), (req, res) -> {}));
		assertInstanceOf(ValidationException.class, blocked.getCause());
		List<ServletRequest> passed = new ArrayList<>();
		// This request and the refused one below carry a host header; /abc is refused where /7
		// passes.
		filter.doFilter(request("/api/users/7", "192.0.2.1", "host", "localhost"), response(), (req, res) -> passed.add(req));
		assertEquals(1, passed.size());
		assertThrows(ServletException.class, () -> filter.doFilter(request("/api/users/abc", "192.0.2.1", "host", "localhost"), response(), (req, res) -> {}));
	}
}
