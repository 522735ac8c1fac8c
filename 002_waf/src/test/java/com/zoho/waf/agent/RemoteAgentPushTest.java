/*
 * Starts an agent against the stub server through WAFHttpAccessInterceptor, then feeds
 * configuration pushes straight to ConfigurationListenerManager.parseDataToNotify. Each change is
 * checked twice: in the live agent, by its getters or by running requests through the interceptor,
 * and in the cache files RemoteAgentSetup points the agent at. All tests share one agent, so each
 * push stays in force for any test that runs after it.
 */
package com.zoho.waf.agent;

import static com.zoho.waf.agent.RemoteAgentSetup.cached;
import static com.zoho.waf.agent.RemoteAgentSetup.httpRequest;
import static com.zoho.waf.agent.RemoteAgentSetup.read;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.zoho.waf.agent.http.WAFHttpAccessInterceptor;
import com.zoho.waf.agent.listener.ConfigurationListenerManager;
import com.zoho.waf.api.http.WAFAppHttpAPIComponent;
import com.zoho.waf.api.protection.CORSAPIProtectionRule;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.util.AppAPIUtil;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Configuration pushes, as /zsecagentnotify hands them to ConfigurationListenerManager, change an
 * agent loaded from the WAF server stand-in live and in its cache.
 */
class RemoteAgentPushTest
{
	/**
	 * Tail of a rule body: an HTTP request rule whose only action is to block; callers prefix it
	 * with the ids, name and path.
	 */
	private static final String RULE = "\"TYPE\":\"HTTP_REQUEST\",\"ACTION\":[{\"TYPE\":\"BLOCK\"}]";

	private static WAFAgentProxy agent;
	private static WAFHttpAccessInterceptor policies;

	@BeforeAll
	static void start() throws Exception
	{
		RemoteAgentSetup.start();
		policies = new WAFHttpAccessInterceptor();
		// Initialising the interceptor starts the agent, which getInstance then returns.
		policies.init(new WAFAgentPropertiesConfigImpl(RemoteAgentSetup.PROPERTIES.getPath()));
		agent = WAFAgentProxy.getInstance();
	}

	@AfterAll
	static void restore() throws Exception
	{
		RemoteAgentSetup.restore();
	}

	private static void push(String key, String data)
	{
		// Wraps the data in the notify format, an array holding one {key, data} entry, and fails
		// the test, naming the key, if the manager does not accept it.
		assertTrue(ConfigurationListenerManager.parseDataToNotify("[{\"key\":\"" + key + "\",\"data\":[" + data + "]}]"), key);
	}

	/**
	 * True when the interceptor refuses a GET of the path with a ValidationException; any other
	 * exception propagates and fails the test.
	 */
	private static boolean blocks(String path) throws Exception
	{
		try
		{
			policies.interceptIngressTraffic(httpRequest(path));
			return false;
		}
		catch(ValidationException e)
		{
			return true;
		}
	}

	@Test
	void policyAndRulePushes() throws Exception
	{
		// Policy 2 is new and blocks /secret. Rule 1 of policy 1 is moved to /root, so /admin
		// stops being blocked. Rule 3 adds /debug to policy 1.
		push("POLICY_ADD", "{\"POLICY_AUTO_ID\":\"2\",\"NAME\":\"no-secret\",\"ENABLED\":true,\"TRAFFIC\":\"INGRESS\",\"RULE\":[{\"RULE_AUTO_ID\":\"2\",\"NAME\":\"secret\",\"PATH\":\"/secret\"," + RULE + "}]}");
		push("RULE_MODIFY", "{\"POLICY_AUTO_ID\":\"1\",\"RULE_AUTO_ID\":\"1\",\"NAME\":\"admin\",\"PATH\":\"/root\"," + RULE + "}");
		push("RULE_ADD", "{\"POLICY_AUTO_ID\":\"1\",\"RULE_AUTO_ID\":\"3\",\"NAME\":\"debug\",\"PATH\":\"/debug\"," + RULE + "}");
		assertTrue(blocks("/secret") && blocks("/root") && blocks("/debug"));
		assertFalse(blocks("/admin"));

		push("RULE_DELETE", "{\"POLICY_AUTO_ID\":\"1\",\"RULE_AUTO_ID\":\"3\",\"NAME\":\"debug\",\"PATH\":\"/debug\"," + RULE + "}");
		// This policy modify carries no RULE list, yet /root still blocks afterwards, so modifying
		// a policy keeps its rules.
		push("POLICY_MODIFY", "{\"POLICY_AUTO_ID\":\"1\",\"NAME\":\"renamed\",\"ENABLED\":true,\"TRAFFIC\":\"INGRESS\"}");
		push("POLICY_DELETE", "{\"POLICY_AUTO_ID\":\"2\",\"NAME\":\"no-secret\",\"TRAFFIC\":\"INGRESS\"}");
		assertTrue(blocks("/root"));
		assertFalse(blocks("/secret") || blocks("/debug"));
		// The policy cache holds the new name and only the rule paths still in force.
		String cache = read(cached("policy.json"));
		assertTrue(cache.contains("renamed") && cache.contains("/root") && !cache.contains("/secret") && !cache.contains("/debug"), cache);
	}

	@Test
	void apiAndProtectionPushes() throws Exception
	{
		// API 3 is added at /about, then moved to /info with a content-length header, and API 1 at
		// /home is removed; /api/users is untouched.
		push("API_ADD", "{\"PROTOCOL\":\"HTTP\",\"APP_API_AUTO_ID\":\"3\",\"NAME\":\"about\",\"PATH\":\"/about\",\"METHOD\":\"GET\"}");
		push("API_MODIFY", "{\"PROTOCOL\":\"HTTP\",\"APP_API_AUTO_ID\":\"3\",\"NAME\":\"about\",\"PATH\":\"/info\",\"METHOD\":\"GET\",\"REQ_HEADER\":[{\"NAME\":\"content-length\"}]}");
		push("API_DELETE", "{\"PROTOCOL\":\"HTTP\",\"APP_API_AUTO_ID\":\"1\",\"NAME\":\"home\",\"PATH\":\"/home\",\"METHOD\":\"GET\"}");
		// The same checks run on the live API set serialised to JSON and on the cached api.json.
		for(String apis : new String[] {AppAPIUtil.toJSONArray(agent.getWAFApp().getAppAPIConfiguration()).toString(), read(cached("api.json"))})
		{
			assertTrue(apis.contains("/info") && apis.contains("content-length") && apis.contains("/api/users") && !apis.contains("/about") && !apis.contains("/home"), apis);
		}

		push("APP_API_PROTECTION_ADD", "{\"TYPE\":\"HSTS_PROTECTION\",\"NAME\":\"hsts\"}");
		push("APP_API_PROTECTION_MODIFY", "{\"TYPE\":\"HSTS_PROTECTION\",\"NAME\":\"hsts\",\"HSTS_REDIRECT\":true}");
		// With a NAME, the default-protection push makes hsts the HSTS default; the push without a
		// NAME clears the path-traversal default.
		push("APP_DEFAULT_PROTECTION", "{\"TYPE\":\"HSTS_PROTECTION\",\"NAME\":\"hsts\"}");
		push("APP_DEFAULT_PROTECTION", "{\"TYPE\":\"PATH_TRAVERSAL_PROTECTION\"}");
		push("APP_API_PROTECTION_DELETE", "{\"TYPE\":\"PATH_TRAVERSAL_PROTECTION\",\"NAME\":\"traversal\"}");
		assertTrue(((HSTSAPIProtectionRule) agent.getWAFApp().getAPIProtectionRule("hsts")).isHSTSRedirect());
		assertEquals("hsts", agent.getDefaultProtections().getHstsProtectionRule().getName());
		assertNull(agent.getDefaultProtections().getPathTraversalProtectionRule());
		assertNull(agent.getWAFApp().getAPIProtectionRule("traversal"));
		JSONObject cache = new JSONObject(read(cached("apiProtection.json")));
		// similar compares content regardless of key order, so the default map must hold exactly
		// these three type-to-name entries.
		assertTrue(new JSONObject("{\"HSTS_PROTECTION\":\"hsts\",\"METHOD_PROTECTION\":\"methods\",\"REMOTE_IP_PROTECTION\":\"no-tor\"}").similar(cache.getJSONObject("DEFAULT_PROTECTION")));
		assertFalse(cache.toString().contains("traversal"));
	}

	/**
	 * A modified method or remote-IP protection takes all of its new settings, and its data keeps
	 * the settings that are on.
	 */
	@Test
	void protectionModifyReplacesEverySetting() throws Exception
	{
		// Each modify names only the settings it turns on: method override with DELETE for
		// methods, and Tor blocking plus the internal flag for no-tor, whose string "true" values
		// read as true.
		push("APP_API_PROTECTION_MODIFY", "{\"TYPE\":\"METHOD_PROTECTION\",\"NAME\":\"methods\",\"ALLOW_XHTTP_METHOD_OVERRIDE\":true,\"HTTP_OVERRIDE_METHODS\":\"DELETE\"}");
		push("APP_API_PROTECTION_MODIFY", "{\"TYPE\":\"REMOTE_IP_PROTECTION\",\"NAME\":\"no-tor\",\"BLOCK_TOR_ACCESS\":\"true\",\"INTERNAL\":\"true\"}");
		push("APP_API_PROTECTION_ADD", "{\"TYPE\":\"CORS_PROTECTION\",\"NAME\":\"cors\",\"COMMIT_PREFLIGHT\":false}");
		HttpMethodProtectionRule methods = (HttpMethodProtectionRule) agent.getWAFApp().getAPIProtectionRule("methods");
		RemoteIPProtectionRule noTor = (RemoteIPProtectionRule) agent.getWAFApp().getAPIProtectionRule("no-tor");
		CORSAPIProtectionRule cors = (CORSAPIProtectionRule) agent.getWAFApp().getAPIProtectionRule("cors");
		// The last two checks rebuild a rule from its own getData output, so they test what the
		// data keeps, not only the live fields.
		assertAll(() -> assertTrue(methods.isAllowHttpMethodOverride()),
				() -> assertEquals(Set.of("DELETE"), methods.getHttpOverrideMethods()),
				() -> assertTrue(noTor.isInternal()),
				() -> assertTrue(new RemoteIPProtectionRule(noTor.getData(FormatFactory.JSON)).isBlockTorAccess()),
				() -> assertFalse(new CORSAPIProtectionRule(cors.getData(FormatFactory.JSON)).isCommitPreFlight()));
	}

	@Test
	void regexAndConfigurationPushes() throws Exception
	{
		// hex is added lower-case and modified to upper-case, so "FF" matching and "ff" not
		// matching shows the modify replaced the pattern.
		push("APP_REGEX_ADD", "{\"NAME\":\"hex\",\"VALUE\":\"[0-9a-f]+\",\"ID\":\"3\"}");
		push("APP_REGEX_MODIFY", "{\"NAME\":\"hex\",\"VALUE\":\"[0-9A-F]+\",\"ID\":\"3\"}");
		push("APP_REGEX_DELETE", "{\"NAME\":\"word\",\"VALUE\":\"[a-z]+\",\"ID\":\"2\"}");
		push("PORTAL_REGEX_ADD", "{\"NAME\":\"year\",\"VALUE\":\"[0-9]{4}\",\"ID\":\"4\"}");
		push("APP_CONFIG_ADD", "{\"NAME\":\"app.api.discovery.enable\",\"VALUE\":\"true\"}");
		// Checked here, before the modify below turns discovery back off.
		assertTrue(agent.isApiDiscoveryEnabled());
		push("APP_CONFIG_MODIFY", "{\"NAME\":\"app.api.discovery.enable\",\"VALUE\":\"false\"}");
		// Once api.security.enable is deleted, API security reads as off, as asserted below.
		push("APP_CONFIG_DELETE", "{\"NAME\":\"api.security.enable\",\"VALUE\":\"true\"}");

		assertAll(() -> assertTrue(agent.getWAFAppRegex("hex").matcher("FF").matches()),
				() -> assertFalse(agent.getWAFAppRegex("hex").matcher("ff").matches()),
				() -> assertNull(agent.getWAFAppRegex("word")),
				() -> assertTrue(agent.getWAFPortalRegex("year").matcher("2024").matches()),
				() -> assertFalse(agent.isApiDiscoveryEnabled()),
				() -> assertFalse(agent.isEnabledAPISecurity()));
		String app = read(cached("app.json"));
		assertTrue(app.contains("[0-9A-F]+") && !app.contains("[a-z]+") && app.contains("app.api.discovery.enable") && !app.contains("api.security.enable"), app);
		// portal.json sits one directory above the app's cache directory.
		assertTrue(read(cached("../portal.json")).contains("[0-9]{4}"));
	}

	/**
	 * Adding, changing and removing a default header, parameter or cookie leaves the others.
	 */
	@ParameterizedTest
	@CsvSource({"APP_DEFAULT_REQ_HEADER, host, user-agent", "APP_DEFAULT_PARAM, lang, lang", "APP_DEFAULT_COOKIE, session, session"})
	void defaultComponentPushes(String key, String kept, String changed) throws Exception
	{
		// Picks the getter from the key's suffix: HEADER, PARAM, otherwise cookie. In each CSV
		// row, kept names a default that must survive and changed names one the modify rewrites;
		// only the header row uses two different names, host and user-agent.
		Function<String, WAFAppHttpAPIComponent> defaults = name -> key.endsWith("HEADER") ? agent.getDefaultHeader(name)
				: key.endsWith("PARAM") ? agent.getDefaultParameter(name) : agent.getDefaultCookie(name);
		push(key + "_ADD", "{\"NAME\":\"extra\"}");
		// The modify gives the changed default a string value rule of a,b, read back below through
		// the rule's JSON data.
		push(key + "_MODIFY", "{\"NAME\":\"" + changed + "\",\"VALUE_RULE\":{\"TYPE\":\"string\",\"OPERATOR\":\"in\",\"VALUE\":\"a,b\"}}");
		assertNotNull(defaults.apply("extra"));
		push(key + "_DELETE", "{\"NAME\":\"extra\"}");

		assertNull(defaults.apply("extra"));
		assertNotNull(defaults.apply(kept));
		assertEquals("a,b", defaults.apply(changed).getValueRule().getData(com.zoho.waf.util.format.FormatFactory.JSON).getString("VALUE"));
		String app = read(cached("app.json"));
		// content-length must still be in app.json, so header pushes leave the separately held
		// content-length default alone.
		assertTrue(app.contains("\"" + kept + "\"") && app.contains("a,b") && !app.contains("extra") && app.contains("content-length"), app);
	}

	/**
	 * The content-length default, which the app holds apart from the other default headers.
	 */
	@Test
	void defaultContentLengthPushes() throws Exception
	{
		// %s fills the upper bound of the content-length range: 10 for the modify, 1000 for the
		// later re-add.
		String range = "{\"NAME\":\"content-length\",\"VALUE_RULE\":{\"TYPE\":\"int\",\"OPERATOR\":\"range\",\"RANGE\":\"0-%s\"}}";
		push("APP_DEFAULT_REQ_HEADER_MODIFY", String.format(range, "10"));
		assertEquals("0-10", agent.getDefaultContentLengthHeader().getValueRule().getData(com.zoho.waf.util.format.FormatFactory.JSON).getString("RANGE"));
		assertTrue(read(cached("app.json")).contains("0-10") && !read(cached("app.json")).contains("0-1000"));
		// After the delete, the getter returns null and the header is gone from app.json. The
		// final add puts the default back, which defaultComponentPushes expects to find cached.
		push("APP_DEFAULT_REQ_HEADER_DELETE", "{\"NAME\":\"content-length\"}");
		assertNull(agent.getDefaultContentLengthHeader());
		assertFalse(read(cached("app.json")).contains("content-length"));
		push("APP_DEFAULT_REQ_HEADER_ADD", String.format(range, "1000"));
		assertNotNull(agent.getDefaultContentLengthHeader());
	}
}
