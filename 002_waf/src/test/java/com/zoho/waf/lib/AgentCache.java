/*
 * Prepares the agent of the test JVM from a temporary JSON cache laid out as the server writes it.
 * start writes the portal, app, protection, API, policy, instrumentation and agent files, and
 * points the conf dir's waf.properties at the cache with the remote source. It then initialises
 * the agent proxy from that file and makes the single declared API the current one. The previous
 * waf.properties text is kept in a static field so that restore can write it back; start must run
 * before restore.
 */
package com.zoho.waf.lib;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentPropertiesConfigImpl;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.util.WAFCommonUtil;

/**
 * Starts the agent of the test JVM from a server JSON cache (waf.config.source=remote) holding an
 * app, one API with resource access discovery, the given policies and instrumentation config, and
 * makes that API the current one, as the filter does for a request.
 */
final class AgentCache
{
	/**
	 * Both fields are set by start; restore relies on them.
	 */
	private static File properties;
	private static String sampleProperties;

	private AgentCache()
	{
	}

	static void start(String policies, String instrumentation) throws Exception
	{
		File store = Files.createTempDirectory("waf-cache").toFile();
		File appDir = new File(store, "Zoho_WAF/1/sample");
		write(new File(store, "Zoho_WAF/1/portal.json"), "{\"PORTAL_ID\":\"1\"}");
		write(new File(appDir, "app.json"), "{\"APP_AUTO_ID\":\"1\",\"NAME\":\"sample\"}");
		// Declares one method protection named methods and makes it the default.
		write(new File(appDir, "apiProtection.json"), "{\"API_PROTECTION\":[{\"TYPE\":\"METHOD_PROTECTION\",\"NAME\":\"methods\"}],\"DEFAULT_PROTECTION\":{\"METHOD_PROTECTION\":\"methods\"}}");
		// The only HTTP API, GET /home, has resource access discovery enabled.
		write(new File(appDir, "api.json"), "[{\"PROTOCOL\":\"HTTP\",\"APP_API_AUTO_ID\":\"1\",\"NAME\":\"home\",\"PATH\":\"/home\",\"METHOD\":\"GET\",\"RESOURCE_ACCESS_DISCOVERY_ENABLED\":true}]");
		write(new File(appDir, "policy.json"), policies);
		write(new File(appDir, "javainstrumentation.json"), instrumentation);
		write(new File(appDir, InetAddress.getLocalHost().getHostAddress() + "_8080/agent.json"), "{\"AGENT_ID\":\"a1\",\"PORT\":\"8080\",\"AGENT_ENABLED\":true}");

		properties = new File(WAFCommonUtil.getConfDir(), "waf.properties");
		sampleProperties = FileUtils.readFileToString(properties, StandardCharsets.UTF_8);
		// Replaces the properties file entirely, so any setting not listed here is absent until
		// restore.
		write(properties, "app.name=sample\nportal.id=1\nwaf.config.source=remote\nagent.local.config=" + store.getPath() + "\n");
		WAFAgentProxy.init(new WAFAgentPropertiesConfigImpl(properties.getPath()));
		// The cache declares one HTTP API, so the iterator's first entry is /home; making it
		// current lets hooks record against it as they would during a filtered request.
		WAFAPITransaction.getInstance().setCurrentAppAPI(WAFAgentProxy.getInstance().getWAFApp().getAppAPIConfiguration().getProtocolConfiguration(APIDefinition.PROTOCOL.HTTP).getAPIs().iterator().next());
	}

	static void restore() throws Exception
	{
		write(properties, sampleProperties);
	}

	static void write(File file, String content) throws Exception
	{
		// Writes UTF-8 text; commons-io creates missing parent directories, which the nested cache
		// paths need.
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
	}
}
