package com.zoho.waf.lib.urlconnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * The connection handed to the caller when a response body limit is set: its body streams are the
 * limited body of the checked response, everything else is read from the sent connection.
 */
class LimitedHttpURLConnection extends HttpURLConnection {

	private final HttpURLConnectionResponse response;
	private final HttpURLConnection connection;

	LimitedHttpURLConnection(HttpURLConnectionResponse response) {
		super(response.getConnection().getURL());
		this.response = response;
		this.connection = response.getConnection();
		this.method = connection.getRequestMethod();
		this.connected = true;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// An error status has no body stream: the sent connection throws for it.
		return getResponseCode() >= 400 ? connection.getInputStream() : response.getBody();
	}

	@Override
	public InputStream getErrorStream() {
		return connection.getErrorStream() != null ? bodyOrNull() : null;
	}

	private InputStream bodyOrNull() {
		try {
			return response.getBody();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	@Override
	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	@Override
	public String getHeaderField(int n) {
		return connection.getHeaderField(n);
	}

	@Override
	public String getHeaderFieldKey(int n) {
		return connection.getHeaderFieldKey(n);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
		connection.disconnect();
	}

	@Override
	public boolean usingProxy() {
		return connection.usingProxy();
	}
}
