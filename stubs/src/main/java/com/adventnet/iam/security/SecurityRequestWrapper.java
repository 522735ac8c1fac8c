/*
 * Stand-in for the legacy security library's SecurityRequestWrapper (com.adventnet.iam.security):
 * only the members IAMTempAuthProvider calls by reflection, and what the stand-in sign-in check
 * sets on it.
 */
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request seen by the legacy security library: its IAM ticket, and once signed in, its user's
 * ids and roles.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	/**
	 * The cookie that carries the IAM ticket.
	 */
	public static final String TICKET_COOKIE = "IAM_TICKET";

	private String ticket;
	private List<String> roles = Collections.emptyList();
	private String orgUser;
	private String remoteUser;

	public SecurityRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}

	public void init()
	{
		Cookie[] cookies = getCookies();
		for(int i = 0; cookies != null && i < cookies.length; i++)
		{
			if(TICKET_COOKIE.equals(cookies[i].getName()))
			{
				ticket = cookies[i].getValue();
			}
		}
	}

	public String getTicket()
	{
		return ticket;
	}

	/**
	 * Called by the sign-in check once it has found the request's user.
	 */
	public void setUser(String remoteUser, String orgUser, List<String> roles)
	{
		this.remoteUser = remoteUser;
		this.orgUser = orgUser;
		this.roles = roles;
	}

	public List<String> getRoles()
	{
		return roles;
	}

	public String getOrgUser()
	{
		return orgUser;
	}

	@Override
	public String getRemoteUser()
	{
		return remoteUser;
	}
}
