/*
 * Implements the request definition that validators read, holding an HTTP request in memory,
 * filled either through setters or from a DataFormat shaped like the one getData writes. Headers,
 * parameters and cookies are kept in maps. The body is either a plain object or a set of multipart
 * parts; setting parts also rewrites the Content-Type header with their boundary. Validators read
 * components through getParsedComponentValue, which builds each ParsedObject once from the current
 * fields and caches it, so setter calls made after a component was first read are not seen through
 * it. getValidatedComponentValue instead returns live field values, and only for the components a
 * rule event records.
 */
package com.zoho.waf.core.http;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.util.TypeInstanceUtil;
import com.zoho.waf.core.util.MultiPartFormData;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.MapUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class HttpRequest implements HttpRequestDefinition {

	/**
	 * Keys of each name/value item in the param, header and cookie lists that parseMapDataFormat
	 * and parseMapDataFormatToCookie read.
	 */
	public static final String COMPONENT_NAME = "NAME";
	public static final String COMPONENT_VALUE = "VALUE";
	/**
	 * Used when neither the input nor setMethod supplies a method.
	 */
	public static final String DEFAULT_REQUEST_METHOD = "GET";
	public static final Charset DEFAULT_BODY_CHARSET = StandardCharsets.ISO_8859_1;

	/**
	 * Per-component cache filled lazily by getParsedComponentValue or directly by
	 * setParsedComponentValue; entries are never removed.
	 */
	private Map<Component, ParsedObject> parsedObjects = new HashMap<>();
	private String scheme;
	private String serverName;
	private int serverPort;
	private String path;
	private String queryString;
	private String remoteAddr;
	private String requestMethod = DEFAULT_REQUEST_METHOD;
	/**
	 * Each name maps to all of its values in arrival order, while getParameter and getHeader
	 * return only the first.
	 */
	private Map<String, String[]> parameterMap = new HashMap<>();
	private Map<String, String[]> headerMap = new HashMap<>();
	private String contentType;
	/**
	 * Holds a String or the typed object TypeInstanceUtil builds from a structured body; multipart
	 * bodies live in multiPartFormatData instead.
	 */
	private Object body;
	private String charEncoding;
	private MultiPartFormData multiPartFormatData;
	/**
	 * One value per name, so a repeated cookie name keeps the last value read.
	 */
	private Map<String, String> cookies = new HashMap<>();
	private Map<String, List<UploadedFileItem>> uploadedFiles = new HashMap<>();
	private HttpResponseDefinition response;
	/**
	 * Created from a String body on the first getInputStream call and then reused.
	 */
	private InputStream inpustream;

	public HttpRequest() {
	}

	/**
	 * Reads back what getData writes, plus the body, cookies and scheme, which getData does not
	 * write; the query string is not read here.
	 */
	public HttpRequest(DataFormat inputRO) {
		this.serverName = inputRO.getString(HTTP_REQUEST_COMPONENT.DOMAIN.getName());
		this.path = inputRO.getString(HTTP_REQUEST_COMPONENT.PATH.getName());
		// A missing method keeps the GET default.
		if (inputRO.getString(HTTP_REQUEST_COMPONENT.METHOD.getName()) != null) {
			this.requestMethod = inputRO.getString(HTTP_REQUEST_COMPONENT.METHOD.getName());
		}

		this.setParameterMap(parseMapDataFormat(inputRO, HTTP_REQUEST_COMPONENT.PARAM.getName()));
		// Header names are kept exactly as given in the input. addHeader lowercases names, and
		// getHeader looks a name up as given, then lowercased.
		this.headerMap = parseMapDataFormat(inputRO, HTTP_REQUEST_COMPONENT.HEADER.getName());
		this.cookies = parseMapDataFormatToCookie(inputRO);
		// A structured body child is turned into a typed object, and a collection result is
		// treated as multipart form-data parts.
		DataFormat bodyDataFormat = inputRO.getFirstChildAsFormat(HTTP_REQUEST_COMPONENT.BODY.getName());
		if (bodyDataFormat != null) {
			Object bodyObject = TypeInstanceUtil.getInstance(bodyDataFormat);
			if (bodyObject instanceof Collection) {
				// Unchecked cast: every element must be a FormDataDefinition, or the loop in
				// toMultiPartFormatData throws ClassCastException.
				MultiPartFormData multiPartFormatData = toMultiPartFormatData((Collection<FormDataDefinition>) bodyObject);
				// Going through the setter also writes the multipart Content-Type header.
				this.setMultiPartFormatData(multiPartFormatData);
			} else {
				this.body = bodyObject;
			}
		} else {
			String bodyStr = inputRO.getString(HTTP_REQUEST_COMPONENT.BODY.getName());
			if (bodyStr != null) {
				// A body string holding a JSON object is parsed and typed the same way as a
				// structured child; any other string is kept as it is.
				if (WAFCommonUtil.isJSONObjectFormat(bodyStr)) {
					JSONObject bodyJson = new JSONObject(bodyStr);
					bodyDataFormat = new JSONDataFormat(bodyJson);
					this.body = TypeInstanceUtil.getInstance(bodyDataFormat);
				} else {
					this.body = bodyStr;
				}
			}
		}
		remoteAddr = inputRO.getString(HTTP_REQUEST_COMPONENT.REMOTE_IP.getName());
		scheme = inputRO.getString(HTTP_REQUEST_COMPONENT.SCHEME.getName());
	}

	/**
	 * Groups parts by field name and keeps input order within each name: parts a1, b, a2 give a ->
	 * [a1, a2] and b -> [b].
	 */
	private MultiPartFormData toMultiPartFormatData(Collection<FormDataDefinition> formDatas) {
		Map<String, List<FormDataDefinition>> map = new HashMap<>();
		for (FormDataDefinition formData : formDatas) {
			map.computeIfAbsent(formData.getFieldName(), k -> new ArrayList<FormDataDefinition>()).add(formData);
		}
		return new MultiPartFormData(map);
	}

	/**
	 * Children are read under the component name, as getData writes them. Repeated names append,
	 * so items a=1 and a=2 give a -> ["1", "2"]. Returns null when there are no such children and an empty map
	 * for an empty list.
	 */
	private Map<String, String[]> parseMapDataFormat(DataFormat ro, String componentName) {
		if (ro != null) {
			Map<String, String[]> map = new HashMap<>();
			Collection<DataFormat> itemRos = ro.getAllChildAsFormat(componentName);
			if (itemRos != null) {
				for (DataFormat item : itemRos) {
					String value = item.getString(COMPONENT_VALUE);
					String name = item.getString(COMPONENT_NAME);
					// An item without a name is stored under the null key, which HashMap allows.
					if (!map.containsKey(name)) {
						map.put(name, new String[0]);
					}
					String[] values = map.get(name);
					int size = values.length;
					String[] newValueArray = Arrays.copyOf(values, size + 1);
					newValueArray[size] = value;
					map.put(name, newValueArray);
				}
				return map;
			}
		}
		return null;
	}

	/**
	 * Unlike parseMapDataFormat, this returns an empty map when the cookie lookup yields null;
	 * only a null input gives null.
	 */
	private Map<String, String> parseMapDataFormatToCookie(DataFormat ro) {
		if (ro != null) {
			Map<String, String> map = new HashMap<>();
			Collection<DataFormat> itemRos = ro.getAllChildAsFormat(HTTP_REQUEST_COMPONENT.COOKIE.getName());
			if (itemRos != null) {
				for (DataFormat item : itemRos) {
					String value = item.getString(COMPONENT_VALUE);
					map.put(item.getString(COMPONENT_NAME), value);
				}
			}
			return map;
		}
		return null;
	}

	protected void setPath(String path) {
		this.path = path;
	}

	public void setParameterMap(Map<String, String[]> parameterMap) {
		this.parameterMap = parameterMap;
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	@Override
	public String getMethod() {
		return requestMethod;
	}

	public void setQueryString(String query) {
		this.queryString = query;
	}

	@Override
	public String getQueryString() {
		return this.queryString;
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * Replaces every value stored under the lowercased name with the given array.
	 */
	public void addHeader(String name, String[] value) {
		// The header map can be null after the DataFormat constructor, so it is created on demand.
		if (headerMap == null) {
			headerMap = new HashMap<String, String[]>();
		}
		String normalizedName = StringUtil.toLowerCase(name);
		headerMap.put(normalizedName, value);
	}

	/**
	 * Appends one value under the lowercased name: adding "Accept" twice with v1 then v2 gives
	 * accept -> [v1, v2].
	 */
	public void addHeader(String name, String value) {
		if (headerMap == null) {
			headerMap = new HashMap<String, String[]>();
		}
		String normalizedName = StringUtil.toLowerCase(name);
		if (!headerMap.containsKey(normalizedName)) {
			headerMap.put(normalizedName, new String[0]);
		}
		String[] values = headerMap.get(normalizedName);
		values = Arrays.copyOf(values, values.length + 1);
		values[values.length - 1] = value;
		headerMap.put(normalizedName, values);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return parameterMap;
	}

	@Override
	public String getParameter(String name) {
		// The map may be null after the DataFormat constructor or after setParameterMap(null).
		if (getParameterMap() != null) {
			String[] values = getParameterMap().get(name);
			if (values != null) {
				// Returns only the first value and assumes the array holds at least one; an empty
				// array throws ArrayIndexOutOfBoundsException.
				return values[0];
			}
		}
		return null;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	@Override
	public String getRemoteAddr() {
		return this.remoteAddr;
	}

	@Override
	public int getServerPort() {
		return serverPort;
	}

	@Override
	public String getHeader(String name) {
		if (headerMap != null) {
			String values[] = headerMap.get(name);
			if (values == null) {
				// addHeader stores the name lowercased
				values = headerMap.get(StringUtil.toLowerCase(name));
			}
			if (values != null) {
				return values[0];
			}
		}
		return null;
	}

	@Override
	public Map<String, String> getAllCookies() {
		return this.cookies;
	}

	/**
	 * Looks the name up exactly as given, with no case folding as getHeader does.
	 */
	@Override
	public String getCookie(String cookieName) {
		return cookies.get(cookieName);
	}

	@Override
	public Map<String, String[]> getHeaderMap() {
		return headerMap;
	}

	public void setRequestBody(Object body) {
		this.body = body;
	}

	@Override
	public Object getRequestBody() throws IOException {
		return body;
	}

	/**
	 * Replaces any earlier parts and, through setMultiPartFormatData, the Content-Type header.
	 */
	public void setBodyParts(Collection<FormDataDefinition> parts) {
		setMultiPartFormatData(new MultiPartFormData(parts));
	}

	public void setBodyParts(Map<String, List<FormDataDefinition>> bodyParts) {
		setMultiPartFormatData(new MultiPartFormData(bodyParts));
	}

	/**
	 * The first call builds a new holder and sets the header; later calls hand the list to the
	 * existing holder and leave the header untouched.
	 */
	public void addBodyParts(String fieldName, List<FormDataDefinition> formData) {
		if (multiPartFormatData == null) {
			Map<String, List<FormDataDefinition>> bodyParts = new HashMap<String, List<FormDataDefinition>>();
			bodyParts.put(fieldName, formData);
			setBodyParts(bodyParts);
		} else {
			multiPartFormatData.addFormData(fieldName, formData);
		}

	}

	@Override
	public Map<String, List<FormDataDefinition>> getBodyParts() {
		// Gives null, not an empty map, when no multipart body has been set.
		return multiPartFormatData != null ? multiPartFormatData.getFormDataMap() : null;
	}

	public void setMultiPartFormatData(MultiPartFormData multiPartFormatData) {
		this.multiPartFormatData = multiPartFormatData;
		// Each call replaces the Content-Type value, so its boundary is the current parts'. The
		// boundary is taken from the given holder, so null throws here.
		this.addHeader("Content-Type", new String[] { "multipart/form-data; boundary=" + multiPartFormatData.getBoundary() });
	}

	public MultiPartFormData getMultiPartFormData() {
		return this.multiPartFormatData;
	}

	/**
	 * Returns the first part stored for the field name, or null when there is none.
	 */
	@Override
	public FormDataDefinition getBodyPart(String name) throws IOException {
		if (getBodyParts() != null) {
			List<FormDataDefinition> parts = getBodyParts().get(name);
			if (parts != null) {
				return parts.get(0);
			}
		}
		return null;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The value is taken from the Content-Type header on the first call and cached, so a header
	 * set later, for example by setMultiPartFormatData, is not seen once this has run.
	 */
	@Override
	public String getContentType() {
		if (contentType == null) {
			contentType = this.getHeader("Content-Type");
		}
		return contentType;
	}

	@Override
	public String getScheme() {
		return this.scheme;
	}

	@Override
	public String getFragment() {
		return null;
	}

	/**
	 * Derived from the content type and cached; when no charset is found it stays null and is
	 * looked up again on the next call.
	 */
	@Override
	public String getCharacterEncoding() {
		if (charEncoding == null) {
			charEncoding = StreamUtil.getCharsetFromContentType(getContentType());
		}
		return charEncoding;
	}

	public void setResponse(HttpResponseDefinition response) {
		this.response = response;
	}

	@Override
	public HttpResponseDefinition getResponse() {
		return this.response;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public int getContentLength() {
		return 0;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Later calls get the same stream object, already advanced by any earlier reads.
		if (inpustream != null) {
			return inpustream;
		}
		// Only a String body yields a stream, encoded with getBytes() and so with the platform
		// default charset; typed or multipart bodies give null.
		if (body != null && body instanceof String) {
			inpustream = new ByteArrayInputStream(((String) body).getBytes());
		}
		return inpustream;
	}

	@Override
	public Map<String, List<UploadedFileItem>> getUploadedFiles() throws ValidationException {
		return uploadedFiles;
	}

	public void setUploadedFiles(Map<String, List<UploadedFileItem>> uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		// Pre-fills or overrides the cache, so getParsedComponentValue returns this value without
		// building one.
		parsedObjects.put(component, componentValue);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		// Components of any other type give null.
		if (component instanceof HTTP_REQUEST_COMPONENT) {
			HTTP_REQUEST_COMPONENT requestComponent = (HTTP_REQUEST_COMPONENT) component;
			ParsedObject parsedObject = parsedObjects.get(requestComponent);
			// Each component is built once from the current fields and cached; a component without
			// a case here, such as QUERY_STRING, is cached as a ParsedObject holding null.
			if (parsedObject == null) {
				Object value = null;
				switch (requestComponent) {
					case DOMAIN:
						value = getServerName();
						break;
					case PATH:
						value = getPath();
						break;
					case METHOD:
						value = getMethod();
						break;
					case PARAM:
						value = getParameterMap();
						break;
					case REMOTE_IP:
						value = getRemoteAddr();
						break;
					case HEADER:
						value = getHeaderMap();
						break;
					case RESPONSE:
						value = getResponse();
						break;
					case FILE:
						try {
							value = getUploadedFiles();
						} catch (ValidationException e) {
							LOGGER.log(Level.WARNING, "Exception : ", e);
							value = null;
						}
						break;
					default:
						break;
				}
				parsedObject = new ParsedObject(value);
				parsedObjects.put(requestComponent, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}

	/**
	 * The request keeps no validated values of its own, so these are its fields as they are now (a
	 * rule's event takes the path, method, remote address and response from here).
	 */
	@Override
	public Object getValidatedComponentValue(Component component) {
		if (component instanceof HTTP_REQUEST_COMPONENT) {
			// Every other component, including DOMAIN and PARAM, gives null here.
			switch ((HTTP_REQUEST_COMPONENT) component) {
				case PATH:
					return getPath();
				case METHOD:
					return getMethod();
				case REMOTE_IP:
					return getRemoteAddr();
				case RESPONSE:
					return getResponse();
				default:
					break;
			}
		}
		return null;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		// Writes the fields the DataFormat constructor reads, except body, cookies and scheme, and
		// adds the type tag and the query string.
		DataFormat dataformat = formatter.newInstance();
		dataformat.put("TYPE", TypeDefinition.TYPE.HTTP_REQUEST.name());
		dataformat.put(HTTP_REQUEST_COMPONENT.DOMAIN.getName(), getServerName());
		dataformat.put(HTTP_REQUEST_COMPONENT.PATH.getName(), getPath());
		dataformat.put(HTTP_REQUEST_COMPONENT.METHOD.getName(), getMethod());
		if (getParameterMap() != null) {
			// Each map becomes a list of name/value child items built by MapUtil; a null map
			// writes no child at all.
			dataformat.putChildViaFormat(HTTP_REQUEST_COMPONENT.PARAM.getName(), MapUtil.getMapAsDataFormatCollection(getParameterMap()));
		}
		dataformat.put(HTTP_REQUEST_COMPONENT.REMOTE_IP.getName(), getRemoteAddr());
		if (getHeaderMap() != null) {
			dataformat.putChildViaFormat(HTTP_REQUEST_COMPONENT.HEADER.getName(), MapUtil.getMapAsDataFormatCollection(getHeaderMap()));
		}
		dataformat.put(HTTP_REQUEST_COMPONENT.QUERY_STRING.getName(), getQueryString());
		return dataformat;
	}
}
