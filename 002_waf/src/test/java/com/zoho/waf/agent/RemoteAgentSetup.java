/*
 * Shared setup for the remote-agent tests. start copies the stub server's sample data to a
 * temporary directory and runs a WAFServerStub on it. It then overwrites conf/waf.properties so
 * the agent loads its configuration from that server and caches it in a new temporary directory.
 * restore stops the server and puts the saved properties back. The other helpers read and edit the
 * served data and cache files, and build servlet requests, responses and a filter config as
 * dynamic proxies.
 */
package com.zoho.waf.agent;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.server.stub.WAFServerStub;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.JSONDataFormat;

/**
 * The WAF server stand-in on a free port, answering from a copy of the sample data
 * (stubs/waf-server), and the agent's waf.properties (in target/conf) pointed at it with a new
 * key pair, the server's new public key and an empty cache; plus the few servlet objects WAFFilter
 * is handed.
 */
public final class RemoteAgentSetup
{
	static final File PROPERTIES = new File(WAFCommonUtil.getConfDir(), "waf.properties");

	/**
	 * Working copy the stub server answers from; tests change it with editData or directly before
	 * the agent asks.
	 */
	static File data;
	/**
	 * Cache directory the agent is pointed at through agent.local.config.
	 */
	static File store;
	static WAFServerStub server;
	public static KeyPair serverKeys;
	/**
	 * Text of waf.properties before start replaced it. start and restore must alternate, since a
	 * second start would save the generated file here instead.
	 */
	private static String sampleProperties;

	private RemoteAgentSetup()
	{
	}

	public static void start() throws Exception
	{
		data = Files.createTempDirectory("waf-server").toFile();
		// The source path is relative to the working directory, so tests must run where
		// ../stubs/waf-server exists.
		FileUtils.copyDirectory(new File("../stubs/waf-server"), data);
		store = Files.createTempDirectory("waf-cache").toFile();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// Two RSA pairs. The stub server gets the public half of keys, and the agent gets its
		// private half as internalrequest.privatekey. serverKeys supplies only its public half, as
		// WAF.publickey.
		KeyPair keys = generator.generateKeyPair();
		serverKeys = generator.generateKeyPair();
		// Port 0 lets the stub take a free port, read back with getPort after start.
		server = new WAFServerStub(0, data, keys.getPublic());
		server.start();
		// Saved before the overwrite below, for restore.
		sampleProperties = FileUtils.readFileToString(PROPERTIES, StandardCharsets.UTF_8);
		// Keys are written as hex of their standard encodings: X.509 for the public keys, PKCS#8
		// for the private one.
		FileUtils.writeStringToFile(PROPERTIES, "app.name=sample\nportal.id=1\nwaf.config.source=remote\nwaf.server.host=http://localhost:" + server.getPort()
				+ "\nagent.local.config=" + store + "\ninternalrequest.privatekey=" + HexFormat.of().formatHex(keys.getPrivate().getEncoded())
				+ "\nWAF.publickey=" + HexFormat.of().formatHex(serverKeys.getPublic().getEncoded()) + "\n", StandardCharsets.UTF_8);
	}

	public static void restore() throws Exception
	{
		server.stop();
		FileUtils.writeStringToFile(PROPERTIES, sampleProperties, StandardCharsets.UTF_8);
	}

	public static File cached(String name)
	{
		// Cache path for portal 1 and app sample, matching the portal.id and app.name written by
		// start; a name beginning with ../ reaches the portal level.
		return new File(store, "Zoho_WAF/1/sample/" + name);
	}

	static String read(File file) throws Exception
	{
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	static void editData(String name, String key, String child, Object value) throws Exception
	{
		JSONObject object = new JSONObject(read(new File(data, name)));
		// Sets one field of one top-level object and rewrites the file, so the server's next
		// answer from it carries the change.
		object.getJSONObject(key).put(child, value);
		FileUtils.writeStringToFile(new File(data, name), object.toString(), StandardCharsets.UTF_8);
	}

	static HttpRequest httpRequest(String path) throws Exception
	{
		// A core request, not a servlet one, for the interceptor: a GET of the path on localhost
		// from 192.0.2.1.
		return new HttpRequest(new JSONDataFormat(new JSONObject().put("DOMAIN", "localhost").put("PATH", path).put("METHOD", "get").put("REMOTE_IP", "192.0.2.1")));
	}

	static FilterConfig filterConfig()
	{
		// With an empty answer map, every init parameter lookup yields null.
		return servletObject(FilterConfig.class, Collections.emptyMap());
	}

	/**
	 * A GET of the path from the address, with the headers (lower-case names) and values given
	 * in pairs.
	 */
	static HttpServletRequest request(String path, String remoteAddr, String... headers)
	{
		// names as the client sent them
		Map<String, String> headerMap = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Names and values are read two at a time; an odd count makes headers[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < headers.length; i += 2)
		{
			headerMap.put(headers[i], headers[i + 1]);
		}
		// Copied into a HashMap because Map.of gives an immutable map, and three more answers are
		// put below.
		Map<String, Object> answers = new java.util.HashMap<>(Map.of("getMethod", "GET", "getRequestURI", path, "getServletPath", path, "getContextPath", "",
				"getRemoteAddr", remoteAddr, "getScheme", "http", "getServerName", "localhost", "getServerPort", 8080, "getProtocol", "HTTP/1.1"));
		answers.put("getRequestURL", new StringBuffer("http://localhost:8080" + path));
		// Names keep the case the caller gave; the proxy turns this set into the Enumeration that
		// getHeaderNames returns.
		answers.put("getHeaderNames", headerMap.keySet());
		answers.put("headers", headerMap);
		return servletObject(HttpServletRequest.class, answers);
	}

	static HttpServletResponse response()
	{
		return servletObject(HttpServletResponse.class, Map.of("getStatus", 200));
	}

	/**
	 * Answers the named methods, a header lookup from "headers", and every other call with an
	 * empty value of its type.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T servletObject(Class<T> type, Map<String, Object> answers)
	{
		return (T) Proxy.newProxyInstance(RemoteAgentSetup.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			// Header lookups lower-case the name. With the case-insensitive map built by request,
			// any case matches; a map given by other callers needs lower-case keys.
			Map<String, String> headers = (Map<String, String>) answers.getOrDefault("headers", Collections.emptyMap());
			switch(method.getName())
			{
				case "getHeader":
					return headers.get(String.valueOf(args[0]).toLowerCase());
				case "getHeaders":
					String value = headers.get(String.valueOf(args[0]).toLowerCase());
					return Collections.enumeration(value != null ? Collections.singletonList(value) : Collections.emptyList());
				case "getParameterMap":
					return Collections.emptyMap();
				// Identity-based hashCode and equals let a proxy be used as a map key or compared
				// like an ordinary object.
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				default:
					break;
			}
			Object answer = answers.get(method.getName());
			// A collection answer for a method returning Enumeration, such as getHeaderNames, is
			// wrapped.
			if(answer instanceof java.util.Collection && method.getReturnType() == java.util.Enumeration.class)
			{
				return Collections.enumeration((java.util.Collection<?>) answer);
			}
			if(answer != null)
			{
				return answer;
			}
			// Unnamed methods get false, 0, 0L, an empty Enumeration or an empty list by return
			// type, and otherwise null. Any other primitive return type, such as short or double,
			// must be in answers, since a proxy turns a null for a primitive into a
			// NullPointerException.
			Class<?> returnType = method.getReturnType();
			if(returnType == boolean.class)
			{
				return false;
			}
			if(returnType == int.class || returnType == long.class)
			{
				return returnType == int.class ? (Object) 0 : (Object) 0L;
			}
			if(returnType == java.util.Enumeration.class)
			{
				return Collections.emptyEnumeration();
			}
			if(java.util.Collection.class.isAssignableFrom(returnType))
			{
				return Collections.emptyList();
			}
			return null;
		});
	}
}
