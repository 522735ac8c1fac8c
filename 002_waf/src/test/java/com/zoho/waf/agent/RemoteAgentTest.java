package com.zoho.waf.agent;

import static com.zoho.waf.agent.RemoteAgentSetup.cached;
import static com.zoho.waf.agent.RemoteAgentSetup.request;
import static com.zoho.waf.agent.RemoteAgentSetup.response;
import static com.zoho.waf.agent.RemoteAgentSetup.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.resource.DBResource;
import com.zoho.waf.api.DiscoveredAppAPISender;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.protection.TorIPFetcher;
import com.zoho.waf.api.resourceaccess.DBResourceAccess;
import com.zoho.waf.api.resourceaccess.ResourceAccessNotifier;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.plugin.servlet.WAFFilter;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;

/**
 * WAFFilter starting an agent against the WAF server stand-in: registration, load and cache, a
 * fetched policy at work, and the calls the agent's tasks make to the server.
 */
class RemoteAgentTest
{
	private static WAFFilter filter;
	private static WAFAgentProxy agent;

	@BeforeAll
	static void start() throws Exception
	{
		RemoteAgentSetup.start();
		filter = new WAFFilter();
		filter.init(RemoteAgentSetup.filterConfig());
		agent = WAFAgentProxy.getInstance();
	}

	@AfterAll
	static void restore() throws Exception
	{
		RemoteAgentSetup.restore();
	}

	@Test
	void registersLoadsCachesAndBlocksWithTheFetchedPolicy() throws Exception
	{
		List<String> registrations = server.received("/waf/agent/app/registration");
		assertEquals(1, registrations.size());
		assertTrue(registrations.get(0).contains("appName=sample"), registrations.get(0));
		WAFApp app = agent.getWAFApp();
		assertEquals(7, app.getAppAutoId());
		assertEquals(7, app.getAppAPIConfiguration().getInstance(agent, APIDefinition.PROTOCOL.HTTP).getConfigurations().size());
		assertEquals(1, app.getIngressPolicies().size());
		assertNotNull(agent.getDefaultProtections().getRemoteIpProtectionRule());
		assertNotNull(agent.getDefaultCookie("session"));
		assertNotNull(agent.getWAFPortalRegex("digits"));
		assertTrue(agent.isEnabledAPISecurity());
		String agentDir = InetAddress.getLocalHost().getHostAddress() + "_8080/";
		for(String file : new String[] {"../portal.json", "app.json", "apiProtection.json", "api.json", "policy.json", "javainstrumentation.json", agentDir + "agent.json", agentDir + "agentPackage.json"})
		{
			assertTrue(cached(file).isFile(), file);
		}

		ServletException blocked = assertThrows(ServletException.class, () -> filter.doFilter(request("/admin", "192.0.2.1"), response(), (req, res) -> {}));
		assertInstanceOf(ValidationException.class, blocked.getCause());
		List<ServletRequest> passed = new ArrayList<>();
		filter.doFilter(request("/home", "192.0.2.1", "host", "localhost"), response(), (req, res) -> passed.add(req));
		assertInstanceOf(WAFRequestWrapper.class, passed.get(0));
	}

	@Test
	void tasksReachTheServer() throws Exception
	{
		assertTrue(server.received("/waf/agent/package").get(0).contains("agentPackage="));

		new DiscoveredAppAPISender(agent, agent.getWAFApp()).send();
		assertTrue(server.received("/waf/agent/discoveredApi").get(0).contains("/api/users/${id}"));

		WAFAppAPI home = agent.getWAFApp().getAppAPIConfiguration().getInstance(agent, APIDefinition.PROTOCOL.HTTP).getConfigurations().stream()
				.filter(api -> api.getAPIId() == 1).findFirst().get();
		home.getDBResourceAccesses().add(new DBResourceAccess(new DBResource("users"), false, true, false, false));
		new ResourceAccessNotifier("resource_access", 60000, agent, agent.getWAFApp()).process();
		assertTrue(server.received("/waf/agent/api/resourceAccess").get(0).contains("users"));

		assertFalse(agent.isTorIp("198.51.100.7"));
		new TorIPFetcher("tor_ip_fetch", 60000).process();
		assertTrue(agent.isTorIp("198.51.100.7"));

		assertEquals(List.of("sqlmap", "nikto"), agent.getAttackIndicatorLists().get("bad-agents").getAttackIndicators());
		WAFRequestWrapper behindBalancer = new WAFRequestWrapper(request("/home", "10.0.0.5", "lb_ssl_remote_ip", "192.0.2.44"));
		assertEquals("192.0.2.44", agent.switchIP("10.0.0.5", behindBalancer));
		assertEquals("10.0.0.6", agent.switchIP("10.0.0.6", behindBalancer));
	}
}
