/*
 * Describes an API-type app resource by protocol, server name and port. It adds PROTOCOL,
 * SERVER_NAME and SERVER_PORT to the parent's NAME and TYPE when converting to and from a
 * DataFormat. Identity rests only on server name and protocol, and getInstance chooses the
 * concrete subclass from PROTOCOL.
 */
package com.zoho.waf.agent.resource;

import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.util.HashUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class AppAPIResource extends AppResource {
	
	private APIDefinition.PROTOCOL protocol;
	private String serverName;
	private int serverPort;
	
	public AppAPIResource(String name,String serverName,int port, APIDefinition.PROTOCOL protocol) {
		super(name,RESOURCE_TYPE.API);
		this.protocol = protocol;
		this.serverName = serverName;
		this.serverPort = port;
		
	}
	
	public AppAPIResource(DataFormat data) {
		super(data);
		// An unknown PROTOCOL string makes valueOf throw IllegalArgumentException.
		this.protocol = APIDefinition.PROTOCOL.valueOf(data.getString("PROTOCOL"));
		this.serverName = data.getString("SERVER_NAME");
		// The port may arrive as an Integer or as a numeric String, so "8080" parses to 8080. When
		// the key is absent the port stays 0, and any other type fails the String cast.
		Object serverPortObj = data.get("SERVER_PORT");
		if(serverPortObj != null) {
			this.serverPort = serverPortObj instanceof Integer ? (int) serverPortObj : Integer.parseInt((String)serverPortObj);
		}
	}
	
	
	public APIDefinition.PROTOCOL getProtocol() {
		return protocol;
	}
	
	public String getProtocolAsString() {
		return protocol.name();
	}

	public String getServerName() {
		return serverName;
	}

	public int getServerPort() {
		return serverPort;
	}
	

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects hash alike. Port and resource name
		// play no part in either.
		return HashUtil.hash(HashUtil.hashCode(serverName),HashUtil.hashCode(protocol));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppAPIResource other = (AppAPIResource) obj;
		if (serverName == null) {
			if (other.serverName != null)
				return false;
		} else if (!serverName.equals(other.serverName))
			return false;
		if (protocol != other.protocol)
			return false;
		return true;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put("PROTOCOL", getProtocol().name());
		data.put("SERVER_NAME", getServerName());
		data.put("SERVER_PORT", getServerPort());
		return data;
	}
	
	/**
	 * Hides AppResource.getInstance. Only HTTP produces an object (AppHttpAPIResource), and every
	 * other protocol returns null.
	 */
	public static <R extends AppResource> R getInstance(DataFormat data) {
		APIDefinition.PROTOCOL protocol = APIDefinition.PROTOCOL.valueOf(data.getString("PROTOCOL"));
		switch(protocol) {
		case HTTP:
			return (R) new AppHttpAPIResource(data);
		default:
			return null;
		}
	}
}
