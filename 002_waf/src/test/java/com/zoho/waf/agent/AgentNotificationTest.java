package com.zoho.waf.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.agent.listener.ConfigurationListenerManager;
import com.zoho.waf.util.WAFCommonUtil;

/**
 * An agent started from the server's JSON cache takes a configuration push through
 * ConfigurationListenerManager, live and in its cache.
 */
class AgentNotificationTest
{
	private static File properties;
	private static String sampleProperties;
	private static File appCache;

	@BeforeAll
	static void startFromCache() throws Exception
	{
		File store = Files.createTempDirectory("waf-cache").toFile();
		File appDir = new File(store, "Zoho_WAF/1/sample");
		File agentDir = new File(appDir, InetAddress.getLocalHost().getHostAddress() + "_8080");
		write(new File(store, "Zoho_WAF/1/portal.json"), "{\"PORTAL_ID\":\"1\"}");
		appCache = new File(appDir, "app.json");
		write(appCache, "{\"APP_AUTO_ID\":\"1\",\"NAME\":\"sample\",\"CONFIGURATION\":[{\"NAME\":\"api.security.enable\",\"VALUE\":\"true\"}]}");
		write(new File(appDir, "apiProtection.json"), "{\"API_PROTECTION\":[{\"TYPE\":\"METHOD_PROTECTION\",\"NAME\":\"methods\"}],\"DEFAULT_PROTECTION\":{\"METHOD_PROTECTION\":\"methods\"}}");
		write(new File(appDir, "api.json"), "[{\"PROTOCOL\":\"HTTP\",\"APP_API_AUTO_ID\":\"1\",\"NAME\":\"home\",\"PATH\":\"/home\",\"METHOD\":\"GET\"}]");
		write(new File(agentDir, "agent.json"), "{\"AGENT_ID\":\"a1\",\"PORT\":\"8080\",\"AGENT_ENABLED\":true}");

		properties = new File(WAFCommonUtil.getConfDir(), "waf.properties");
		sampleProperties = FileUtils.readFileToString(properties, StandardCharsets.UTF_8);
		write(properties, "app.name=sample\nportal.id=1\nwaf.config.source=remote\nagent.local.config=" + store.getPath() + "\n");
		WAFAgentProxy.init(new WAFAgentPropertiesConfigImpl(properties.getPath()));
	}

	@AfterAll
	static void restore() throws Exception
	{
		write(properties, sampleProperties);
	}

	private static void write(File file, String content) throws Exception
	{
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
	}

	@Test
	void configurationPushChangesTheAppAndItsCache() throws Exception
	{
		WAFAgentProxy agent = WAFAgentProxy.getInstance();
		assertTrue(agent.isEnabledAPISecurity());
		assertFalse(agent.isApiDiscoveryEnabled());

		assertTrue(ConfigurationListenerManager.parseDataToNotify(
				"[{\"key\":\"APP_CONFIG_ADD\",\"data\":[{\"NAME\":\"app.api.discovery.enable\",\"VALUE\":\"true\"}]}]"));

		assertTrue(agent.isApiDiscoveryEnabled());
		assertTrue(FileUtils.readFileToString(appCache, StandardCharsets.UTF_8).contains("app.api.discovery.enable"));
	}
}
