/*
 * Stand-in for the sign-in service's (IAM) User: only the members the WAF agent calls.
 */
package com.adventnet.iam;

/**
 * A signed-in user.
 */
public class User
{
	private final String zuid;
	private final String zoid;
	private final String email;
	private final long registeredTime;

	public User(String zuid, String zoid, String email, long registeredTime)
	{
		this.zuid = zuid;
		this.zoid = zoid;
		this.email = email;
		this.registeredTime = registeredTime;
	}

	public String getZuid()
	{
		return zuid;
	}

	public String getZoid()
	{
		return zoid;
	}

	public String getVerifiedPrimaryEmail()
	{
		return email;
	}

	public long getRegisteredTime()
	{
		return registeredTime;
	}
}
