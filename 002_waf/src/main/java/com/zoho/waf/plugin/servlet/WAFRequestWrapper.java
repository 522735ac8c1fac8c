/*
 * Wraps a servlet request so the WAF can read request parts lazily, swap in validated values, and
 * hand those values back through the standard servlet getters. getParsedComponentValue computes
 * and caches raw values per component; setValidatedComponentValue stores validated path, method,
 * headers, parameters, body or response in fields that the overridden getters prefer over the
 * container's. The body is copied once into a DeferredFileOutputStream that stays in memory up to
 * a threshold and spills to a temp file beyond it, so it can be read more than once. Multipart
 * file parts are written to their own temp files, and clean deletes those files and the spilled
 * body file. The class also holds the principal, its token, the app API and the sets of names
 * already validated.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.SessionToken;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.WAFPrincipal;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.util.FileUtil;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.output.DeferredFileOutputStream;

public class WAFRequestWrapper extends HttpServletRequestWrapper implements HttpAPIDefinition, HttpRequestDefinition, AuthenticateAPI{
	
	private static final Logger LOGGER = Logger.getLogger(WAFRequestWrapper.class.getName());

	/**
	 * Cache of raw values per component, filled by getParsedComponentValue; the two-argument
	 * constructor seeds RESPONSE.
	 */
	private Map<Component, ParsedObject> parsedComponents;
	private Map<Component, Object> validatedComponents;
	private String resourcePath;
	private String method;
	/**
	 * Validated headers, or the container's headers once getHeaderMap has built them; names are
	 * lower-cased in both cases.
	 */
	private Map<String, String[]> headerMap;
	private Map<String, String[]> parameterMap = null;
	private Map<String, List<FormDataDefinition>> partMap  = null;
	private Object body;
	private WAFResponseWrapper response;
	/**
	 * In-memory or file-backed copy of the container body; it is created by getOutputStream on the
	 * first getInputStream call that has no validated body.
	 */
	private transient DeferredFileOutputStream dfos;
	/**
	 * Bytes taken once from dfos so later streams share them; once set, isInMemory answers true
	 * without asking dfos.
	 */
	private byte[] cachedContent = null;
	
	private boolean tomcatParsing = false;
	/**
	 * 1 × 1048576 bytes, so a body of more than 1 MiB spills to the temp file.
	 */
	private int inMemoryThreshold = 1 * 1048576;
	private Principal principal;
	private WAFAppHttpAPI associatedHttpAPI;
	private Token authenticatedToken;
	private Map<String, String> cookies = null;
	/**
	 * Boxed so that null can mean not computed yet.
	 */
	private Boolean isMultipartRequest = null;
	private boolean isBodyParsed = false;
	private Map<String, List<UploadedFileItem>> uploadedFiles = null;
	private Map<String, List<String>> multipartPostParam = null;
	private boolean isHIPVerified;
	private Set<String> validatedparam;
	private Set<String> validatedHeader;
	private Set<String> validatedCookie;
	
	public WAFRequestWrapper(HttpServletRequest request) {
		super(request);
	}
	
	/**
	 * The parsed RESPONSE entry holds the container's response, while the response field holds the
	 * wrapper that getResponse returns.
	 */
	public WAFRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
		this(request);
		this.response = new WAFResponseWrapper(response);
		setParsedComponentValue(HTTP_REQUEST_COMPONENT.RESPONSE, new ParsedObject(response));
	}

	@Override
	public void setParsedComponentValue(Component component,ParsedObject componentValue) {
		if (parsedComponents == null) {
			parsedComponents = new HashMap<>();
		}
		parsedComponents.put(component, componentValue);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		// Only HTTP_REQUEST_COMPONENT keys are handled; any other component yields null. A
		// computed value is cached even when it is null, as a ParsedObject wrapping null, so it is
		// not computed again.
		if (component instanceof HTTP_REQUEST_COMPONENT) {
			HTTP_REQUEST_COMPONENT httpComponent = (HTTP_REQUEST_COMPONENT) component;
			if(parsedComponents == null){
				parsedComponents = new HashMap<Component, ParsedObject>();
			}
			ParsedObject parsedComponentValue = parsedComponents.get(httpComponent);
			if(parsedComponentValue == null){
				Object value = null;
				try {
					// BODY and any other unlisted component reach default and cache a null value.
					// RESPONSE does the same unless the constructor seeded it.
					switch (httpComponent) {
						case PATH:
							String servletPath = getServletPath();
							// Example: servlet path "/api" and path info "/users/7" give
							// "/api/users/7"; a null servlet path starts from "".
							String uri = (servletPath != null) ? servletPath : "";
							String pathInfo = getPathInfo();
							if (pathInfo != null) {
								uri += pathInfo;
							}
							value = uri;
							break;
						case REMOTE_IP:
							value = getRemoteAddr();
							break;
						case QUERY_STRING:
							value = getQueryString();
							break;
						case DOMAIN:
							value = getServerName();
							break;
						case PORT:
							value = getServerPort();
							break;
						case METHOD:
							// super.getMethod reads the container's method, not a validated or set
							// one.
							value = super.getMethod();
							break;
						case HEADER:
							// Header names keep the container's case here, unlike getHeaderMap,
							// which lower-cases them.
							value = getParsedHeaders();
							break;
						case PARAM:
							// This goes through the overridden getParameterMap, so validated
							// parameters already set on a REQUEST dispatch are returned in place
							// of the container's.
							value = getParameterMap();
							break;
						default:
							break;
					}
				} catch (Exception e) {
					// Any failure is wrapped with the parse error message, and nothing is cached
					// for the component.
					throw new RuntimeException(ParseErrorCode.REQUEST_PARSING_FAILED.getMessage(), e);
				}
				parsedComponentValue = new ParsedObject(value);
				parsedComponents.put(httpComponent, parsedComponentValue);
			}
			return parsedComponentValue;
		}
		return null;
	}
	
	/**
	 * Builds a fresh map on each call, keeping each header's values in the order the container
	 * gives them.
	 */
	private Map<String, String[]> getParsedHeaders() {
		Enumeration<String> headerNames = super.getHeaderNames();
		Map<String, String[]> headerMap = new HashMap<String, String[]>();
		 while(headerNames.hasMoreElements()){
			 List<String> headerValueList = new ArrayList<>();
			 String headerName = headerNames.nextElement();
			 Enumeration<String> headerValues = super.getHeaders(headerName);
			 while(headerValues.hasMoreElements()){
				 headerValueList.add(headerValues.nextElement());
			 }
			 headerMap.put(headerName, headerValueList.toArray(new String[headerValueList.size()]));
		 }
		return headerMap;
	}
	
	private Map<String, List<FormDataDefinition>> getParsedMultipart() {
		if(partMap == null && !isBodyParsed) {
			isBodyParsed = true;
		}
		return partMap;
	}

	@Override
	public void setValidatedComponentValue(Component component, Object value) {
		if (component instanceof HTTP_REQUEST_COMPONENT) {
			HTTP_REQUEST_COMPONENT httpComponent = (HTTP_REQUEST_COMPONENT) component;
			switch (httpComponent) {
				case PATH:
					this.resourcePath = value instanceof StringDefinition ? (String) ((StringDefinition) value).getValue() : (String) value;
					break;
				case METHOD:
					this.method = value instanceof StringDefinition ? (String) ((StringDefinition) value).getValue() : (String) value;
					break;
				case HEADER:
					setValidatedHeaders(value);
					break;
				case PARAM:
					setValidatedParameters(value);
					break;
				case BODY:
					setValidatedRequestBody(value);
					break;
				case RESPONSE:
					// The value must be a WAFResponseWrapper; any other type throws
					// ClassCastException.
					this.response = (WAFResponseWrapper) value;
					break;
				default:
					break;
			}
			if (validatedComponents == null) {
				validatedComponents = new HashMap<>();
			}
			validatedComponents.put(httpComponent, value);
		}
	}

	@Override
	public Object getValidatedComponentValue(Component component) {
		if (component instanceof HTTP_REQUEST_COMPONENT) {
			HTTP_REQUEST_COMPONENT httpComponent = (HTTP_REQUEST_COMPONENT) component;
			switch (httpComponent) {
				case PATH:
					return getPath();
				case REMOTE_IP:
					return getRemoteAddr();
				case QUERY_STRING:
					return getQueryString();
				case DOMAIN:
					return getServerName();
				case PORT:
					return getServerPort();
				case METHOD:
					return getMethod();
				case HEADER:
					return getHeaderMap();
				case PARAM:
					return getParameterMap();
				case BODY:
					try {
						return getRequestBody();
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE, "{0}", e.getMessage());
						// If reading the body fails, the parameter map is returned in its place.
						return getParameterMap();
					}
				case RESPONSE:
					return getResponse();
			}
		} 
		return null;
	}
	
	@Override
	public String getFragment() {
		return null;
	}

	@Override
	public String getPath() {
		if(resourcePath != null){
			return resourcePath;
		}
		String servletPath = getServletPath();
		String uri = (servletPath != null)? servletPath : "";
		String pathInfo = getPathInfo();
		if (pathInfo != null) {
			uri += pathInfo;
		}
		return uri;
	}
	
	@Override
	public String getMethod(){
		if(this.method != null){
			return method;
		}
		return super.getMethod();
	}

	
	public void setValidatedParameters(Object value) {
		// toMap gives null for anything but a HashMap, which clears earlier validated parameters
		// so that getParameterMap rebuilds them from the container.
		this.parameterMap = toMap(value);
	}

	/**
	 * A validated map is returned only for a REQUEST dispatch and only when it holds at least one
	 * entry. Otherwise the map is rebuilt from the container. Only a REQUEST dispatch keeps the
	 * rebuilt map in the field; a FORWARD or INCLUDE call gets the container's values without
	 * replacing the validated ones, which later calls of the request get again.
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		
		if (DispatcherType.REQUEST.equals(getDispatcherType()) && (this.parameterMap != null) && this.parameterMap.size() > 0) {
			return this.parameterMap;
		}
		
		// Rebuilding drops every name whose values isEmpty rejects: a null array, or a single
		// empty string.
		Enumeration<String> e = super.getParameterNames();
		
		if (e == null) {
			return new HashMap<>();
		}
		
		Map<String, String[]> parameterMap = new HashMap<>(super.getParameterMap().size());

		while (e.hasMoreElements()) {
			String key = e.nextElement();
			String[] value = super.getParameterValues(key);
			if (!isEmpty(value)) {
				parameterMap.put(key, value);
			}
		}
		
		if (DispatcherType.REQUEST.equals(getDispatcherType())) {
			this.parameterMap = parameterMap;
		}
		return parameterMap;
	}

	@Override
	public String getParameter(String name) {
		
		// Example: for "?a=&b=1" the map holds only b, so getParameter("a") falls through and
		// returns "" from the container, and getParameter("c") returns null. Outside a REQUEST
		// dispatch each getParameterMap call rebuilds the map.
		if (getParameterMap().containsKey(name)) {
			String[] values = getParameterMap().get(name);
			if (values != null) {
				// Only the first value is returned when a name has several.
				return values[0];
			}
		}
		
		// Reached for names that were dropped as empty or are absent. Only a dropped empty value is
		// taken from the container, never a value that a validated map leaves out.
		String value = super.getParameter(name);
		return (value != null && value.isEmpty()) ? value : null;
	}
	
	@Override
	public String[] getParameterValues(String name) {
		
		// Gives null for names dropped as empty, unlike getParameter, which returns "".
		return getParameterMap().get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		
		return Collections.enumeration(getParameterMap().keySet());
	}
	
	public void setValidatedHeaders(Object value) {
		// A value that is not a HashMap gives null here, and getHeaderMap then builds the map from
		// the container.
		this.headerMap = toMap(value);
		if (this.headerMap != null) {
			// Names are lower-cased, as getHeaderMap stores them and getHeader looks them up.
			Map<String, String[]> validatedHeaders = new HashMap<>(this.headerMap.size());
			for (Map.Entry<String, String[]> header : this.headerMap.entrySet()) {
				validatedHeaders.put(StringUtil.toLowerCase(header.getKey()), header.getValue());
			}
			this.headerMap = validatedHeaders;
		}
	}

	@Override
	public String getHeader(String name) {
		if(name != null) {
			// Lookups are lower-cased, as getHeaderMap stores the names.
			name = StringUtil.toLowerCase(name);
		}

		// Example: getHeader("Content-Type") looks up "content-type".
		Map<String, String[]> headers = getHeaderMap();
		if (headers != null) {
			String[] values = headers.get(name);
			if (values != null) {
				return values[0];
			}
		}
		return null;
	}
	
	@Override
	public boolean isMultiPartRequest() {
		if(isMultipartRequest == null) {
			String contentType = getContentType();
			// Matching is a case-sensitive prefix check, so "multipart/form-data; boundary=x"
			// counts as multipart and "Multipart/Form-Data" does not. The result is cached after
			// the first call.
			if((contentType != null) && (contentType.startsWith("multipart/form-data")) ) {
				isMultipartRequest = true;
			} else
				isMultipartRequest = false;
		}
		return isMultipartRequest;
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Map<String, String[]> headers = getHeaderMap();
		if (headers != null) {
			return Collections.enumeration(getHeaderMap().keySet());
		}
		return Collections.emptyEnumeration();
	}

	@Override
	public Enumeration<String> getHeaders(String headerName) {
		if(headerName != null) {
			// Lower-cased to match the keys that getHeaderMap stores.
			headerName = StringUtil.toLowerCase(headerName);
		}

		Map<String, String[]> headers = getHeaderMap();
		if (headers != null) {
			String[] values = headers.get(headerName);
			if (values != null) {
				return Collections.enumeration(Arrays.asList(values));
			}
		}
		return Collections.emptyEnumeration();
	}

	@Override
	public String getContentType() {
		return super.getContentType();
	}
	
	@Override
	public Map<String, String> getAllCookies() {
		// Built once from the container's cookies; when two cookies share a name, the later one in
		// the array wins.
		if (this.cookies == null) {
			this.cookies = new HashMap<>();
			
			Cookie[] allCookies = getCookies();
			
			if (allCookies != null) {
				for (Cookie cookie : allCookies) {
					this.cookies.put(cookie.getName(), cookie.getValue());
				}
			}
		}
		
		return this.cookies;
	}
	
	@Override
	public String getCookie(String name) {
		return getAllCookies().get(name);
	}
	
	private static Map<String, String[]> toMap(Object value) {
		
		// Only a HashMap is accepted; any other Map type gives null. Keys are cast to String, and
		// each value is normalized by convertToArray.
		if (value instanceof HashMap) {
			Map valueAsMap = (Map) value;
			Map<String, String[]> normalizedMap = new HashMap<String, String[]>(valueAsMap.size());
			for(Object key : valueAsMap.keySet()) { 
				normalizedMap.put((String)key, convertToArray(valueAsMap.get(key)));
			}
			return normalizedMap;
		} 
		return null;
	}
	
	/**
	 * Example: "x" gives {"x"}, a List of "a" and "b" gives {"a", "b"}, and an Integer gives null,
	 * which is stored as a null entry.
	 */
	private static String[] convertToArray(Object validatedValue) {
		
		if (validatedValue instanceof String) {
			return new String[] { (String) validatedValue };
		} else if (validatedValue instanceof String[]) {
			return (String[]) validatedValue;
		} else if (validatedValue instanceof List) {
			return (String[]) ((List) validatedValue).toArray(new String[0]);
		}
		
		return null;
	}
	
	private boolean isEmpty(String[] value) {
		// Example: {""} is empty, while {"", ""} and {"a"} are not.
		if ((value == null) || ((value.length == 1) && (value[0].length() == 0))) {
			return true;
		}
		return false;
	}
	
	@Override
	public Map<String, String[]> getHeaderMap() {
		
		// A null name enumeration from the container yields an empty map even when validated
		// headers are set, because this check runs first.
		Enumeration<String> e = super.getHeaderNames();
		
		if (e == null) {
			return new HashMap<>();
		}

		// Built once from the container when no validated headers were set; later calls return the
		// same map. Names are lower-cased, as getHeader and the API's header definitions look them up.
		if (this.headerMap == null) {
			this.headerMap = new HashMap<>();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				
				Enumeration<String> values = super.getHeaders(key);
				
				if (values != null) {
					List<String> headerValues = new ArrayList<>();
					while (values.hasMoreElements()) {
						headerValues.add(values.nextElement().toString());
					}
					this.headerMap.put(StringUtil.toLowerCase(key),  headerValues.toArray(new String[0]));
				}
			}
		}
		
		return this.headerMap;
	}
	
	@Override
	public String getRemoteAddr() {
		try {
			// The container's address and this request go to the WAF agent proxy, which may return
			// a different address; if the agent throws, the container's address is used.
			return WAFAgentProxy.getInstance().switchIP(super.getRemoteAddr(), this);
		} catch (WAFAgentException e) {
			//If it fails to get from Proxy, just continue with Remote IP
			LOGGER.log(Level.SEVERE, "Proxy IP check and switching failed with exception : ", e);
			return super.getRemoteAddr();
		}
	}
	
	@Override
	public int getServerPort() {
		return super.getServerPort();
	}
	
	public void setValidatedFileParts(Object validatedObject) {
		// Only a HashMap is stored; any other value leaves partMap unchanged. getBodyParts returns
		// what is stored here.
		if(validatedObject instanceof HashMap) {
			this.partMap = (HashMap<String, List<FormDataDefinition>>) validatedObject;
		}
	}
	
	/**
	 * Each file part is written to a uniquely named temp file in the upload directory, its
	 * container storage is then deleted, and the file is recorded under the part's field name.
	 */
	private void initBodyParts() throws ServletException, IOException, GeneralException {
        Collection<Part> parts = super.getParts();
        if(parts != null)
	        for (Part part : parts) {
	        	WAFPartFormData wafPartFormData = new WAFPartFormData(part);
	        	// Only file parts are written to temp files; plain form fields are skipped
	        	if(wafPartFormData.getFileName()!= null){
	        		File location = FileUtil.getWAFFileUploadTempDirectory();
					File file = new File(location,"WAF_" + UUID.randomUUID() + ".tmp");
					part.write(file.getAbsolutePath());
					part.delete();
					UploadedFileItem fileItem = new UploadedFileItem(wafPartFormData, file);
					addUploadedFile(wafPartFormData.getFieldName(), fileItem);
	        	}
	        }
    }
	
	@Override
	public Map<String, List<UploadedFileItem>> getUploadedFiles() throws GeneralException {
		// Parts are read only for multipart requests that have no recorded files. A multipart body
		// with no file parts leaves the map null, so each later call asks the container for the
		// parts again.
		if(isMultiPartRequest() && (uploadedFiles == null)) {
			try {
				initBodyParts();
			} catch (ServletException e) {
				LOGGER.log(Level.SEVERE, "Multipart parsing error", e);
				// ServletException maps to UNKNOWN_ERROR and IOException maps to IOEXCEPTION, and
				// both are logged first.
				throw new GeneralException(GeneralErrorCode.UNKNOWN_ERROR, e);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Multipart parsing error", e);
				throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
			}
		}
        
        return uploadedFiles;
	}

	@Override
	public void addUploadedFile(String fieldName,UploadedFileItem file) {
		if(this.uploadedFiles == null){
			this.uploadedFiles = new HashMap<>();
		}
		List<UploadedFileItem> fileList = this.uploadedFiles.get(fieldName);
		if(fileList == null){
			fileList = new ArrayList<>();
			this.uploadedFiles.put(fieldName, fileList);
		}

		fileList.add(file);
	}

	@Override
	public void addMultiPartParam(String fieldName, String value) {
		// Values are grouped by field name, and each list keeps the order in which they were
		// added.
		if(multipartPostParam == null){
			multipartPostParam = new HashMap<>();
		}
		List<String> paramList = multipartPostParam.get(fieldName);
		if(paramList == null) {
			paramList = new ArrayList<>();
			multipartPostParam.put(fieldName, paramList);
		}
		paramList.add(value);
	}
	
	@Override
	public Map<String, List<String>> getMultiPartParam() {
		return this.multipartPostParam;
	}
	
	@Override
	public Map<String, List<FormDataDefinition>> getBodyParts() throws IOException {
		if(this.partMap != null){
			return partMap;
		}
		return null;
	}

	@Override
	public FormDataDefinition getBodyPart(String name) throws IOException {
		return null;
	}

	@Override
	public Object getRequestBody() throws IOException {
		this.isBodyParsed = true;
		CachedBodyServletInputStream stream = null;
		if(getContentType() != null && !getContentType().startsWith("application/x-www-form-urlencoded")) {
			try {
				// The cast holds because every path of getInputStream here yields a
				// CachedBodyServletInputStream: dfos is created before getCachedInputStream runs.
				stream = (CachedBodyServletInputStream) this.getInputStream();
				String cachedStr = stream.getInMemoryDataAsString(getCharacterEncoding());
				if(cachedStr == null) {
					return stream;
				}
				return cachedStr;
				
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "IO Exception : {0}", e.getMessage());
				throw e;
			}
		}
		return stream;
	}
	
	@Override
	public ServletInputStream getInputStream() throws IOException {
		// A validated body is cast to String and re-encoded with the request's character encoding,
		// so the caller reads the validated text and not the original bytes.
		Object body = getValidatedBody();
		if (body != null) {
			return new CachedBodyServletInputStream(((String) body), getCharacterEncoding());
		} else {
			// The container stream is copied only once, through an 8192-byte buffer; later calls
			// reuse dfos and never read the container stream again.
			if(dfos == null) {
				InputStream requestInputStream = super.getInputStream();
				StreamUtil.copy(requestInputStream, getOutputStream(), true, new byte[8192]);
			}
			return getCachedInputStream();
		}
	}
	
	private ServletInputStream getCachedInputStream() throws IOException {
		if(dfos != null) {
			// A spilled body opens a new FileInputStream on the temp file for each call; an
			// in-memory body is served from cachedContent.
			if(!isInMemory()) {
				return new CachedBodyServletInputStream(new FileInputStream(dfos.getFile()));
			}
			else {
				if(cachedContent == null) {
					cachedContent = dfos.getData();
				}
				return new CachedBodyServletInputStream(cachedContent);
			}
		}
		// Reached only when dfos is still null.
		return super.getInputStream();
	}
	
	public OutputStream getOutputStream() {
		// Created lazily; DeferredFileOutputStream keeps bytes in memory until inMemoryThreshold
		// is exceeded, then writes to the temp file.
		if(dfos == null) {
			File outputFile = FileUtil.getWAFStreamProcessingTempFile("wafupload");
			dfos = new DeferredFileOutputStream(inMemoryThreshold, outputFile);
		}
		return dfos;
	}
	
	/**
	 * Needs dfos to exist unless cachedContent has already been taken.
	 */
	public boolean isInMemory() {
		if(cachedContent != null) {
			return true;
		}
		return dfos.isInMemory();
	}
	
	public void setValidatedRequestBody(Object body) {
		this.body = body;
	}
	
	public Object getValidatedBody() {
		return this.body;
	}
	
	@Override
	public HttpResponseDefinition getResponse() {
		return response;
	}
	
	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public void clean() {
		// Deletes every uploaded temp file and drops the map; the body's temp file is deleted only
		// when dfos spilled past the threshold.
		if (uploadedFiles != null) {
			for (List<UploadedFileItem> files : uploadedFiles.values()) {
				for (UploadedFileItem fileItem : files) {
					fileItem.getTmpFile().delete();
				}
			}
			uploadedFiles = null;
		}
		
		if(dfos != null && !dfos.isInMemory()){
			File outputFile = dfos.getFile();
			if(outputFile != null && outputFile.exists()){
				outputFile.delete();
			}
		}
	}

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	@Override
	public void setUserPrincipal(Principal principal) {
		this.principal = principal;
		if (principal instanceof WAFPrincipal) {
			WAFPrincipal wafPrincipal = (WAFPrincipal) principal;
			this.authenticatedToken = wafPrincipal.getToken();
		}
	}
	

	@Override
	public Principal getUserPrincipal(){
		if(this.principal == null) {
			return super.getUserPrincipal();
		}
		return this.principal;
	}

	@Override
	public WAFAppAPI getAppAPI() {
		return this.associatedHttpAPI;
	}
	
	@Override
	public void setAppAPI(WAFAppAPI appAPI) {
		// Any API that is not a WAFAppHttpAPI throws ClassCastException.
		this.associatedHttpAPI = (WAFAppHttpAPI) appAPI;
	}

	@Override
	public WAFPrincipal getRemoteUserPrincipal() {
		// Returns null when no principal was set here, and throws ClassCastException when the set
		// principal is not a WAFPrincipal.
		return (WAFPrincipal) this.principal;
	}
	
	@Override
	public boolean isWebHttpAPI() {
		// True only when the principal's token is a SessionToken; no token means false.
		if (this.authenticatedToken != null) {
			return (this.authenticatedToken instanceof SessionToken);
		}
		return false;
	}
	
	@Override
	public long getContentLengthFromHeader() {
		// The servlet API gives -1 when the length is unknown, and the int is widened to long.
		return super.getContentLength();
	}
	
	@Override
	public Token getAuthenticatedToken() {
		return this.authenticatedToken;
	} 
	
	/**
	 * Reads getMethod(): a validated or set method, else the request's own.
	 */
	@Override
	public boolean isWriteAPI() {
		// Comparison is case-sensitive: "POST" and "get" count as write calls, while "GET" and
		// "HEAD" do not.
		if(!HttpMethod.GET.name().equals(getMethod()) && !HttpMethod.HEAD.name().equals(getMethod())) {
			return true;
		}
		return false;
	}

	@Override
	public void setHIPVerified(boolean isHIPVerified) {
		this.isHIPVerified = isHIPVerified;
	}

	@Override
	public boolean isHIPVerified() {
		return this.isHIPVerified;
	}
	
	@Override
	public void addValidatedParam(String paramName) {
		if(validatedparam == null) {
			validatedparam = new HashSet<String>();
		}
		validatedparam.add(paramName);
	}
	
	@Override
	public boolean isValidatedParam(String paramName) {
		if(validatedparam == null) {
			return false;
		}
		return validatedparam.contains(paramName);
	}

	@Override
	public void addValidatedHeader(String headerName) {
		if(validatedHeader == null) {
			validatedHeader = new HashSet<String>();
		}
		// Lower-cased, as getHeaderMap keys the names that the header check looks up here.
		validatedHeader.add(StringUtil.toLowerCase(headerName));		
	}

	@Override
	public boolean isValidatedHeader(String headerName) {
		if(validatedHeader == null) {
			return false;
		}
		return validatedHeader.contains(headerName);
	}

	@Override
	public void addValidatedCookie(String cookieName) {
		if(validatedCookie == null) {
			validatedCookie = new HashSet<String>();
		}
		validatedCookie.add(cookieName);	
	}

	@Override
	public boolean isValidatedCookie(String cookieName) {
		if(validatedCookie == null) {
			return false;
		}
		return validatedCookie.contains(cookieName);
	}

	@Override
	public void setMethod(String method) {
		// Shares the field with a validated METHOD, so whichever write comes last is what
		// getMethod returns.
		this.method = method;
	}
	
}
