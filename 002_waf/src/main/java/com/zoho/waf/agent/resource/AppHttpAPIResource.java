package com.zoho.waf.agent.resource;

import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Objects;

/**
 * An HTTP API of another server that the app calls, named "METHOD path".
 */
public class AppHttpAPIResource extends AppAPIResource {

	public static final String PATH = "PATH";
	public static final String METHOD = "METHOD";

	private String path;
	private String method;

	public AppHttpAPIResource(String serverName, int port, String path, String method) {
		super(method + " " + path, serverName, port, APIDefinition.PROTOCOL.HTTP);
		this.path = path;
		this.method = method;
	}

	public AppHttpAPIResource(DataFormat data) {
		super(data);
		this.path = data.getString(PATH);
		this.method = data.getString(METHOD);
	}

	public String getPath() {
		return path;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Unlike the base class, port, path and method count too: each endpoint is its own resource.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getServerPort(), path, method);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		AppHttpAPIResource other = (AppHttpAPIResource) obj;
		return getServerPort() == other.getServerPort() && Objects.equals(path, other.path) && Objects.equals(method, other.method);
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(PATH, getPath());
		data.put(METHOD, getMethod());
		return data;
	}
}
