/*
 * Edits the sample conf before starting WAFFilter: apiProtection.xml gains an authentication rule
 * "iam" and an authorization rule "admins" needing owner or admin, and apis/iam.xml declares two
 * APIs using them. A legacy security.xml and a users file are written to a temp directory and
 * passed as init params, so init loads the V0 rules and the user list. One test reads back how
 * legacy actions were joined to APIs; the other signs fake requests in by ticket cookie. The
 * sample file is saved first and written back after, and iam.xml is deleted.
 */
package com.zoho.waf.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.URLRule;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.util.WAFCommonUtil;

/**
 * WAFFilter started with agentv0-config-file: the legacy V0 rules are joined to the app's APIs,
 * and the zoho_iam provider signs requests in through the legacy security library's stand-in.
 */
class AgentV0SignInTest
{
	private static File apiProtection;
	private static String sampleApiProtection;
	private static File iamApis;
	private static WAFFilter filter;

	@BeforeAll
	static void start() throws Exception
	{
		// Conf files read by the filter at init, so they must be written before init.
		File waf = new File(WAFCommonUtil.getConfDir(), "WAF");
		apiProtection = new File(waf, "apiProtection.xml");
		// Original text kept for restore.
		sampleApiProtection = FileUtils.readFileToString(apiProtection, StandardCharsets.UTF_8);
		// The two protections are inserted just before the default protection; if
		// "<default-protection" is absent, replace adds nothing.
		write(apiProtection, sampleApiProtection.replace("<default-protection",
				"<api-protection type=\"AUTHENTICATION\" name=\"iam\" auth-mode=\"required\" authentication-provider=\"zoho_iam\"/>\n"
				+ "<api-protection type=\"AUTHORIZATION\" name=\"admins\" authorization-provider=\"zoho_iam\" principal=\"user\" permissions=\"owner,admin\"/>\n"
				+ "<default-protection"));
		iamApis = new File(waf, "apis/iam.xml");
		// Both APIs require an IAM_TICKET cookie starting with "t-", which both users' tickets do.
		String cookie = "<cookie name=\"IAM_TICKET\"><value-rule type=\"string\" operator=\"starts_with\" value=\"t-\"/></cookie>";
		// addUser is matched by POST /api/users with op=add and uses both rules; profile needs
		// sign-in only.
		write(iamApis, "<apis>\n"
				+ "<app-http-api app-api-auto-id=\"11\" name=\"profile\" protocol=\"HTTP\" path=\"/api/profile\" method=\"GET\" authentication-rule-name=\"iam\">" + cookie + "</app-http-api>\n"
				+ "<app-http-api app-api-auto-id=\"12\" name=\"addUser\" protocol=\"HTTP\" path=\"/api/users\" method=\"POST\" action-param-name=\"op\" action-param-value=\"add\" authentication-rule-name=\"iam\" authorization-rule-name=\"admins\">" + cookie + "</app-http-api>\n"
				+ "</apis>");
		File dir = Files.createTempDirectory("agentv0").toFile();
		File legacy = new File(dir, "security.xml");
		// /api/users declares a drop action for which no API exists, giving the unjoined entry
		// checked below.
		write(legacy, "<security>\n"
				+ "<url path=\"/api/profile\"><action method=\"GET\"/></url>\n"
				+ "<url path=\"/api/users\" action-param=\"op\"><action method=\"POST\" operation-value=\"add\"/><action method=\"POST\" operation-value=\"drop\"/></url>\n"
				+ "</security>");
		File users = new File(dir, "users.properties");
		// Each line maps a ticket to fields; the test relies on the first being the principal name
		// ("1001" for alice) and the last a role, admin for alice and reader for bob.
		write(users, "t-alice=1001,2001,alice@example.com,1700000000000,admin\nt-bob=1002,2001,bob@example.com,1700000000000,reader\n");
		filter = new WAFFilter();
		// Both files are given as init params, which makes init start the legacy agent.
		filter.init(ServletFakes.filterConfig(Map.of("agentv0-config-file", legacy.getPath(), "iam-users-file", users.getPath())));
	}

	@AfterAll
	static void restore() throws Exception
	{
		write(apiProtection, sampleApiProtection);
		Files.delete(iamApis.toPath());
	}

	private static void write(File file, String content) throws Exception
	{
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
	}

	@Test
	void legacyRulesAreJoinedToTheMatchingAPIs() throws Exception
	{
		// Keyed "method:url?operation", so an action with no operation value gives
		// "GET:/api/profile?null".
		Map<String, Object> joined = new HashMap<>();
		SecurityFilterProperties legacy = (SecurityFilterProperties) WAFAgentProxy.getInstance().getWAFAgentV0().getConfigInstance();
		for(URLRule urlRule : legacy.getAllURLRule()) {
			for(ActionRule actionRule : urlRule.getAllActionRule()) {
				WAFAppHttpAPI api = (WAFAppHttpAPI) actionRule.getAppHttpAPI();
				joined.put(actionRule.getMethod() + ":" + urlRule.getUrl() + "?" + actionRule.getOperationValue(), api != null ? api.getName() : null);
			}
		}
		Map<String, Object> expected = new HashMap<>(Map.of("GET:/api/profile?null", "profile", "POST:/api/users?add", "addUser"));
		// Added separately because Map.of rejects null values.
		expected.put("POST:/api/users?drop", null);
		assertEquals(expected, joined);
	}

	/**
	 * An empty CSV column becomes null: no ticket means no cookie, no op means no params, and no
	 * refusal means the request must pass.
	 */
	@ParameterizedTest
	@CsvSource({
		"GET,  /api/profile, t-alice, ,                      ",
		"GET,  /api/profile,        , , AUTHENTICATION_FAILED",
		"POST, /api/users,   t-alice, add,                   ",
		"POST, /api/users,   t-bob,   add, AUTHORIZATION_FAILED",
	})
	void iamSignInAndRoles(String method, String path, String ticket, String op, APIValidationErrorCode refusal) throws Exception
	{
		WAFRequestWrapper request = ServletFakes.request(method, path, ticket, op != null ? Map.of("op", op) : Map.of());
		if(refusal == null) {
			filter.interceptIngressTraffic(request);
			// alice signed in, so the principal is her first field, "1001".
			assertEquals("1001", request.getUserPrincipal().getName());
			return;
		}
		// No ticket fails sign-in; bob's reader role lacks owner and admin, so addUser fails
		// authorization.
		assertEquals(refusal, assertThrows(APIValidationException.class, () -> filter.interceptIngressTraffic(request)).getErrorCode());
	}
}
