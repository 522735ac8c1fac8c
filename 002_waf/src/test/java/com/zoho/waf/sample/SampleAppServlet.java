/*
 * Builds JSON user lists and single users from the path and the limit parameter. POST and DELETE
 * both delegate to doGet, so every method returns the same JSON.
 */
package com.zoho.waf.sample;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sample app behind WAFFilter (web.xml): GET /api/users?limit=n lists n users, GET /api/users/{id}
 * answers one; POST and DELETE answer as GET does.
 */
public class SampleAppServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The servlet mapped at its root gives a null path info, treated as the list.
		String path = request.getPathInfo() != null ? request.getPathInfo() : "";
		Object body;
		if(path.startsWith("/users/"))
		{
			// The id is the rest of the path, unchecked: "/users/42" answers user "42".
			body = user(path.substring("/users/".length()));
		}
		else
		{
			String limit = request.getParameter("limit");
			JSONArray users = new JSONArray();
			// Without limit ten users are listed; 0 or less gives an empty array, and a
			// non-numeric value throws NumberFormatException.
			for(int i = 1; i <= (limit != null ? Integer.parseInt(limit) : 10); i++)
			{
				users.put(user(String.valueOf(i)));
			}
			body = users;
		}
		response.setContentType("application/json");
		response.getWriter().println(body);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doGet(request, response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doGet(request, response);
	}

	private static JSONObject user(String id)
	{
		// user("3") gives {"id":"3","name":"user3"}.
		return new JSONObject().put("id", id).put("name", "user" + id);
	}
}
