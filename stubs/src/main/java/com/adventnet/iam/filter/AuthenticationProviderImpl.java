/*
 * Stand-in for the sign-in service's (IAM) AuthenticationProviderImpl (com.adventnet.iam.filter):
 * only the members IAMTempAuthProvider calls by reflection. Users come from a properties file
 * instead of the sign-in service.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityRequestWrapper;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs a request in by the ticket in its {@code IAM_TICKET} cookie. The users file holds one
 * user a line: {@code ticket=zuid,zoid,email,registered time (ms),role,role...}.
 */
public class AuthenticationProviderImpl
{
	private static final Logger LOGGER = Logger.getLogger(AuthenticationProviderImpl.class.getName());

	private final Properties users = new Properties();

	/**
	 * @param usersFile the users file; null gives no users, so every ticket is refused.
	 */
	public AuthenticationProviderImpl(String usersFile) throws Exception
	{
		if(usersFile != null)
		{
			try(Reader reader = new FileReader(usersFile))
			{
				users.load(reader);
			}
		}
	}

	public boolean authenticate(HttpServletRequest request, HttpServletResponse response)
	{
		SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request;
		String ticket = securityRequest.getTicket();
		String user = ticket != null ? users.getProperty(ticket) : null;
		if(user == null)
		{
			LOGGER.log(Level.INFO, "No user for the request's ticket");
			return false;
		}
		String[] fields = user.split(",");
		User iamUser = new User(fields[0], fields[1], fields[2], Long.parseLong(fields[3]));
		IAMUtil.setCurrentUser(iamUser, ticket);
		securityRequest.setUser(iamUser.getZuid(), iamUser.getZoid(), Arrays.asList(fields).subList(4, fields.length));
		return true;
	}
}
