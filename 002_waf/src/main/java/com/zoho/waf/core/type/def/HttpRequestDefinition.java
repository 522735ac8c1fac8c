/*
 * Declares the view of an HTTP request that other code inspects: path, method, headers,
 * parameters, cookies, body, uploaded files, multipart parts and the paired response. Its thirteen
 * components, each with a fixed index and a learn flag, are collected once into an index-keyed
 * map, and the type is reported as HTTP_REQUEST. Property lookups get the empty PROPERTIES map
 * inherited from StringDefinition.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.util.error.GeneralException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface HttpRequestDefinition extends StringDefinition {

	
    public static Logger LOGGER = Logger.getLogger(HttpRequestDefinition.class.getName());
    boolean LEARN_ALLOWED = true;
    boolean LEARN_NOT_ALLOWED = false;
    
    /**
     * Learning is enabled only for PATH, METHOD, FILE, PARAM, HEADER and RESPONSE. Only PATH and
     * METHOD use the four-argument constructor with true as the key-component flag.
     */
    public static enum HTTP_REQUEST_COMPONENT implements Component {
		DOMAIN("domain", 0, false),
		PATH("path", 1, LEARN_ALLOWED, true),
		METHOD("method", 2, LEARN_ALLOWED, true),
		REMOTE_IP("remote_ip", 3, false),
		QUERY_STRING("query_string", 4, false),
		PORT("port", 5, false),
		BODY("body", 6, false),
		FILE("file", 7, LEARN_ALLOWED),
		PARAM("param", 8, LEARN_ALLOWED),
		HEADER("header", 9, LEARN_ALLOWED),
		COOKIE("cookie", 10, false),
		RESPONSE("response", 11, LEARN_ALLOWED),
		SCHEME("scheme", 12, false),
		;

		private String value; 
		private int index;
		/**
		 * Field initialisers run before the constructor body, which always overwrites
		 * allowedForLearn. isKeyComponent stays false unless the four-argument constructor sets
		 * it.
		 */
		private boolean allowedForLearn = LEARN_NOT_ALLOWED;
		private boolean isKeyComponent = false;

		private HTTP_REQUEST_COMPONENT(String name, int index, boolean allowLearn) {
			this.value = name;
			this.index = index;
			this.allowedForLearn = allowLearn;
		}
		
		private HTTP_REQUEST_COMPONENT(String name, int index, boolean allowLearn, boolean isKeyComponent) {
			this.value = name;
			this.index = index;
			this.allowedForLearn = allowLearn;
			this.isKeyComponent = isKeyComponent;
		}
		
		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
		
		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public int getIndex() {
			return this.index;
		}

		/**
		 * Returns the constant name, such as REMOTE_IP, while getValue returns the lowercase key,
		 * such as remote_ip.
		 */
		@Override
		public String getName() {
			return this.name();
		}
	}
	
	/**
	 * Indices 0 to 12 are distinct, so toMap does not throw its duplicate-key
	 * IllegalStateException while the interface initialises.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(HTTP_REQUEST_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));
	
	public default Map<Integer, Component> getComponents() {
		// The initialiser has already filled the map, so this branch runs only if COMPONENTS is
		// empty when called; it then puts back every constant under its index.
		if(COMPONENTS.isEmpty()) {
			for(HTTP_REQUEST_COMPONENT component: HTTP_REQUEST_COMPONENT.values()) {
				COMPONENTS.put(component.index, component);
			}
		}
		return COMPONENTS;
	}
	
	@Override
	default Map<String, Property> getProperties() {
		return PROPERTIES;
	}
	
	@Override
	default TYPE getType() {
		return TYPE.HTTP_REQUEST;
	}
	
	public String getPath();

    public String getMethod();

    public String getScheme();

    public String getFragment();

    public Map<String, String[]> getParameterMap();

    public String getParameter(String parameterName);
    
    public Map<String, String[]> getHeaderMap();

    public String getRemoteAddr();

    public String getQueryString();

    public String getServerName();

    public int getServerPort();

    public String getCharacterEncoding();
    
    public Object getRequestBody() throws IOException;

    public int getContentLength();

    public String getContentType();

    public String getHeader(String headerName);

    public Map<String, String> getAllCookies();
    
    public String getCookie(String cookieName);

    public InputStream getInputStream() throws IOException;

    /**
     * Upload and body-part access declare checked exceptions, GeneralException and IOException,
     * which callers must handle.
     */
    public Map<String, List<UploadedFileItem>> getUploadedFiles() throws GeneralException;
    
    public Map<String, List<FormDataDefinition>> getBodyParts() throws IOException;
    
    public FormDataDefinition getBodyPart(String partName) throws IOException;
    
    public HttpResponseDefinition getResponse();

}
