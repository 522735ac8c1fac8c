/*
 * Types an HTTP response for rule checks as three components, status, header and body at indexes 0
 * to 2, of which only the body is kept out of learning. It also carries the servlet-style calls an
 * implementation uses to set the status, headers, content type and body, to hand out the output
 * stream or writer, and to track a committed flag through isCommitted and setCommitted.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The response to an HTTP request, with the servlet-like calls the agent uses to answer a request
 * itself.
 */
public interface HttpResponseDefinition extends StringDefinition {

	public enum HTTP_RESPONSE_COMPONENT implements Component {
		STATUS("status", 0, true),
		HEADER("header", 1, true),
		BODY("body", 2, false);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private HTTP_RESPONSE_COMPONENT(String value, int index, boolean allowedForLearn) {
			this.value = value;
			this.index = index;
			this.allowedForLearn = allowedForLearn;
		}

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public int getIndex() {
			return this.index;
		}

		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
	}

	/**
	 * Shared by every implementation's getComponents, so looking up index 2 gives BODY; a
	 * duplicate index among the constants would make toMap throw on first use of the interface.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(HTTP_RESPONSE_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	@Override
	default TYPE getType() {
		return TYPE.HTTP_RESPONSE;
	}

	/**
	 * Named codes for setStatus: OK.getValue() gives 200 and BAD_REQUEST.getValue() gives 400.
	 */
	public enum RESPONSE_STATUS {
		OK(200), BAD_REQUEST(400);

		private int value;

		private RESPONSE_STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	public int getStatus();

	public void setStatus(int status);

	public void setHeader(String name, String value);

	public void addHeader(String name, String value);

	public Map<String, String[]> getHeaders();

	public void setContentType(String contentType);

	/**
	 * -1 when the length is not known.
	 */
	public long getContentLength();

	public Object getBody() throws IOException;

	public void setBody(Object body);

	public OutputStream getOutputStream() throws IOException;

	public PrintWriter getWriter() throws IOException;

	public boolean isCommitted();

	public void setCommitted(boolean commit);
}
