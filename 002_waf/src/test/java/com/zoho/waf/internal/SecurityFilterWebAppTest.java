/*
 * Runs the sample web app in an embedded Jetty server on a free loopback port, with a test web.xml
 * that names SecurityFilter, and sends real HTTP requests to it through the JDK client. Before the
 * server starts, the sample conf's apiProtection.xml is saved and replaced, and a test API file is
 * copied in. After all tests the server stops, the saved bytes are written back and the copied API
 * file is deleted. Refused requests answer with a JSON body, and the tests compare its code field.
 */
package com.zoho.waf.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.util.WAFCommonUtil;

/**
 * A web.xml naming SecurityFilter instead of WAFFilter: the agent starts from the filter's
 * init-params and filters requests as WAFFilter does. The sample conf gets, for the time of the
 * test, the protections and IAM APIs of src/test/resources/securityfilter/WAF.
 */
class SecurityFilterWebAppTest
{
	/**
	 * Forces HTTP/1.1, so the client does not try to upgrade the plain-HTTP connection.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static final Path TEST_WAF = Path.of("src/test/resources/securityfilter/WAF");
	private static Path waf;
	private static byte[] sampleProtections;
	private static Server server;

	@BeforeAll
	static void start() throws Exception
	{
		waf = WAFCommonUtil.getConfDir().toPath().resolve("WAF");
		// The original bytes are kept so that stop can restore the sample conf exactly.
		sampleProtections = Files.readAllBytes(waf.resolve("apiProtection.xml"));
		Files.copy(TEST_WAF.resolve("apiProtection.xml"), waf.resolve("apiProtection.xml"), StandardCopyOption.REPLACE_EXISTING);
		// stop deletes this file rather than restoring earlier content.
		Files.copy(TEST_WAF.resolve("iam.xml"), waf.resolve("apis/iam.xml"), StandardCopyOption.REPLACE_EXISTING);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setDescriptor("src/test/resources/securityfilter/web.xml");
		// Port 0 lets the system pick a free port, which requests read back through getURI.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(webapp);
		server.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		Files.write(waf.resolve("apiProtection.xml"), sampleProtections);
		Files.delete(waf.resolve("apis/iam.xml"));
	}

	private static HttpRequest.Builder request(String pathAndQuery)
	{
		// Resolving against the server URI means the tests never need to know the chosen port.
		return HttpRequest.newBuilder(server.getURI().resolve(pathAndQuery));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String code(HttpResponse<String> refused)
	{
		// Valid only for refused responses whose body is JSON with a code field.
		return new JSONObject(refused.body()).getString("code");
	}

	@Test
	void securityFilterPassesDeclaredAndRefusesUndeclaredApis() throws Exception
	{
		HttpResponse<String> declared = send(request("/api/users?limit=3"));
		HttpResponse<String> undeclared = send(request("/api/unknown"));

		assertTrue(WAFAgentProxy.getInstance() instanceof SecurityFilterProperties);
		assertEquals(200, declared.statusCode());
		// An undeclared API is refused with 404 and the API_NOT_FOUND code.
		assertEquals(404, undeclared.statusCode());
		assertEquals("API_NOT_FOUND", code(undeclared));
	}

	@Test
	void iamSignInWithTheLegacyConfiguration() throws Exception
	{
		// A known ticket signs in, and an unknown one is refused with AUTHENTICATION_FAILED.
		assertEquals(200, send(request("/api/profile").header("Cookie", "IAM_TICKET=t-alice")).statusCode());
		assertEquals("AUTHENTICATION_FAILED", code(send(request("/api/profile").header("Cookie", "IAM_TICKET=t-mallory"))));
	}

	@Test
	void csrfTokenIsIssuedOnAReadAndAskedOnAWrite() throws Exception
	{
		HttpResponse<String> read = send(request("/api/orders").header("Cookie", "IAM_TICKET=t-alice"));
		assertEquals(200, read.statusCode());
		// Keeps only the hex value of _csrf_cookie from the first Set-Cookie header; if that
		// header is missing, the string stays empty.
		String token = read.headers().firstValue("Set-Cookie").orElse("").replaceAll("^_csrf_cookie=([0-9a-f]+);.*", "$1");

		HttpRequest.Builder write = request("/api/orders").header("Content-Type", "application/x-www-form-urlencoded");
		// copy keeps the URI and content type, so this request can carry its own cookie; here the
		// cookie and the form parameter hold the same token.
		assertEquals(200, send(write.copy().header("Cookie", "IAM_TICKET=t-alice; _csrf_cookie=" + token)
				.POST(HttpRequest.BodyPublishers.ofString("_csrf_param=" + token))).statusCode());
		// Without the CSRF cookie, the same form value is refused with CSRF_TOKEN_NOT_FOUND.
		assertEquals("CSRF_TOKEN_NOT_FOUND", code(send(write.header("Cookie", "IAM_TICKET=t-alice").POST(HttpRequest.BodyPublishers.ofString("_csrf_param=" + token)))));
	}

	@Test
	void methodOverrideIsJudgedByTheMethodProtectionAlone() throws Exception
	{
		// A POST with an override header for DELETE must answer 200 with id 7 in its body.
		HttpResponse<String> deleted = send(request("/api/users/7").header("X-Http-Method-Override", "DELETE").POST(HttpRequest.BodyPublishers.noBody()));
		assertEquals(200, deleted.statusCode());
		assertEquals("7", new JSONObject(deleted.body()).getString("id"));
	}
}
