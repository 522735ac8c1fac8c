package com.zoho.waf.sample;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The sample web app (src/main/webapp) in an embedded Jetty on a free loopback port. It has no
 * WEB-INF/classes, so its class loader gives the test JVM's classes (one agent) and the test classes'
 * folder as the "" resource: WAFCommonUtil.getConfDir() is target/conf, the build's copy of WEB-INF/conf.
 */
public class SampleWebApp
{
	public static Server start(String proxyTarget) throws Exception
	{
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// ProxyServlet's target-url, overriding web.xml's
		File override = File.createTempFile("override-web", ".xml");
		override.deleteOnExit();
		Files.writeString(override.toPath(), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\"><servlet><servlet-name>proxy</servlet-name>"
				+ "<init-param><param-name>target-url</param-name><param-value>" + proxyTarget + "</param-value></init-param></servlet></web-app>");
		webapp.addOverrideDescriptor(override.getPath());
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(webapp);
		server.start();
		return server;
	}

	public static URI uri(Server server, String pathAndQuery)
	{
		return server.getURI().resolve(pathAndQuery);
	}
}
