package com.zoho.waf.plugin.servlet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.sample.SampleWebApp;
import com.zoho.waf.util.WAFCommonUtil;

/**
 * The agent's own URLs over HTTP, with the sample web app's agent started from a WAF server's JSON
 * cache (remote mode), where a configuration push is applied.
 */
class AgentUrlsTest
{
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static File properties;
	private static String sampleProperties;
	private static File appCache;
	private static Server server;

	@BeforeAll
	static void start() throws Exception
	{
		File store = Files.createTempDirectory("waf-cache").toFile();
		File appDir = new File(store, "Zoho_WAF/1/sample");
		write(new File(store, "Zoho_WAF/1/portal.json"), "{\"PORTAL_ID\":\"1\"}");
		appCache = new File(appDir, "app.json");
		write(appCache, "{\"APP_AUTO_ID\":\"1\",\"NAME\":\"sample\",\"CONFIGURATION\":[{\"NAME\":\"api.security.enable\",\"VALUE\":\"true\"}]}");
		write(new File(appDir, "apiProtection.json"), "{\"API_PROTECTION\":[{\"TYPE\":\"METHOD_PROTECTION\",\"NAME\":\"methods\"}],\"DEFAULT_PROTECTION\":{\"METHOD_PROTECTION\":\"methods\"}}");
		write(new File(appDir, "api.json"), "[{\"PROTOCOL\":\"HTTP\",\"APP_API_AUTO_ID\":\"1\",\"NAME\":\"allUsers\",\"PATH\":\"/api/users\",\"METHOD\":\"GET\"}]");
		write(new File(appDir, InetAddress.getLocalHost().getHostAddress() + "_8080/agent.json"), "{\"AGENT_ID\":\"a1\",\"PORT\":\"8080\",\"AGENT_ENABLED\":true}");

		properties = new File(WAFCommonUtil.getConfDir(), "waf.properties");
		sampleProperties = FileUtils.readFileToString(properties, UTF_8);
		write(properties, "app.name=sample\nportal.id=1\nwaf.config.source=remote\nagent.local.config=" + store.getPath() + "\n");
		server = SampleWebApp.start("http://127.0.0.1:9");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		write(properties, sampleProperties);
	}

	private static void write(File file, String content) throws Exception
	{
		FileUtils.writeStringToFile(file, content, UTF_8);
	}

	private static <T> HttpResponse<T> get(String pathAndQuery, HttpResponse.BodyHandler<T> body) throws Exception
	{
		return CLIENT.send(HttpRequest.newBuilder(SampleWebApp.uri(server, pathAndQuery)).build(), body);
	}

	private static int status(String pathAndQuery) throws Exception
	{
		return get(pathAndQuery, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	void captchaAndLearnedApisAnswer() throws Exception
	{
		String digest = CaptchaProvider.generateAndCacheCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA).getCaptchaDigest();
		HttpResponse<byte[]> captcha = get("/showcaptcha?digest=" + URLEncoder.encode(digest, UTF_8), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, captcha.statusCode());
		assertEquals("image/jpeg", captcha.headers().firstValue("Content-Type").orElse(""));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(captcha.body())));
		assertEquals(400, status("/showcaptcha?digest=unknown"));

		HttpResponse<String> json = get("/learnedappapi", HttpResponse.BodyHandlers.ofString());
		assertEquals("allUsers", new JSONArray(json.body()).getJSONObject(0).getString("NAME"));
		HttpResponse<String> xml = get("/waf/agent/springAPI", HttpResponse.BodyHandlers.ofString());
		assertTrue(xml.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
		assertTrue(xml.body().contains("name=\"allUsers\""), xml.body());
	}

	@Test
	void notifyAppliesAChangeAndTheCacheIsCleared() throws Exception
	{
		// The cached app declares no headers: the client's are extra until the push allows them
		assertEquals(400, status("/api/users"));
		String push = "[{\"key\":\"APP_CONFIG_ADD\",\"data\":[{\"NAME\":\"api.http.request.extraheader.allow\",\"VALUE\":\"true\"}]}]";
		assertEquals(200, status("/zsecagentnotify?configdata=" + URLEncoder.encode(push, UTF_8)));
		assertEquals(200, status("/api/users"));
		assertTrue(FileUtils.readFileToString(appCache, UTF_8).contains("api.http.request.extraheader.allow"));

		assertEquals(200, status("/clearLocalCache"));
		assertFalse(appCache.exists());
	}
}
