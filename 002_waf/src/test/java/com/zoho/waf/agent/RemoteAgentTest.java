/*
 * Starts WAFFilter once for the class against the stub server, after adding an instrumentation
 * file to the conf directory and an event rule on /home to the served policy. It then checks the
 * registration, the loaded and cached configuration, blocked and passed requests, the event logged
 * for a request, and the server calls the agent's tasks make. Refusals are read from the
 * ServletException the filter throws, whose cause carries the error code.
 */
package com.zoho.waf.agent;

import static com.zoho.waf.agent.RemoteAgentSetup.cached;
import static com.zoho.waf.agent.RemoteAgentSetup.request;
import static com.zoho.waf.agent.RemoteAgentSetup.response;
import static com.zoho.waf.agent.RemoteAgentSetup.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.instrumentation.WAFJavaClass;
import com.zoho.waf.agent.resource.DBResource;
import com.zoho.waf.api.DiscoveredAppAPISender;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionValidator;
import com.zoho.waf.api.resourceaccess.DBResourceAccess;
import com.zoho.waf.api.resourceaccess.ResourceAccessNotifier;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.instrumentation.WAFInstrument;
import com.zoho.waf.internal.transferapi.ZohoLogsTransferAPI;
import com.zoho.waf.plugin.servlet.WAFFilter;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.JSONDataFormat;

/**
 * WAFFilter starting an agent against the WAF server stand-in: registration, load and cache, a
 * fetched policy at work, and the calls the agent's tasks make to the server.
 */
class RemoteAgentTest
{
	private static WAFFilter filter;
	private static WAFAgentProxy agent;

	/**
	 * Instrumentation config in the conf directory, read alongside what the server serves; deleted
	 * by restore.
	 */
	private static final File INSTRUMENTS = new File(WAFCommonUtil.getConfDir(), "waf-instruments.xml");

	@BeforeAll
	static void start() throws Exception
	{
		RemoteAgentSetup.start();
		// Written before init so the agent reads it at start.
		FileUtils.writeStringToFile(INSTRUMENTS, "<zohowafserver><waf-java-instrumentation type=\"byte\"><java-class class-name=\"java.io.FileInputStream\">"
				+ "<java-class-method method-name=\"open\" method-signature=\"(Ljava/lang/String--V\"/></java-class></waf-java-instrumentation></zohowafserver>", StandardCharsets.UTF_8);
		// One more rule in the served policy: an event for each request of the home page with a few headers
		File policies = new File(RemoteAgentSetup.data, "policy.json");
		// The rule must be in the served file before filter.init, when the agent fetches its
		// policies.
		JSONArray data = new JSONArray(RemoteAgentSetup.read(policies));
		data.getJSONObject(0).getJSONArray("RULE").put(new JSONObject("{\"RULE_AUTO_ID\":\"3\",\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"watch\",\"PATH\":\"/home\","
				+ "\"HEADER\":{\"TYPE\":\"MAP\",\"MAX_SIZE\":5},\"ACTION\":[{\"TYPE\":\"EVENT\"}]}"));
		FileUtils.writeStringToFile(policies, data.toString(), StandardCharsets.UTF_8);
		filter = new WAFFilter();
		filter.init(RemoteAgentSetup.filterConfig());
		agent = WAFAgentProxy.getInstance();
	}

	@AfterAll
	static void restore() throws Exception
	{
		RemoteAgentSetup.restore();
		Files.delete(INSTRUMENTS.toPath());
	}

	@Test
	void registersLoadsCachesAndBlocksWithTheFetchedPolicy() throws Exception
	{
		// Every request the stub received at this path; exactly one, carrying appName=sample.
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
		// Per-agent files lie in a directory named from this host's address and _8080, below the
		// app's cache directory.
		String agentDir = InetAddress.getLocalHost().getHostAddress() + "_8080/";
		for(String file : new String[] {"../portal.json", "app.json", "apiProtection.json", "api.json", "policy.json", "javainstrumentation.json", agentDir + "agent.json", agentDir + "agentPackage.json"})
		{
			assertTrue(cached(file).isFile(), file);
		}

		// The fetched policy blocks /admin, and the ValidationException reaches the caller as the
		// ServletException's cause.
		ServletException blocked = assertThrows(ServletException.class, () -> filter.doFilter(request("/admin", "192.0.2.1"), response(), (req, res) -> {}));
		assertInstanceOf(ValidationException.class, blocked.getCause());
		List<ServletRequest> passed = new ArrayList<>();
		filter.doFilter(request("/home", "192.0.2.1", "host", "localhost"), response(), (req, res) -> passed.add(req));
		// An allowed request reaches the chain wrapped in WAFRequestWrapper, unlike with a
		// disabled agent.
		assertInstanceOf(WAFRequestWrapper.class, passed.get(0));
	}

	@Test
	void eventRuleLetsTheRequestOnAndQueuesItsFields() throws Exception
	{
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
		Logger transfer = Logger.getLogger(ZohoLogsTransferAPI.class.getName());
		// The filter queues each record's message; since add returns true on this unbounded queue,
		// the record is logged as well.
		transfer.setFilter(record -> events.add(record.getMessage()));
		List<ServletRequest> passed = new ArrayList<>();
		String logged;
		try
		{
			// The header is sent as Host, and the passed request still answers getHeader("Host")
			// below.
			filter.doFilter(request("/home", "192.0.2.9", "Host", "localhost"), response(), (req, res) -> passed.add(req));
			// other tests' requests of the page may be logged too
			do
			{
				// Each poll waits at most 5 seconds. A null from a wait that runs out ends the
				// loop, and parsing it below then fails the test.
				logged = events.poll(5, TimeUnit.SECONDS);
			}
			while(logged != null && !logged.contains("192.0.2.9"));
		}
		finally
		{
			// Removed in finally so later logging is not queued here.
			transfer.setFilter(null);
		}

		assertEquals(1, passed.size());
		assertEquals("localhost", ((HttpServletRequest) passed.get(0)).getHeader("Host"));
		JSONObject event = new JSONObject(logged);
		assertEquals("/home", event.get("PATH"));
		assertEquals("GET", event.get("METHOD"));
		assertEquals("192.0.2.9", event.get("REMOTE_IP"));
		// 200 is the getStatus answer of the response proxy, so STATUS is read from the response.
		assertEquals(200, event.get("STATUS"));
		assertTrue(event.getLong("CREATED_TIME") > 0, logged);
		assertEquals(agent.getWAFAgent().getIp(), event.get("HOST_IP_ADDRESS"));
	}

	@Test
	void tasksReachTheServer() throws Exception
	{
		// The package report was sent during start; the discovered APIs and resource accesses are
		// sent below by calling the senders directly.
		assertTrue(server.received("/waf/agent/package").get(0).contains("agentPackage="));

		new DiscoveredAppAPISender(agent, agent.getWAFApp()).send();
		// The discovered path is reported with its parameter as ${id}.
		assertTrue(server.received("/waf/agent/discoveredApi").get(0).contains("/api/users/${id}"));

		WAFAppAPI home = agent.getWAFApp().getAppAPIConfiguration().getInstance(agent, APIDefinition.PROTOCOL.HTTP).getConfigurations().stream()
				.filter(api -> api.getAPIId() == 1).findFirst().get();
		// Records a DB access of the resource users on API 1 so the notifier has something to
		// send; process is called directly rather than on the task's schedule.
		home.getDBResourceAccesses().add(new DBResourceAccess(new DBResource("users"), false, true, false, false));
		new ResourceAccessNotifier("resource_access", 60000, agent, agent.getWAFApp()).process();
		assertTrue(server.received("/waf/agent/api/resourceAccess").get(0).contains("users"));

		assertEquals(List.of("sqlmap", "nikto"), agent.getAttackIndicatorLists().get("bad-agents").getAttackIndicators());
		WAFRequestWrapper behindBalancer = new WAFRequestWrapper(request("/home", "10.0.0.5", "lb_ssl_remote_ip", "192.0.2.44"));
		assertEquals("192.0.2.44", agent.switchIP("10.0.0.5", behindBalancer));
		assertEquals("10.0.0.6", agent.switchIP("10.0.0.6", behindBalancer));
	}

	/**
	 * The code of the error that refuses a GET of the path from the address.
	 */
	private static ErrorCode refusal(String path, String remoteAddr)
	{
		// The cause is cast to GeneralException; a refusal with any other cause fails with
		// ClassCastException.
		ServletException refused = assertThrows(ServletException.class, () -> filter.doFilter(request(path, remoteAddr, "host", "localhost"), response(), (req, res) -> {}));
		return ((GeneralException) refused.getCause()).getErrorCode();
	}

	@Test
	void portalRegexNamedByAnAPIChecksItsPathParam() throws Exception
	{
		List<ServletRequest> passed = new ArrayList<>();
		filter.doFilter(request("/api/users/7", "192.0.2.1", "host", "localhost"), response(), (req, res) -> passed.add(req));
		assertEquals(1, passed.size());
		// A path parameter the named regex rejects matches no API, so the refusal is API_NOT_FOUND
		// rather than a parameter error.
		assertEquals(APIValidationErrorCode.API_NOT_FOUND, refusal("/api/users/abc", "192.0.2.1"));
	}

	@Test
	void torAddressIsRefusedRightAfterStart() throws Exception
	{
		// Waits up to 50 × 100 ms, about 5 seconds, for the agent to report the address as Tor;
		// the assertion runs either way.
		for(int i = 0; i < 50 && !agent.isTorIp("198.51.100.7"); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(APIValidationErrorCode.TOR_ACCESS_NOT_ALLOWED, refusal("/home", "198.51.100.7"));
	}

	@Test
	void policyRuleNamingAnAttackIndicatorListBlocks()
	{
		// A policy rule refuses this path, so the code is the validator's action error, not an API
		// one.
		assertEquals(ValidatorErrorCode.ERROR_VALIDATION_ACTION, refusal("/api/secret", "192.0.2.1"));
	}

	@Test
	void instrumentationConfigFromTheServerAndTheConfDirectoryReachesTheLibrary()
	{
		// Class names of the byte instrumentation, in order: the one served first, then the conf
		// file's.
		List<String> classes = WAFInstrument.getInstrumentClasses(WAFInstrument.InstrumentType.BYTE).stream().map(added -> ((WAFJavaClass) added).getClassName()).toList();
		assertEquals(List.of("java.net.Socket", "java.io.FileInputStream"), classes);
	}

	@Test
	void onlyTheInboundLoadBalancersAreTrusted() throws Exception
	{
		// A remote-IP rule with TRUSTED given as the string "true".
		RemoteIPProtectionRule trusted = new RemoteIPProtectionRule(new JSONDataFormat(new JSONObject("{\"NAME\":\"trusted\",\"TRUSTED\":\"true\"}")));
		assertTrue(new RemoteIPProtectionValidator(trusted, new HttpRequest(new JSONDataFormat(new JSONObject().put("REMOTE_IP", "10.0.0.5")))).checkProtection());
		APIValidationException refused = assertThrows(APIValidationException.class,
				() -> new RemoteIPProtectionValidator(trusted, new HttpRequest(new JSONDataFormat(new JSONObject().put("REMOTE_IP", "127.0.0.1")))).checkProtection());
		assertEquals(APIValidationErrorCode.UNTRUSTED_IP_NOT_ALLOWED, refused.getErrorCode());
	}
}
