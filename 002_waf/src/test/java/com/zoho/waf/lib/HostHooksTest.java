/*
 * Starts the agent through AgentCache with one egress policy that blocks file paths under a secret
 * folder and HTTP requests to /admin, then calls the host hooks directly. File hooks get the key
 * names each one reads, and a refusal comes out as WAFInstrumentClassException wrapping the hook's
 * own cause. The URL connection hook is checked against a local HTTP server whose hit counter must
 * stay at zero. The persistence interceptor is checked by reading the tables recorded on the
 * current API.
 */
package com.zoho.waf.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.sun.net.httpserver.HttpServer;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.internal.interceptor.WAFMickeyPersistentInterceptor;
import com.zoho.waf.lib.fileaccess.JavaFileAccessAfterInterceptor;
import com.zoho.waf.lib.fileaccess.JavaFileAccessBeforeInterceptor;
import com.zoho.waf.lib.fileaccess.WAFFileAccess;
import com.zoho.waf.lib.fileaccess.error.FileException;
import com.zoho.waf.lib.urlconnection.WAFHttpURLConnection;

/**
 * The plug-ins a host framework calls, as it calls them: the instrumentation hooks (call(map))
 * and the persistence interceptor (process(request)).
 */
class HostHooksTest
{
	private static File dir;
	private static HttpServer server;
	/**
	 * Counts the requests the local server receives; the URL hook test expects none.
	 */
	private static final AtomicInteger hits = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception
	{
		// The canonical form is used both in the policy prefix and in the paths passed to the
		// hooks, so the two spell the directory alike.
		dir = Files.createTempDirectory("waf-files").toFile().getCanonicalFile();
		// DISK_FILE blocks any directory starting with dir/secret, and HTTP_REQUEST blocks the
		// path /admin; the instrumentation entry names Socket.connect.
		AgentCache.start("[{\"POLICY_AUTO_ID\":\"1\",\"NAME\":\"egress\",\"ENABLED\":true,\"TRAFFIC\":\"EGRESS\",\"RULE\":["
				+ "{\"TYPE\":\"DISK_FILE\",\"NAME\":\"no-secret\",\"DIRECTORY\":{\"OPERATOR\":\"starts_with\",\"VALUE\":\"" + dir.getPath() + "/secret\"},\"ACTION\":[{\"TYPE\":\"BLOCK\"}]},"
				+ "{\"TYPE\":\"HTTP_REQUEST\",\"NAME\":\"no-admin\",\"PATH\":\"/admin\",\"ACTION\":[{\"TYPE\":\"BLOCK\"}]}]}]",
				"[{\"TYPE\":\"byte\",\"JAVA_CLASS\":[{\"CLASS_NAME\":\"java.net.Socket\",\"JAVA_CLASS_METHOD\":[{\"METHOD_NAME\":\"connect\",\"METHOD_SIGNATURE\":\"(Ljava/net/SocketAddress--V\"}]}]}]");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			// Status 204 with length -1 sends no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		AgentCache.restore();
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	static Stream<Object[]> fileHooks()
	{
		// Each row gives a hook, the key names it reads for the path and the access type, and the
		// cause it wraps on refusal.
		return Stream.of(new Object[] {new WAFFileAccess(), "path", "access_type", FileException.class},
				new Object[] {new JavaFileAccessBeforeInterceptor(), "Path", "AccessType", ValidationException.class},
				new Object[] {new JavaFileAccessAfterInterceptor(), "Path", "AccessType", ValidationException.class});
	}

	@ParameterizedTest
	@MethodSource("fileHooks")
	void fileHookPassesAnOpenPathAndRefusesAPolicyPath(WAFExecutor hook, String pathKey, String typeKey, Class<? extends Exception> cause)
	{
		Map<String, Object> params = new HashMap<>();
		params.put(pathKey, new File(dir, "open.txt").getPath());
		params.put(typeKey, "read");
		// open.txt lies outside the secret folder, so the call returns normally.
		hook.call(params);

		// Only the path changes; the access type stays read.
		params.put(pathKey, new File(dir, "secret/key.txt"));
		WAFInstrumentClassException refused = assertThrows(WAFInstrumentClassException.class, () -> hook.call(params));
		// The wrapped cause must be the kind that row names.
		assertInstanceOf(cause, refused.getCause());
	}

	@Test
	void urlConnectionHookChecksTheRequestWithoutSendingIt() throws Exception
	{
		WAFHttpURLConnection hook = new WAFHttpURLConnection();
		for(String path : new String[] {"/ok", "/admin"})
		{
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
			// openConnection does not connect; the hook receives the unconnected connection with
			// its request header set.
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Accept", "text/plain");
			Map<String, Object> params = Map.of("url", url, "connection", connection);
			if(path.equals("/ok"))
			{
				hook.call(params);
			}
			else
			{
				// The policy refuses /admin, and the refusal wraps a ValidationException.
				assertInstanceOf(ValidationException.class, assertThrows(WAFInstrumentClassException.class, () -> hook.call(params)).getCause());
			}
		}
		// Neither path reached the server, so even the accepted /ok was only checked, never sent.
		assertEquals(0, hits.get());
	}

	@Test
	void persistenceInterceptorRecordsEachTableOnTheCurrentAPI() throws Exception
	{
		WAFMickeyPersistentInterceptor interceptor = new WAFMickeyPersistentInterceptor();
		// Each request passes a numeric code and a set of table names; the assertion below expects
		// only the first call's tables.
		interceptor.process(new PersistenceRequest(601, Set.of("Orders", "Customers")));
		interceptor.process(new PersistenceRequest(604, Set.of("Audit")));

		// The stored accesses on the current API are reduced to their resource names as a set, so
		// order and duplicates do not matter.
		Set<String> tables = WAFAPITransaction.getInstance().getCurrentAppAPI().getDBResourceAccesses().clearAndGetStoredResourceAccesses(0)
				.stream().map(access -> access.getResource().getName()).collect(Collectors.toSet());
		assertEquals(Set.of("Orders", "Customers"), tables);
	}
}
