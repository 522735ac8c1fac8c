/*
 * Starts SecurityFilter from a filter configuration that points at a temporary JSON cache and at a
 * WAF server address where nothing listens. The test then switches agent sync off and on through
 * Configuration and watches the report thread disappear and reappear. startSecurityFilter writes
 * the portal, app, protection and agent files the remote source loads, and the test without the
 * configuration service calls it too. reportThreadRunning looks for the thread by name after a
 * fixed pause, so each check depends on the switch taking effect within that pause.
 */
package com.zoho.waf.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.zoho.conf.Configuration;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.internal.util.SASConfigUtil;

/**
 * SecurityFilter started from a filter configuration (remote source, from the JSON cache), with the
 * configuration service present: the sync switch stops and restarts the agent's scheduled reports.
 */
class AgentSyncSwitchTest
{
	private static boolean reportThreadRunning() throws InterruptedException
	{
		// The pause gives the thread time to start or stop after a switch; the check then scans
		// all live threads for the report thread's name.
		Thread.sleep(300);
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> "waf_api_discovery_notifier".equals(thread.getName()));
	}

	/**
	 * Starts SecurityFilter from filter init-params: remote source, loaded from a JSON cache, and a
	 * WAF server address on loopback where nothing listens (the reports fail and are only logged).
	 */
	static void startSecurityFilter() throws Exception
	{
		// Each call gets a fresh temporary directory, so files from an earlier call are not picked
		// up.
		File store = Files.createTempDirectory("waf-cache").toFile();
		File appDir = new File(store, "Zoho_WAF/1/sample");
		FileUtils.writeStringToFile(new File(store, "Zoho_WAF/1/portal.json"), "{\"PORTAL_ID\":\"1\"}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(appDir, "app.json"), "{\"APP_AUTO_ID\":\"1\",\"NAME\":\"sample\"}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(appDir, "apiProtection.json"), "{\"API_PROTECTION\":[],\"DEFAULT_PROTECTION\":{}}", StandardCharsets.UTF_8);
		// The agent directory is named by this host's address and port 8080.
		FileUtils.writeStringToFile(new File(appDir, InetAddress.getLocalHost().getHostAddress() + "_8080/agent.json"), "{\"AGENT_ID\":\"a1\"}", StandardCharsets.UTF_8);
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the reports fail to connect.
		try(ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		// These are the init-params the filter reads: app and portal ids matching the cache, the
		// remote source, the cache root and the unreachable server.
		Map<String, String> parameters = Map.of("app-name", "sample", "portal-id", "1", "waf-config-source", "remote",
				"agent-local-config", store.getPath(), "waf-server-host", "http://127.0.0.1:" + closedPort);

		new SecurityFilter().init(new FilterConfig()
		{
			@Override
			public String getFilterName()
			{
				return "security";
			}

			@Override
			public ServletContext getServletContext()
			{
				// No servlet context is supplied; the filter gets its settings from the
				// init-params alone.
				return null;
			}

			@Override
			public String getInitParameter(String name)
			{
				return parameters.get(name);
			}

			@Override
			public Enumeration<String> getInitParameterNames()
			{
				return Collections.enumeration(parameters.keySet());
			}
		});

	}

	@Test
	void syncSwitchStopsAndRestartsTheReports() throws Exception
	{
		startSecurityFilter();
		assertTrue(WAFAgentProxy.getInstance() instanceof SecurityFilterProperties);
		assertTrue(SASConfigUtil.isLoaded());
		assertTrue(reportThreadRunning());
		// The false value must stop the reports within the pause, and true must start them again.
		Configuration.setString(SecurityFilterProperties.ZOHO_SECURITY_AGENT_SYNC_ENABLE, "false");
		assertFalse(reportThreadRunning());
		Configuration.setString(SecurityFilterProperties.ZOHO_SECURITY_AGENT_SYNC_ENABLE, "true");
		assertTrue(reportThreadRunning());
	}
}
