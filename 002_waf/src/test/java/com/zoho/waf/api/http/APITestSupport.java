/*
 * Starts the agent for a test from the test's own copy of conf folders, and drives it with servlet
 * requests and responses built as dynamic proxies. start copies the folders, appends settings, and
 * points the context class loader's empty resource name at the temp dir, all before the
 * interceptor is created and initialised. Request answers HttpServletRequest calls from its
 * fields, read afresh on every call. wrap builds one WAFRequestWrapper per Request around its
 * Response, which records the headers and status the agent sets so tests can assert on them.
 */
package com.zoho.waf.api.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.zoho.waf.agent.WAFAgentPropertiesConfigImpl;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;
import com.zoho.waf.util.error.ErrorCode;

/**
 * The agent started from a conf directory of the test's own (a copy of a test resource folder),
 * and plain servlet requests and responses to send through its interceptor.
 */
final class APITestSupport
{
	private APITestSupport()
	{
	}

	/**
	 * Copies the resource folders (comma separated, a later one's files replacing an earlier one's)
	 * to dir/conf, adds the settings to its waf.properties, makes WAFCommonUtil.getConfDir() point
	 * there (the parent of the context class loader's resource root) and starts the agent as
	 * WAFFilter does.
	 */
	static WAFHttpAPIInterceptor start(String confResources, Path dir, String... settings) throws Exception
	{
		Path conf = dir.resolve("conf");
		for(String confResource : confResources.split(","))
		{
			// An absent resource folder makes getResource return null, and the start fails with a
			// NullPointerException.
			Path source = Paths.get(APITestSupport.class.getResource(confResource).toURI());
			try(Stream<Path> files = Files.walk(source))
			{
				for(Path file : (Iterable<Path>) files::iterator)
				{
					// The relative path is resolved as a string, because resolving a Path from
					// another file system, such as a jar, throws ProviderMismatchException.
					Path target = conf.resolve(source.relativize(file).toString());
					// Files.walk visits each directory before its contents, so the first copy of a
					// directory creates it empty, conf itself included. A later folder finds it
					// already there and skips it, because copying over a non-empty directory would
					// throw even with REPLACE_EXISTING.
					if(!Files.isDirectory(target))
					{
						Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		Path properties = conf.resolve("waf.properties");
		// APPEND needs waf.properties among the copied files, or a NoSuchFileException is thrown.
		// With no settings, a single newline is appended.
		Files.write(properties, (String.join("\n", settings) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// Only used as a URL; the classes folder is never created.
		URL root = dir.resolve("classes").toUri().toURL();
		Thread.currentThread().setContextClassLoader(new ClassLoader(APITestSupport.class.getClassLoader())
		{
			@Override
			public URL getResource(String name)
			{
				// Only the empty name is redirected; every other lookup goes to this class's own
				// loader as usual.
				return name.isEmpty() ? root : super.getResource(name);
			}
		});
		// The agent is created after the class loader change, so init finds the copied conf.
		WAFHttpAPIInterceptor interceptor = new WAFHttpAPIInterceptor();
		interceptor.init(new WAFAgentPropertiesConfigImpl(properties.toString()));
		return interceptor;
	}

	static void assertRefused(ErrorCode code, WAFHttpAPIInterceptor interceptor, Request request)
	{
		// Passes only when a ValidationException, or a subclass, is thrown with the expected code;
		// a normal return fails the test.
		ValidationException refused = assertThrows(ValidationException.class, () -> interceptor.interceptIngressTraffic(request.wrap()));
		assertEquals(code, refused.getErrorCode());
	}

	/**
	 * A request as a servlet container hands it over: header names as the client sent them.
	 */
	static final class Request
	{
		String method;
		String path;
		String scheme = "https";
		String host = "shop.example";
		int port = 443;
		String remoteAddr = "10.0.0.5";
		String contentType;
		byte[] body;
		DispatcherType dispatcherType = DispatcherType.REQUEST;
		/**
		 * Insertion order is kept, and names keep the case they were added with; headerValues
		 * matches them ignoring case.
		 */
		final Map<String, List<String>> headers = new LinkedHashMap<>();
		final Map<String, String[]> params = new LinkedHashMap<>();
		final List<Cookie> cookies = new ArrayList<>();
		final Response response = new Response();
		/**
		 * Built lazily by wrap and then reused.
		 */
		private WAFRequestWrapper wrapper;

		Request(String method, String path)
		{
			this.method = method;
			this.path = path;
			// The Host header is copied from host here, so a later change to host leaves the
			// header as it was.
			header("Host", host).header("User-Agent", "test");
		}

		Request header(String name, String value)
		{
			// Adding a name that is already present appends a value, so the header then carries
			// both values.
			headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
			return this;
		}

		Request param(String name, String... values)
		{
			// Replaces any values given earlier for the same name.
			params.put(name, values);
			return this;
		}

		Request cookie(String name, String value)
		{
			cookies.add(new Cookie(name, value));
			return this;
		}

		Request body(String type, String text)
		{
			contentType = type;
			body = text.getBytes(StandardCharsets.UTF_8);
			// Content-Length counts UTF-8 bytes, not characters; "é" counts 2.
			return header("Content-Type", type).header("Content-Length", String.valueOf(body.length));
		}

		Request from(String address)
		{
			remoteAddr = address;
			return this;
		}

		Request over(String scheme, int port)
		{
			this.scheme = scheme;
			this.port = port;
			return this;
		}

		WAFRequestWrapper wrap()
		{
			// Keeping one wrapper lets later wrap calls read what the interceptor attached. Field
			// changes made afterwards still show, because the proxy answers from the fields at
			// call time.
			if(wrapper == null)
			{
				wrapper = new WAFRequestWrapper((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> answer(m.getName(), args)), response.servlet());
			}
			return wrapper;
		}

		/**
		 * Methods not listed answer null. For one returning a primitive, such as a boolean, the
		 * proxy then throws a NullPointerException.
		 */
		private Object answer(String name, Object[] args) throws IOException
		{
			switch(name)
			{
				case "getMethod":
					return method;
				// The servlet path and request URI are both the whole path, so no context path is
				// ever stripped.
				case "getServletPath":
					return path;
				case "getRequestURI":
					return path;
				case "getScheme":
					return scheme;
				case "getServerName":
					return host;
				case "getServerPort":
					return port;
				case "getRemoteAddr":
					return remoteAddr;
				case "getContentType":
					return contentType;
				case "getContentLength":
					return body != null ? body.length : -1;
				case "getContentLengthLong":
					return body != null ? (long) body.length : -1L;
				case "getDispatcherType":
					return dispatcherType;
				case "getQueryString":
					// With no query string, params reach the agent only through the parameter
					// methods.
					return null;
				case "getHeaderNames":
					return Collections.enumeration(headers.keySet());
				case "getHeaders":
					return Collections.enumeration(headerValues((String) args[0]));
				case "getHeader":
					List<String> values = headerValues((String) args[0]);
					return values.isEmpty() ? null : values.get(0);
				case "getParameterNames":
					return Collections.enumeration(params.keySet());
				case "getParameterMap":
					return params;
				case "getParameterValues":
					// Returns the stored array itself.
					return params.get(args[0]);
				case "getParameter":
					String[] param = params.get(args[0]);
					return param != null ? param[0] : null;
				case "getCookies":
					// Null rather than an empty array when there are no cookies, matching
					// HttpServletRequest.getCookies.
					return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
				case "getInputStream":
					return new BodyStream(new ByteArrayInputStream(body != null ? body : new byte[0]));
				case "hashCode":
					// Identity of this Request, so the proxy has one stable hash.
					return System.identityHashCode(this);
				default:
					return null;
			}
		}

		private List<String> headerValues(String name)
		{
			// Linear scan; the first name equal ignoring case wins.
			for(Map.Entry<String, List<String>> header : headers.entrySet())
			{
				if(header.getKey().equalsIgnoreCase(name))
				{
					return header.getValue();
				}
			}
			// An empty list, so getHeader gives null and getHeaders an empty enumeration.
			return Collections.emptyList();
		}
	}

	/**
	 * What the agent writes to the response: headers and status.
	 */
	static final class Response
	{
		/**
		 * The case-insensitive order lets header("location") find a header set as "Location".
		 */
		final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		int status = 200;

		String header(String name)
		{
			List<String> values = headers.get(name);
			return values != null ? values.get(0) : null;
		}

		HttpServletResponse servlet()
		{
			// Every call makes a new proxy, but all of them share this object's headers and
			// status.
			return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> {
				switch(m.getName())
				{
					case "setHeader":
						// as containers do, a null value removes the header
						headers.remove(args[0]);
						if(args[1] != null)
						{
							// Copied into an ArrayList because List.of is immutable and a later
							// addHeader appends to this list.
							headers.put((String) args[0], new ArrayList<>(List.of((String) args[1])));
						}
						return null;
					case "addHeader":
						headers.computeIfAbsent((String) args[0], n -> new ArrayList<>()).add((String) args[1]);
						return null;
					case "getHeader":
						return header((String) args[0]);
					case "getHeaders":
						return headers.getOrDefault(args[0], List.of());
					case "getHeaderNames":
						return headers.keySet();
					case "setStatus":
						status = (Integer) args[0];
						return null;
					case "getStatus":
						return status;
					case "isCommitted":
						// This proxy never reports a commit itself.
						return false;
					case "hashCode":
						return System.identityHashCode(this);
					default:
						return null;
				}
			});
		}
	}

	/**
	 * Serves the body bytes as a ServletInputStream. Only the one-byte read is overridden, so bulk
	 * reads use InputStream's defaults, which call it. isFinished stays false even at the end, and
	 * the read listener is ignored.
	 */
	private static final class BodyStream extends ServletInputStream
	{
		private final InputStream in;

		BodyStream(InputStream in)
		{
			this.in = in;
		}

		@Override
		public int read() throws IOException
		{
			return in.read();
		}

		@Override
		public boolean isFinished()
		{
			return false;
		}

		@Override
		public boolean isReady()
		{
			return true;
		}

		@Override
		public void setReadListener(ReadListener listener)
		{
		}
	}
}
