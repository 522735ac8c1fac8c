package com.zoho.waf.plugin.servlet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.sun.net.httpserver.HttpServer;
import com.zoho.waf.sample.SampleWebApp;

/**
 * The sample web app in Jetty over HTTP: WAFFilter passes declared APIs to the app, ErrorServlet
 * answers refusals as JSON, and ProxyServlet forwards to a backend.
 */
class WebAppTest
{
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static HttpServer backend;
	private static String backendUrl;
	private static Server server;
	private static Server proxyOnly;

	@BeforeAll
	static void start() throws Exception
	{
		// The backend answers 201 with what it got, a Location of its own and a cookie without a path
		backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Absolute base used both as the target of the sample app and in the backend's Location
		// header.
		backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
		backend.createContext("/", exchange -> {
			// getRequestURI includes the query, so a bodiless GET echoes "GET /users?limit=2 "
			// with a trailing space.
			byte[] seen = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
			// An absolute backend Location, which the proxy must rewrite to its own address.
			exchange.getResponseHeaders().add("Location", backendUrl + "/users/42");
			exchange.getResponseHeaders().add("Set-Cookie", "sid=1");
			// The echo's exact length is declared, not chunked.
			exchange.sendResponseHeaders(201, seen.length);
			exchange.getResponseBody().write(seen);
			exchange.close();
		});
		backend.start();
		server = SampleWebApp.start(backendUrl);
		// ProxyServlet alone, in front of the backend's /app
		proxyOnly = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ServletContextHandler context = new ServletContextHandler();
		// With target "/app", a request for /p/users reaches the backend as /app/users.
		context.addServlet(ProxyServlet.class, "/p/*").setInitParameter("target-url", backendUrl + "/app");
		proxyOnly.setHandler(context);
		proxyOnly.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Both Jetty servers stop before the backend they forward to.
		server.stop();
		proxyOnly.stop();
		backend.stop(0);
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpRequest.Builder get(String pathAndQuery)
	{
		return HttpRequest.newBuilder(SampleWebApp.uri(server, pathAndQuery));
	}

	@Test
	void declaredApiReachesTheApp() throws Exception
	{
		// limit=2 passes validation and the app lists two users.
		HttpResponse<String> response = send(get("/api/users?limit=2"));
		assertEquals(200, response.statusCode());
		assertEquals(2, new JSONArray(response.body()).length());
	}

	@ParameterizedTest
	@CsvSource({ "/api/unknown, 404, API_NOT_FOUND", "/api/users?limit=500, 400, INVALID_HTTP_API_PARAMETER" })
	void refusalIsErrorServletJson(String pathAndQuery, int status, String code) throws Exception
	{
		HttpResponse<String> response = send(get(pathAndQuery));
		assertEquals(status, response.statusCode());
		assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(""));
		JSONObject error = new JSONObject(response.body());
		assertEquals(code, error.getString("code"));
		// The JSON body repeats the HTTP status as well as the code.
		assertEquals(status, error.getInt("status"));
	}

	@Test
	void proxyForwardsQueryAndBodyAndRewritesLocation() throws Exception
	{
		HttpResponse<String> got = send(get("/proxy/users?limit=2"));
		assertEquals(201, got.statusCode());
		// The "/proxy" prefix is dropped, so the backend sees "/users?limit=2".
		assertEquals("GET /users?limit=2 ", got.body());
		// The backend's Location ".../users/42" comes back on the sample app's "/proxy/users/42".
		assertEquals(SampleWebApp.uri(server, "/proxy/users/42").toString(), got.headers().firstValue("Location").orElse(""));

		// A text body "42" is forwarded unchanged with the POST.
		HttpResponse<String> posted = send(get("/proxy/users").header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString("42")));
		assertEquals(201, posted.statusCode());
		assertEquals("POST /users 42", posted.body());
	}

	@Test
	void proxyToATargetPathPassesACookieWithoutPath() throws Exception
	{
		HttpResponse<String> got = send(HttpRequest.newBuilder(proxyOnly.getURI().resolve("/p/users")));
		assertEquals(201, got.statusCode());
		assertEquals("GET /app/users ", got.body());
		// The cookie carries no path and reaches the client unchanged.
		assertEquals("sid=1", got.headers().firstValue("Set-Cookie").orElse(""));
	}

	@Test
	void proxyFormKeepsABodyParamWhoseNameEndsAQueryParamName() throws Exception
	{
		// The form body's "a" is kept although "xa" in the query ends with "a"; the echo shows the
		// body rebuilt as "a=2&".
		HttpResponse<String> posted = send(HttpRequest.newBuilder(proxyOnly.getURI().resolve("/p/users?xa=1"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("a=2")));
		assertEquals("POST /app/users?xa=1 a=2&", posted.body());
	}

	@Test
	void proxyDoesNotForwardABodyCutOffByTheClient() throws Exception
	{
		// A raw socket is used so the request can declare 10 body bytes but send only 5.
		try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyOnly.getURI().getPort()))
		{
			socket.getOutputStream().write("POST /p/users HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n\r\n12345".getBytes(UTF_8));
			// Half-closing the output ends the body early while the reply can still be read.
			socket.shutdownOutput();
			// Only the status line is read: the proxy answers 500 instead of forwarding the short
			// body.
			assertEquals("HTTP/1.1 500 Server Error", new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine());
		}
	}
}
