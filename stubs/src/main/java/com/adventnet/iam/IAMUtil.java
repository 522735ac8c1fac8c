/*
 * Stand-in for the sign-in service's (IAM) IAMUtil: only the members the WAF agent calls.
 */
package com.adventnet.iam;

/**
 * The user and ticket of the request being handled on this thread, as the sign-in check left
 * them.
 */
public class IAMUtil
{
	private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<>();
	private static final ThreadLocal<String> CURRENT_TICKET = new ThreadLocal<>();

	public static User getCurrentUser()
	{
		return CURRENT_USER.get();
	}

	public static String getCurrentTicket()
	{
		return CURRENT_TICKET.get();
	}

	/**
	 * Called by the sign-in check once it has found the request's user.
	 */
	public static void setCurrentUser(User user, String ticket)
	{
		CURRENT_USER.set(user);
		CURRENT_TICKET.set(ticket);
	}
}
