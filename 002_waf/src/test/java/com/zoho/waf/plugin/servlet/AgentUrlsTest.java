/*
 * Starts the remote agent setup and then the sample web app, and calls the agent's own URLs over
 * HTTP. Plain GETs go through get and status, while signed sends through WAFServerStub.callAgent,
 * signing with the private key from RemoteAgentSetup.serverKeys. Tests compare what an unsigned
 * call gets against a signed one and check the agent's state and cache file after each.
 */
package com.zoho.waf.plugin.servlet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.RemoteAgentSetup;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.sample.SampleWebApp;
import com.zoho.waf.server.stub.WAFServerStub;

/**
 * The agent's own URLs over HTTP, with the sample web app's agent in remote mode against the WAF
 * server stand-in, whose sample data declares them: the server's calls need its signature.
 */
class AgentUrlsTest
{
	/**
	 * Pinned to HTTP/1.1 so the client does not try an HTTP/2 upgrade on plain http.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static Server server;

	/**
	 * The agent setup comes first so the web app's agent starts in remote mode; stop undoes them
	 * in reverse.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		RemoteAgentSetup.start();
		server = SampleWebApp.start("http://127.0.0.1:9");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		RemoteAgentSetup.restore();
	}

	private static <T> HttpResponse<T> get(String pathAndQuery, HttpResponse.BodyHandler<T> body) throws Exception
	{
		return CLIENT.send(HttpRequest.newBuilder(SampleWebApp.uri(server, pathAndQuery)).build(), body);
	}

	private static int status(String pathAndQuery) throws Exception
	{
		return get(pathAndQuery, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	/**
	 * Sends path to the agent signed with the server's private key; configdata may be null when
	 * the call carries none.
	 */
	private static HttpResponse<String> signed(String path, String configdata) throws Exception
	{
		return WAFServerStub.callAgent(SampleWebApp.uri(server, path).toString(), configdata, RemoteAgentSetup.serverKeys.getPrivate());
	}

	@Test
	void captchaAndLearnedApisAnswer() throws Exception
	{
		// Generates a captcha and caches it, so its digest is known when the image URL is
		// requested.
		String digest = CaptchaProvider.generateAndCacheCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA).getCaptchaDigest();
		// The digest is URL-encoded because it travels as a query value.
		HttpResponse<byte[]> captcha = get("/showcaptcha?digest=" + URLEncoder.encode(digest, UTF_8), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, captcha.statusCode());
		assertEquals("image/jpeg", captcha.headers().firstValue("Content-Type").orElse(""));
		// ImageIO.read returns null for bytes it cannot decode, so non-null proves a readable
		// image.
		assertNotNull(ImageIO.read(new ByteArrayInputStream(captcha.body())));
		// A digest with no cached captcha gets 400.
		assertEquals(400, status("/showcaptcha?digest=unknown"));

		// Learned APIs as JSON from one URL and as XML from another, both listing getUser.
		HttpResponse<String> json = signed("/learnedappapi", null);
		assertTrue(json.body().contains("\"NAME\":\"getUser\""), json.body());
		HttpResponse<String> xml = signed("/waf/agent/springAPI", null);
		assertTrue(xml.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
		assertTrue(xml.body().contains("name=\"getUser\""), xml.body());
	}

	@Test
	void onlyTheServersSignedCallsAreApplied() throws Exception
	{
		WAFAgentProxy agent = WAFAgentProxy.getInstance();
		String push = "[{\"key\":\"APP_CONFIG_ADD\",\"data\":[{\"NAME\":\"app.api.discovery.enable\",\"VALUE\":\"true\"}]}]";
		// The same push without a signature is refused with 400 and AUTHENTICATION_FAILED.
		HttpResponse<String> unsigned = get("/zsecagentnotify?configdata=" + URLEncoder.encode(push, UTF_8), HttpResponse.BodyHandlers.ofString());
		assertEquals(400, unsigned.statusCode());
		assertTrue(unsigned.body().contains("AUTHENTICATION_FAILED"), unsigned.body());
		// The refused push changed nothing: API discovery is still off.
		assertFalse(agent.isApiDiscoveryEnabled());
		assertEquals(200, signed("/zsecagentnotify", push).statusCode());
		assertTrue(agent.isApiDiscoveryEnabled());
		// The applied push is also written to the agent's cached app.json.
		File appCache = RemoteAgentSetup.cached("app.json");
		assertTrue(FileUtils.readFileToString(appCache, UTF_8).contains("app.api.discovery.enable"));

		// The cache file written by the signed push is kept after an unsigned clear and removed
		// only by a signed one.
		assertEquals(400, status("/clearLocalCache"));
		assertTrue(appCache.exists());
		assertEquals(200, signed("/clearLocalCache", null).statusCode());
		assertFalse(appCache.exists());
	}
}
