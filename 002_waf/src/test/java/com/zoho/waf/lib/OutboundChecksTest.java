/*
 * Starts an agent from a cached policy list with one egress policy whose three rules block reads
 * under the temp directory's "secret" folder, block files with the "pem" extension and block HTTP
 * requests to "/admin". A JDK HttpServer on a free loopback port serves the outbound calls: it
 * counts every request in hits, records the last one in seen, answers "/moved" with a 302 and
 * anything else with 200 "hello". Tests drive FileAccessWrapper, URLConnectionWrapper and HttpCall
 * against these, then check error codes, what the server saw and how many accesses the current app
 * API stored.
 */
package com.zoho.waf.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.core.rule.HttpResponseRule;
import com.zoho.waf.core.rule.WAFDefaultRuleEngineManager;
import com.zoho.waf.core.type.FormData;
import com.zoho.waf.lib.fileaccess.FileAccessWrapper;
import com.zoho.waf.lib.fileaccess.error.FileErrorCode;
import com.zoho.waf.lib.fileaccess.error.FileException;
import com.zoho.waf.lib.urlconnection.URLConnectionWrapper;
import com.zoho.waf.lib.urlconnection.error.URLConnectionErrorCode;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.util.HttpCall;
import com.zoho.waf.util.format.JSONDataFormat;

/**
 * An application's file reads and outbound HTTP calls through the library wrappers, checked by the
 * egress policies of an agent started from its server cache and recorded on the current API.
 */
class OutboundChecksTest
{
	/**
	 * Canonical path of the temp directory, embedded in the DIRECTORY rule, so it must exist
	 * before the agent is started.
	 */
	private static File dir;
	private static HttpServer server;
	/**
	 * Counts each request the server receives, so a followed redirect adds two; only the outbound
	 * GET test resets and asserts it.
	 */
	private static final AtomicInteger hits = new AtomicInteger();
	// The last request: method, path, Authorization header and body
	private static final AtomicReference<String> seen = new AtomicReference<>();

	/**
	 * The directory is created first because the policy text built next embeds its path.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		dir = Files.createTempDirectory("waf-files").toFile().getCanonicalFile();
		// Rule values: "secret/key.txt" under dir starts with dir + "/secret" and is blocked,
		// "server.pem" has extension "pem" and is blocked, and "open.txt" matches neither; the
		// HTTP_REQUEST rule matches path "/admin" only.
		AgentCache.start("[{\"POLICY_AUTO_ID\":\"1\",\"NAME\":\"egress\",\"ENABLED\":true,\"TRAFFIC\":\"EGRESS\",\"RULE\":["
				+ "{\"TYPE\":\"DISK_FILE\",\"NAME\":\"no-secret\",\"DIRECTORY\":{\"OPERATOR\":\"starts_with\",\"VALUE\":\"" + dir.getPath() + "/secret\"},\"ACTION\":[{\"TYPE\":\"BLOCK\"}]},"
				+ "{\"TYPE\":\"DISK_FILE\",\"NAME\":\"no-pem\",\"FILE_EXTENSION\":{\"OPERATOR\":\"equal_to\",\"VALUE\":\"pem\"},\"ACTION\":[{\"TYPE\":\"BLOCK\"}]},"
				+ "{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"no-admin\",\"PATH\":\"/admin\",\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}]}]", "[]");
		// Port 0 lets the OS pick a free port, read back later through getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			// A missing Authorization header gives null, concatenated as "null", and a GET body is
			// empty, so a plain GET to /ok is recorded as "GET /ok null " with a trailing space.
			seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Redirects go to the "to" query value when present, otherwise to /ok.
			if(exchange.getRequestURI().getPath().equals("/moved"))
			{
				// to the "to" parameter, or to /ok
				String query = exchange.getRequestURI().getQuery();
				// substring(3) drops "to=", so "to=//localhost:8080/ok" sends Location
				// "//localhost:8080/ok".
				exchange.getResponseHeaders().add("Location", query != null && query.startsWith("to=") ? query.substring(3) : "/ok");
				// A length of -1 sends the 302 with no body.
				exchange.sendResponseHeaders(302, -1);
			}
			else
			{
				// "/chunked" declares no length
				byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
				// A length of 0 makes the server use chunked encoding, so "/chunked" gives no
				// Content-Length while other paths declare 5.
				exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().equals("/chunked") ? 0 : body.length);
				exchange.getResponseBody().write(body);
			}
			// Closing ends the exchange, so the client sees the end of each response.
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Puts back the agent state replaced by AgentCache.start before the server goes away.
		AgentCache.restore();
		server.stop(0);
	}

	/**
	 * The app API of the current transaction, where the wrappers store each file and HTTP access.
	 */
	private static WAFAppAPI api()
	{
		return WAFAPITransaction.getInstance().getCurrentAppAPI();
	}

	@Test
	void fileReadIsAllowedAndPoliciesRefuseADirectoryAndAnExtension() throws Exception
	{
		File open = new File(dir, "open.txt");
		File secret = new File(dir, "secret/key.txt");
		File pem = new File(dir, "server.pem");
		AgentCache.write(open, "data");
		AgentCache.write(secret, "key");
		AgentCache.write(pem, "cert");

		// open.txt is neither under "secret" nor a .pem file, so the read passes.
		try(InputStream in = new FileAccessWrapper(open.getPath()).getReadStream())
		{
			assertEquals("data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The refusal comes from getReader itself, before any reader is handed out.
		FileException refused = assertThrows(FileException.class, () -> new FileAccessWrapper(secret).getReader());
		assertEquals(FileErrorCode.INTERCEPT_FAILED, refused.getErrorCode());
		assertEquals(FileErrorCode.INTERCEPT_FAILED, assertThrows(FileException.class, () -> new FileAccessWrapper(pem).getReader()).getErrorCode());
		// Three stored accesses means the two refused reads are recorded along with the allowed
		// one; the call also clears them.
		assertEquals(3, api().getDiskFileResourceAccesses().clearAndGetStoredResourceAccesses(0).size());
	}

	@Test
	void outboundGetIsAllowedFollowsARedirectAndIsRefusedByPolicyOrInternalHost() throws Exception
	{
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Clears accesses and hits left by other tests so the counts of 2 below belong to this
		// test alone.
		api().getAppAPIResourceAccesses().clearAndGetStoredResourceAccesses(0);
		hits.set(0);

		// The true second argument is what lets a loopback URL through; without it the constructor
		// refuses, as checked below.
		HttpURLConnection connection = new URLConnectionWrapper(base + "/moved", true).openURLConnection();
		assertEquals(200, connection.getResponseCode());
		// The connection's URL is the final hop, so following /moved with no query ends at /ok.
		assertEquals("/ok", connection.getURL().getPath());
		assertEquals("hello", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(2, hits.get());
		// One stored access per hop, the 302 and the 200.
		assertEquals(2, api().getAppAPIResourceAccesses().clearAndGetStoredResourceAccesses(0).size());

		// The "/admin" rule refuses at open time, before a request is sent.
		URLConnectionException blocked = assertThrows(URLConnectionException.class, () -> new URLConnectionWrapper(base + "/admin", true).openURLConnection());
		assertEquals(URLConnectionErrorCode.URL_VALIDATION_FAILED, blocked.getErrorCode());
		// Without the second argument the loopback host is refused already in the constructor.
		URLConnectionException internal = assertThrows(URLConnectionException.class, () -> new URLConnectionWrapper(base + "/ok"));
		assertEquals(URLConnectionErrorCode.INTERNAL_HOST_ACCESS_DENIED, internal.getErrorCode());
		// Still 2: neither refused call reached the server.
		assertEquals(2, hits.get());
	}

	@Test
	void bodyPartsGiveTheirContentTypeUnderItsUsualName() throws Exception
	{
		HttpRequest request = new HttpRequest();
		request.setBodyParts(List.of(new FormData("a")));
		// The expected value uses the request's own generated boundary, so it matches whatever
		// boundary was made.
		assertEquals("multipart/form-data; boundary=" + request.getMultiPartFormData().getBoundary(), request.getHeader("Content-Type"));
	}

	@Test
	void redirectToAnotherHostOrProtocolIsCheckedWhateverTheLocationsForm() throws Exception
	{
		int port = server.getAddress().getPort();
		URLConnectionWrapper wrapper = new URLConnectionWrapper("http://127.0.0.1:" + port + "/moved?to=//localhost:" + port + "/ok", true);
		wrapper.addRequestHeader("Authorization", "Basic dXNlcjpwYXNz");
		assertEquals(200, wrapper.openURLConnection().getResponseCode());
		// seen holds the request to /ok, which arrived without the Authorization header set on the
		// first request.
		assertEquals("GET /ok null ", seen.get());
		// the protocol change is not followed
		assertEquals(302, new URLConnectionWrapper("http://127.0.0.1:" + port + "/moved?to=HTTPS://127.0.0.1:" + port + "/ok", true).openURLConnection().getResponseCode());
	}

	@Test
	void responseRuleChecksTheResponse() throws Exception
	{
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The rule blocks any response status of 300 or more, built through the rule engine
		// manager from its JSON form.
		HttpResponseRule noRedirect = (HttpResponseRule) WAFDefaultRuleEngineManager.getInstance().getRuleInstance(new JSONDataFormat(new JSONObject(
				"{\"TYPE\":\"HTTP_RESPONSE\",\"NAME\":\"no-redirect\",\"STATUS\":{\"TYPE\":\"INT\",\"OPERATOR\":\"greater_equal\",\"VALUE\":\"300\"},\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}")));
		URLConnectionWrapper ok = new URLConnectionWrapper(base + "/ok", true);
		ok.setResponseRule(noRedirect);
		// A 200 is below 300, so the rule lets it through.
		assertEquals(200, ok.openURLConnection().getResponseCode());
		URLConnectionWrapper moved = new URLConnectionWrapper(base + "/moved", true);
		moved.setResponseRule(noRedirect);
		// The 302 from /moved meets the rule, and opening fails with URL_VALIDATION_FAILED.
		assertEquals(URLConnectionErrorCode.URL_VALIDATION_FAILED, assertThrows(URLConnectionException.class, moved::openURLConnection).getErrorCode());
	}

	@Test
	void httpCallSendsTheBodyOfALowerCaseMethod() throws Exception
	{
		// Method given in lower case with a form-style body.
		HttpCall call = new HttpCall("http://127.0.0.1:" + server.getAddress().getPort() + "/ok", "post", "a=1");
		assertEquals(200, call.getResponseCode());
		// The server saw an upper-case POST carrying the body "a=1".
		assertEquals("POST /ok null a=1", seen.get());
	}

	@Test
	void responseBodyLimitReachesTheCaller() throws Exception
	{
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		for(String path : new String[] {"/ok", "/chunked"})
		{
			URLConnectionWrapper wrapper = new URLConnectionWrapper(base + path, true);
			// A 3-byte limit is below the 5-byte "hello" body on both paths.
			wrapper.setResponseBodyLengthLimit(3);
			if(path.equals("/ok"))
			{
				// /ok declares Content-Length 5, so the limit is exceeded already at open.
				assertEquals(URLConnectionErrorCode.RESPONSE_BODY_LENGTH_LIMIT_EXCEEDED, assertThrows(URLConnectionException.class, wrapper::openURLConnection).getErrorCode());
			}
			else
			{
				// /chunked declares no length, so opening succeeds and the limit only fails while
				// reading.
				InputStream body = wrapper.openURLConnection().getInputStream();
				assertThrows(IOException.class, body::readAllBytes);
			}
		}
	}
}
