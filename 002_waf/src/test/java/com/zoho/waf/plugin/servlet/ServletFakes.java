package com.zoho.waf.plugin.servlet;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plain servlet objects for tests, in place of a container: each getter answers from a map, keyed
 * "name:argument" for a getter with one argument and "name" otherwise; attributes are kept.
 */
final class ServletFakes
{
	private ServletFakes()
	{
	}

	/**
	 * Each fake keeps its own attribute map, so attributes set on one object are not seen by
	 * another.
	 */
	static <T> T fake(Class<T> type, Map<String, Object> values)
	{
		Map<Object, Object> attributes = new HashMap<>();
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			String name = method.getName();
			if(name.equals("setAttribute")) {
				return attributes.put(args[0], args[1]);
			}
			if(name.equals("getAttribute")) {
				return attributes.get(args[0]);
			}
			// Only one-argument calls use their argument: getParameter("op") looks up
			// "getParameter:op", while any other call looks up the bare method name.
			Object value = values.get(args != null && args.length == 1 ? name + ":" + args[0] : name);
			Class<?> returnType = method.getReturnType();
			// An Enumeration is built from the stored collection, or is empty when none is stored.
			if(returnType == Enumeration.class) {
				return Collections.enumeration(value != null ? (Collection<?>) value : Collections.emptyList());
			}
			// A null could not be unboxed into boolean or int, so missing values answer false and
			// 0.
			if(value == null && returnType == boolean.class) {
				return false;
			}
			if(value == null && returnType == int.class) {
				return 0;
			}
			return value;
		}));
	}

	static FilterConfig filterConfig(Map<String, Object> initParams)
	{
		Map<String, Object> values = new HashMap<>();
		initParams.forEach((name, value) -> values.put("getInitParameter:" + name, value));
		values.put("getInitParameterNames", initParams.keySet());
		// Only getRealPath("") is answered, since its key is "getRealPath:" plus the empty
		// argument.
		values.put("getServletContext", fake(ServletContext.class, Map.of("getRealPath:", "target")));
		return fake(FilterConfig.class, values);
	}

	/**
	 * A request from 127.0.0.1 with the given IAM ticket (null: none) and query params.
	 */
	static WAFRequestWrapper request(String method, String path, String ticket, Map<String, String> params)
	{
		// Copied into a HashMap so cookies and params can be added after.
		Map<String, Object> values = new HashMap<>(Map.of("getMethod", method, "getServletPath", path, "getRequestURI", path,
				"getRemoteAddr", "127.0.0.1", "getScheme", "http", "getServerName", "localhost", "getContextPath", ""));
		if(ticket != null) {
			// Without a ticket getCookies has no entry and returns null.
			values.put("getCookies", new Cookie[] {new Cookie("IAM_TICKET", ticket)});
		}
		Map<String, String[]> parameterMap = new HashMap<>();
		// Each param is answered by getParameter, getParameterValues and getParameterMap alike.
		params.forEach((name, value) -> {
			values.put("getParameter:" + name, value);
			values.put("getParameterValues:" + name, new String[] {value});
			parameterMap.put(name, new String[] {value});
		});
		values.put("getParameterMap", parameterMap);
		values.put("getParameterNames", parameterMap.keySet());
		// The response fake has no values, so its getters give null, false or 0.
		return new WAFRequestWrapper(fake(HttpServletRequest.class, values), fake(HttpServletResponse.class, Map.of()));
	}
}
