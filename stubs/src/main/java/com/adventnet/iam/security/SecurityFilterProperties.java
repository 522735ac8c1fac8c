/*
 * Stand-in for the legacy security library's SecurityFilterProperties (com.adventnet.iam.security):
 * only the members WAFAgentV0 and IAMTempAuthProvider call by reflection.
 */
package com.adventnet.iam.security;

import com.adventnet.iam.filter.AuthenticationProviderImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The legacy security configuration of a filter: the URL rules of the file named by the
 * init-param {@code agentv0-config-file}, as in
 * <pre>
 * &lt;security&gt;
 *   &lt;url path="/api/users" action-param="op"&gt;
 *     &lt;action method="POST" operation-value="add"/&gt;
 *   &lt;/url&gt;
 * &lt;/security&gt;
 * </pre>
 * and the sign-in check over the users of the init-param {@code iam-users-file}.
 */
public class SecurityFilterProperties
{
	private final List<URLRule> urlRules = new ArrayList<>();
	private final AuthenticationProviderImpl authenticationProvider;

	private SecurityFilterProperties(File configFile, String usersFile) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).getDocumentElement();
		NodeList urls = root.getElementsByTagName("url");
		for(int i = 0; i < urls.getLength(); i++)
		{
			Element url = (Element) urls.item(i);
			URLRule urlRule = new URLRule(url.getAttribute("path"), attribute(url, "action-param"));
			NodeList actions = url.getElementsByTagName("action");
			for(int j = 0; j < actions.getLength(); j++)
			{
				Element action = (Element) actions.item(j);
				urlRule.getAllActionRule().add(new ActionRule(action.getAttribute("method"), attribute(action, "operation-value")));
			}
			urlRules.add(urlRule);
		}
		authenticationProvider = new AuthenticationProviderImpl(usersFile);
	}

	private static String attribute(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static SecurityFilterProperties initForWAFNG(FilterConfig filterConfig) throws Exception
	{
		return new SecurityFilterProperties(new File(filterConfig.getInitParameter("agentv0-config-file")), filterConfig.getInitParameter("iam-users-file"));
	}

	public List<URLRule> getAllURLRule()
	{
		return urlRules;
	}

	public AuthenticationProviderImpl getAuthenticationProvider()
	{
		return authenticationProvider;
	}
}
