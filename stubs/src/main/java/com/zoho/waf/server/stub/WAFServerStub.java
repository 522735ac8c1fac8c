/*
 * Stand-in for the WAF management server that the agent registers with, fetches its configuration
 * from and reports to (the calls of WAFAgentServerCall's subclasses), and for the reCAPTCHA
 * verification service that ReCaptchaProvider asks (its address is the system property
 * waf.recaptcha.verify.url). It answers on loopback from the JSON files of a data folder, read
 * on each call, and keeps what the agent posts. It also makes the server's signed calls to an
 * agent's own URLs, such as a configuration push to /zsecagentnotify.
 */
package com.zoho.waf.server.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data folder holds registration.json ({PORTAL,APP,AGENT}; the ids and the agent's address are
 * filled from the registration), apiProtection.json, api.json, policy.json,
 * javainstrumentation.json, torIPs.json and inboundLoadBalancerIP.json (arrays of addresses),
 * attackIndicatorList.json ({list name: [indicators]}) and recaptcha.json ({"secret","tokens"}).
 * A missing file is answered with 404.
 */
public class WAFServerStub
{
	private static final Logger LOGGER = Logger.getLogger(WAFServerStub.class.getName());

	public static final String CAPTCHA_VERIFY_PATH = "/recaptcha/api/siteverify";

	/**
	 * The service the server signs as; an agent finds its public key under WAF.publickey.
	 */
	private static final String SERVICE = "WAF";

	private static final Map<String, String> GET_FILES = Map.of(
			"/waf/agent/app/apiProtection", "apiProtection.json",
			"/waf/agent/api", "api.json",
			"/waf/agent/policy", "policy.json",
			"/waf/agent/javainstrumentation", "javainstrumentation.json",
			"/waf/agent/ip/inboundLoadBalancerIP", "inboundLoadBalancerIP.json",
			"/waf/agent/attackIndicatorList", "attackIndicatorList.json");
	private static final List<String> POSTS = List.of("/waf/agent/package", "/waf/agent/discoveredApi", "/waf/agent/api/resourceAccess");

	private final HttpServer server;
	private final File dataDir;
	private final PublicKey agentKey;
	private final Map<String, List<String>> received = new HashMap<>();
	private final Set<String> usedCaptchaTokens = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Port 0 takes a free port. With agentKey, the SystemAuth signature of each call is verified;
	 * without, only its form is checked.
	 */
	public WAFServerStub(int port, File dataDir, PublicKey agentKey) throws IOException
	{
		this.dataDir = dataDir;
		this.agentKey = agentKey;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
		LOGGER.log(Level.INFO, "WAF server stand-in on http://localhost:{0,number,#} answering from {1}", new Object[] {getPort(), dataDir});
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/**
	 * The bodies the agent posted to a path, oldest first.
	 */
	public synchronized List<String> received(String path)
	{
		return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
	}

	private synchronized void keep(String path, String body)
	{
		received.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
			if(CAPTCHA_VERIFY_PATH.equals(path) && "POST".equals(method))
			{
				reply(exchange, 200, verifyCaptcha(parseForm(body)).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if(!isSigned(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				reply(exchange, 401, new byte[0]);
				return;
			}
			if("POST".equals(method) && "/waf/agent/app/registration".equals(path))
			{
				keep(path, body);
				byte[] registration = register(parseForm(body));
				reply(exchange, registration != null ? 200 : 404, registration != null ? registration : new byte[0]);
			}
			else if("POST".equals(method) && POSTS.contains(path))
			{
				keep(path, body);
				reply(exchange, 200, new byte[0]);
			}
			else if("GET".equals(method) && "/waf/agent/ip/torIPs".equals(path) && query.containsKey("portalId"))
			{
				String ips = read("torIPs.json");
				reply(exchange, ips != null ? 200 : 404, ips != null ? serialize(ips) : new byte[0]);
			}
			else if("GET".equals(method) && GET_FILES.containsKey(path) && query.containsKey("portalId"))
			{
				String data = read(GET_FILES.get(path));
				reply(exchange, data != null ? 200 : 404, data != null ? data.getBytes(StandardCharsets.UTF_8) : new byte[0]);
			}
			else
			{
				reply(exchange, 404, new byte[0]);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "WAF server stand-in failed to answer", e);
			reply(exchange, 500, new byte[0]);
		}
	}

	/**
	 * "SystemAuth <app>-<millis>-<hex signature of millis>", as WAFAuthUtil signs.
	 */
	private boolean isSigned(String authorization) throws Exception
	{
		if(authorization == null || !authorization.startsWith("SystemAuth "))
		{
			return false;
		}
		String[] parts = authorization.substring("SystemAuth ".length()).split("-");
		if(parts.length < 3)
		{
			return false;
		}
		String millis = parts[parts.length - 2];
		byte[] signature = HexFormat.of().parseHex(parts[parts.length - 1]);
		if(agentKey == null)
		{
			return signature.length > 0;
		}
		Signature rsa = Signature.getInstance("MD5withRSA");
		rsa.initVerify(agentKey);
		rsa.update(millis.getBytes(StandardCharsets.UTF_8));
		return rsa.verify(signature);
	}

	/**
	 * A GET of an agent's URL, with the configdata push when given, signed as WAFAuthUtil signs
	 * the agent's calls: "SystemAuth WAF-<millis>-<hex signature of millis>" with the server's key.
	 */
	public static HttpResponse<String> callAgent(String agentUrl, String configdata, PrivateKey serverKey) throws Exception
	{
		String millis = String.valueOf(System.currentTimeMillis());
		Signature rsa = Signature.getInstance("MD5withRSA");
		rsa.initSign(serverKey);
		rsa.update(millis.getBytes(StandardCharsets.UTF_8));
		String url = configdata != null ? agentUrl + "?configdata=" + URLEncoder.encode(configdata, StandardCharsets.UTF_8) : agentUrl;
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "SystemAuth " + SERVICE + "-" + millis + "-" + HexFormat.of().formatHex(rsa.sign())).build();
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The server's private key from the file (hexadecimal PKCS#8). Without the file, a new key
	 * pair: its private key is written to the file, its public key printed as the agent's setting.
	 */
	private static PrivateKey serverKey(File file) throws Exception
	{
		if(!file.exists())
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			Files.writeString(file.toPath(), HexFormat.of().formatHex(keys.getPrivate().getEncoded()));
			System.out.println(SERVICE + ".publickey=" + HexFormat.of().formatHex(keys.getPublic().getEncoded()));
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(HexFormat.of().parseHex(Files.readString(file.toPath()).trim())));
	}

	/**
	 * The registration reply of the data folder, with the portal, app and agent of the request.
	 */
	private byte[] register(Map<String, String> form) throws IOException
	{
		String data = read("registration.json");
		if(data == null)
		{
			return null;
		}
		JSONObject registration = new JSONObject(data);
		registration.getJSONObject("PORTAL").put("PORTAL_ID", form.get("portalId"));
		registration.getJSONObject("APP").put("NAME", form.get("appName"));
		JSONObject agent = registration.getJSONObject("AGENT");
		agent.put("AGENT_ID", form.get("agentIP") + "_" + form.get("agentPort"));
		agent.put("IP", form.get("agentIP"));
		agent.put("PORT", form.get("agentPort"));
		agent.put("USER", form.get("agentUser"));
		return registration.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A token of recaptcha.json passes once, and only with the right secret.
	 */
	private JSONObject verifyCaptcha(Map<String, String> form) throws IOException
	{
		String data = read("recaptcha.json");
		JSONObject captcha = data != null ? new JSONObject(data) : new JSONObject();
		String errorCode = null;
		if(!captcha.optString("secret").equals(form.get("secret")))
		{
			errorCode = "invalid-input-secret";
		}
		else if(captcha.optJSONArray("tokens") == null || !captcha.getJSONArray("tokens").toList().contains(form.get("response")) || !usedCaptchaTokens.add(form.get("response")))
		{
			errorCode = "invalid-input-response";
		}
		JSONObject result = new JSONObject().put("success", errorCode == null);
		return errorCode == null ? result : result.put("error-codes", new JSONArray().put(errorCode));
	}

	/**
	 * A JSON array of strings as a serialized HashSet.
	 */
	private static byte[] serialize(String jsonArray) throws IOException
	{
		HashSet<String> values = new HashSet<>();
		new JSONArray(jsonArray).forEach(value -> values.add(String.valueOf(value)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream output = new ObjectOutputStream(bytes))
		{
			output.writeObject(values);
		}
		return bytes.toByteArray();
	}

	private String read(String name) throws IOException
	{
		File file = new File(dataDir, name);
		return file.exists() ? Files.readString(file.toPath()) : null;
	}

	private static Map<String, String> parseForm(String form)
	{
		Map<String, String> values = new HashMap<>();
		if(form != null)
		{
			for(String pair : form.split("&"))
			{
				int equals = pair.indexOf('=');
				if(equals > 0)
				{
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try(OutputStream output = exchange.getResponseBody())
		{
			output.write(body);
		}
	}

	/**
	 * Arguments: port, data folder, and optionally the agent's public key (hexadecimal X.509) to
	 * verify its signatures. Or "push", the server's key file, an agent URL and optionally the
	 * configdata: one signed call, whose reply is printed.
	 */
	public static void main(String[] args) throws Exception
	{
		if("push".equals(args[0]))
		{
			HttpResponse<String> reply = callAgent(args[2], args.length > 3 ? args[3] : null, serverKey(new File(args[1])));
			System.out.println(reply.statusCode() + " " + reply.body());
			return;
		}
		PublicKey agentKey = args.length > 2 ? KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(args[2]))) : null;
		new WAFServerStub(Integer.parseInt(args[0]), new File(args[1]), agentKey).start();
	}
}
