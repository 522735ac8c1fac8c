/*
 * Describes an agent by id, user, IP, port and enabled flag, built either from a DataFormat or
 * from explicit values. getData writes the same five keys that the DataFormat constructor reads,
 * so an agent that has been written out can be rebuilt from its data. The explicit-value
 * constructors always mark the agent enabled.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.constant.AppConstant;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Logger;

public class WAFAgent
{
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(WAFAgent.class.getName());
	
	private static final String AGENT_ID = "AGENT_ID";
	private static final String USER = "USER";
	private static final String IP = "IP";
	private static final String PORT = "PORT";
	private static final String AGENT_ENABLED = "AGENT_ENABLED";
	
	private String agentId;
	private String user;
	private String ip;
	private int port;
	private boolean agentEnabled;

	public WAFAgent(DataFormat format)
	{
		this.agentId = format.getString(WAFAgent.AGENT_ID);
		this.user = format.getString(WAFAgent.USER);
		this.ip = format.getString(WAFAgent.IP);

		Object port = format.get(WAFAgent.PORT);
		if (port != null)
		{
			// PORT may arrive as an Integer or as a numeric String, so "8080" becomes 8080.
			// Non-numeric text throws NumberFormatException, any other type fails the String cast,
			// and an absent key leaves the port at 0.
			this.port = ((port instanceof Integer) ? ((int) port) : Integer.parseInt((String)port));
		}
		
		Object agentEnabled = format.get(WAFAgent.AGENT_ENABLED);
		// Anything other than a Boolean, including an absent key, counts as enabled.
		this.agentEnabled = (agentEnabled instanceof Boolean) ? (boolean) agentEnabled : true;
	}
	
	public WAFAgent(String agentId, String user, String ip)
	{
		// Takes its port from AppConstant.AGENT_DEFAULT_PORT.
		this(agentId, user, ip, AppConstant.AGENT_DEFAULT_PORT);
	}
	
	public WAFAgent(String agentId, String user, String ip, int port)
	{
		this.agentId = agentId;
		this.user = user;
		this.ip = ip;
		this.port = port;
		this.agentEnabled = true;
	}
		 
	public String getAgentId() {
		return this.agentId;
	}
	
	public String getUser() {
		return this.user;
	}
	
	public String getIp() {
		return this.ip;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public boolean isAgentEnabled() {
		return this.agentEnabled;
	}
		
	public DataFormat getData(FormatFactory formatter) 
	{
	
		DataFormat data = formatter.newInstance();
		data.put(WAFAgent.AGENT_ID, getAgentId());
		data.put(WAFAgent.USER, getUser());
		data.put(WAFAgent.IP, getIp());
		data.put(WAFAgent.PORT, getPort());
		data.put(WAFAgent.AGENT_ENABLED, isAgentEnabled());
		
		return data;
	}
}
