/*
 * Wraps an HttpURLConnection so that each outgoing request and each redirect hop is checked by
 * optional request and response rules and, when the agent proxy is initialised, by the inherited
 * egress and ingress interceptors. A public constructor validates the URL and builds the first GET
 * request. Setters then shape that request and the connection settings before openURLConnection
 * runs. openURLConnection loops once per hop: record resource access, validate the request, send
 * it on a fresh connection with automatic redirects off, validate the response, then either build
 * the next hop from the Location header or return the connection. The request field always holds
 * the current hop, and redirect resolution and error logging read it.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.http.WAFHttpAccessInterceptor;
import com.zoho.waf.agent.resource.AppHttpAPIResource;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.resourceaccess.AppAPIResourceAccess;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.DomainRule;
import com.zoho.waf.core.rule.HttpRequestRule;
import com.zoho.waf.core.rule.HttpResponseRule;
import com.zoho.waf.core.rule.IPRule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFDefaultRuleEngineManager;
import com.zoho.waf.core.rule.action.AllowAction;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.util.MultiPartFormData;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.lib.urlconnection.error.URLConnectionErrorCode;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.lib.urlconnection.util.URLUtil;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.constant.CommonConstant;
import com.zoho.waf.util.stream.LimitedInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rule Based URL Connection wrapper to provide Policy Enforcement Capabilities.
 */
public class URLConnectionWrapper extends WAFHttpAccessInterceptor {

	private static final Logger LOGGER = Logger.getLogger(URLConnectionWrapper.class.getName());
	/**
	 * Default cap on followed redirects; with 5 the loop sends at most six requests, the first
	 * plus five hops.
	 */
	private static final int DEFAULT_MAX_REDIRECTS = 5;
	/**
	 * Name of the marker header set to "true" on every request this wrapper builds; subclasses may
	 * rename it through getWAFUrlWrapperHeaderName.
	 */
	public static final String WAF_URL_WRAPPER = "WAF_URL_WRAPPER";

	/**
	 * Optional rules; when one is null, the matching validation step in interceptRequestTraffic or
	 * interceptResponseTraffic is skipped.
	 */
	private HttpRequestRule requestRule;
	private HttpResponseRule responseRule;
	/**
	 * Passed to URLUtil.parseAndValidate for the first URL and again for each redirect target.
	 */
	private boolean allowInternalHost = false;
	/**
	 * -1 means no limit; any other value caps the response body in bytes and makes
	 * openURLConnection return a LimitedHttpURLConnection.
	 */
	private long responseBodyLengthLimit = -1;

	/**
	 * Request of the current hop; each newHttpURLConnectionRequest call replaces it, so setters
	 * called after a redirect act on the latest hop.
	 */
	private HttpURLConnectionRequest request;

	/**
	 * Connection settings copied onto each new HttpURLConnection in newConnection; timeouts are in
	 * milliseconds, so 10000 means 10 seconds.
	 */
	private boolean doInput = true;
	private boolean doOutput = false;
	private long ifModifiedSince = 0L;
	private boolean useCaches = true;
	private boolean defaultUseCaches = true;
	private int connectTimeout = 10000;
	private int readTimeout = 10000;

	/**
	 * -1 leaves the matching streaming mode unset on the connection.
	 */
	private int chunkLength = -1;
	private int fixedContentLength = -1;
	private long fixedContentLengthLong = -1L;
	/**
	 * When false, followRedirect returns null and a 3xx response is handed back to the caller as
	 * is.
	 */
	private boolean instanceFollowRedirects = true;
	private int maxRedirects = DEFAULT_MAX_REDIRECTS;
	/**
	 * When true a POST keeps its method across a redirect; otherwise the hop after a redirect is
	 * sent as GET.
	 */
	private boolean enablePostRedirect = false;

	protected URL url;
	/**
	 * The URL string as the caller gave it, kept for masked log messages.
	 */
	private String actualURL;

	/**
	 * Set once a redirect moves to another host or port; nothing here resets it, so the headers
	 * listed below are dropped for every later hop of this wrapper.
	 */
	private boolean isExcludeHeadersOnRedirect = false;

	/**
	 * Lower-case names; sendRequest lower-cases each header name before the lookup, so "Cookie"
	 * and "COOKIE" match too.
	 */
	private static final List<String> HEADERS_TO_EXCLUDE_ON_REDIRECT = Arrays.asList("authorization", "cookie");

	public URLConnectionWrapper(String actualURL) throws URLConnectionException {
		this((URL) null,actualURL, false);
	}

	public URLConnectionWrapper(String actualURL, boolean allowInternalHost) throws URLConnectionException {
		this((URL) null,actualURL, allowInternalHost);
	}

	/**
	 * The URL is parsed and checked by URLUtil before initialize runs, because initialize builds
	 * the first request from the parsed url; an invalid URL throws here and no request is built.
	 */
	public URLConnectionWrapper(URL baseURL,String actualURL, boolean allowInternalHost) throws URLConnectionException {
		this(actualURL,Boolean.valueOf(allowInternalHost));
		this.url=URLUtil.parseAndValidate(baseURL,actualURL, allowInternalHost);
		initialize();
	}

	/**
	 * The Boolean parameter keeps this protected overload apart from the public (String, boolean)
	 * one; it sets only these fields and leaves url and request to the caller.
	 */
	protected URLConnectionWrapper(String actualURL, Boolean allowInternalHost) {
		this();
		this.allowInternalHost = allowInternalHost.booleanValue();
		this.actualURL = actualURL;
	}

	/**
	 * Only this class itself or the one subclass named below may be created; any other subclass
	 * fails at construction with IllegalAccessError.
	 */
	protected URLConnectionWrapper() {
		if (!(this.getClass() == URLConnectionWrapper.class
				|| "com.zoho.security.api.wrapper.URLWrapper".equals(this.getClass().getName()))) {
			throw new IllegalAccessError("URL_WRAPPER_INHERITENCE_NOT_ALLOWED");
		}
	}

	/**
	 * The inherited interceptors are set up only when the proxy instance exists; without it the
	 * request is still built, and the later isInitialized checks decide whether inherited
	 * interception runs.
	 */
	protected void initialize() throws URLConnectionException {
		if(WAFAgentProxy.isInstanceInitialised()){
			try {
				super.init();
			} catch (WAFAgentException e) {
				LOGGER.log(Level.SEVERE, "Agent proxy initialize failed.", e);
				// A failed agent setup ends construction with POLICY_INITIALIZATION_FAILED; the
				// cause is only logged, not attached.
				throw new URLConnectionException(URLConnectionErrorCode.POLICY_INITIALIZATION_FAILED);
			}
		}
		this.request = newHttpURLConnectionRequest(url);
	}

	/**
	 * Runs the wrapper's own request rule first, then the inherited egress interception; a
	 * ValidationException from either stops the hop before anything is sent.
	 */
	private void interceptRequestTraffic(HttpURLConnectionRequest request)
			throws ValidationException, ParseException {
		if (this.requestRule != null) {
			Validator validator = this.requestRule.getRuleEngineManager().getValidatorInstance(this.requestRule,
					request);
			validator.validate();
		}
		if(isInitialized()){
			super.interceptEgressTraffic(request);
		}
	}

	private void interceptResponseTraffic(HttpURLConnectionResponse response)
			throws ValidationException, ParseException, IOException, URLConnectionException {
		// The declared length is checked first, so an oversized body fails before any byte is
		// read; with a limit of 10, Content-Length 25 throws RESPONSE_BODY_LENGTH_LIMIT_EXCEEDED,
		// while an absent length (-1) passes and relies on the stream wrapper below.
		if(responseBodyLengthLimit!= -1){
			if(response.getContentLength() != -1 && response.getContentLength() > responseBodyLengthLimit){
				LOGGER.log(Level.SEVERE, "Response body content length \"{0}\" is greater than configured limit \"{1}\"", new Object[]{response.getContentLength(), responseBodyLengthLimit});
				throw new URLConnectionException(URLConnectionErrorCode.RESPONSE_BODY_LENGTH_LIMIT_EXCEEDED);
			}
			// Wrapping happens before the response rule runs, so validators and the caller both
			// read through the cap.
			LimitedInputStream limitedResponseBodyStream = new LimitedInputStream(response.getBody(),responseBodyLengthLimit);
			response.setBody(limitedResponseBodyStream);
		}
		if (this.responseRule != null) {
			Validator validator = this.responseRule.getRuleEngineManager().getValidatorInstance(this.responseRule,
					response);
			validator.validate();
		}
		if(isInitialized()){
			super.interceptIngressTraffic(response);
		}
	}

	/**
	 * open url connection.
	 *
	 * @return HttpURLConnection
	 */
	public HttpURLConnection openURLConnection() throws URLConnectionException {
		return openURLConnection(null);
	}

	/**
	 * open url connection.
	 *
	 * @return HttpURLConnection
	 */
	public HttpURLConnection openURLConnection(Proxy proxy) throws URLConnectionException {

		// Local view of the current hop; it and this.request move together because each new
		// request is stored in both.
		HttpURLConnectionRequest request = this.request;

		// redirects counts hops already sent; the post-increment test allows one initial request
		// plus maxRedirects redirect hops, e.g. 6 requests when maxRedirects is 5, and a redirect
		// on the last one falls through to the limit error.
		int redirects = 0;
		do {
			try {
				// Each hop, redirect targets included, is recorded and validated before it is
				// sent.
				resourceAccess(request);
				interceptRequestTraffic(request);
				HttpURLConnectionResponse response = send(request, proxy);
				interceptResponseTraffic(response);
				// Null when redirects are off, the status is not a followed 3xx, there is no
				// Location, or the target changes protocol.
				URL redirectUrl = followRedirect(response);
				if (redirectUrl != null) {
					// Only a POST with enablePostRedirect keeps its method; PUT, DELETE and every
					// other method become GET, e.g. a POST without the flag is resent as GET to
					// the new location.
					String method = HttpMethod.GET.name();
					if (HttpMethod.POST.name().equals(request.getMethod()) && this.enablePostRedirect) {
						method = HttpMethod.POST.name();
					}
					// The redirect hop's connection is not returned, so it is released here.
					response.getConnection().disconnect();
					request = this.newHttpURLConnectionRequest(request, redirectUrl, method);
				} else {
					// The caller reads the body through the limit, not from the sent connection.
					return responseBodyLengthLimit != -1 ? new LimitedHttpURLConnection(response) : response.getConnection();
				}
			} catch (URLConnectionException secEx) {
				throw secEx;
			} catch (ParseException ex) {
				throw new URLConnectionException(URLConnectionErrorCode.URL_PARSING_FAILED, ex);
			} catch (ValidationException ex) {
				// Only a rule-action failure caused by invalid input is logged with its validation
				// result; every ValidationException still ends as URL_VALIDATION_FAILED.
				if (ex.getErrorCode() == ValidatorErrorCode.ERROR_VALIDATION_ACTION
						&& ex.getCause() instanceof ValidationException) {
					ValidationException cause = (ValidationException) ex.getCause();
					if(cause.getErrorCode() == ValidatorErrorCode.ERROR_INVALID_INPUT) {
						LOGGER.log(Level.SEVERE, "Http URL Connection Validation Failed. Validation Result: {0}", cause.getValidationResult());
					}
				}
				throw new URLConnectionException(URLConnectionErrorCode.URL_VALIDATION_FAILED, ex);
			} catch (IOException ex) {
				// handleIOException as written here always throws; an override that returned
				// normally would make the loop re-send the same request and count it as a
				// redirect.
				handleIOException(ex);
			}
		} while (redirects++ < this.maxRedirects);
		// Reached only after a followed redirect on the last allowed hop.
		LOGGER.log(Level.SEVERE, "Redirect limit exceeded for this url : {0} & MaxRedirects : {1} ", new Object[]{WAFCommonUtil.getMaskedUrl(actualURL),this.maxRedirects });
		throw new URLConnectionException(URLConnectionErrorCode.URL_REDIRECT_LIMIT_EXCEEEDED);
	}

	/**
	 * A first-hop request starts as a GET with the marker header; setRequestMethod can change the
	 * method before openURLConnection.
	 */
	private HttpURLConnectionRequest newHttpURLConnectionRequest(URL url) throws URLConnectionException {
		this.request = new HttpURLConnectionRequest();
		this.request.setURL(url);
		this.request.setMethod(HttpMethod.GET.name());
		this.request.addHeader(getWAFUrlWrapperHeaderName(), "true");
		return this.request;
	}

	/**
	 * Builds the next hop from the previous request with the new URL and method, adds the marker
	 * header again, and stores it in this.request so that later redirect resolution and error logs
	 * use the new hop's URL.
	 */
	private HttpURLConnectionRequest newHttpURLConnectionRequest(HttpURLConnectionRequest requestContext, URL url, String method) throws URLConnectionException, IOException {
		this.request = new HttpURLConnectionRequest(requestContext, url, method);
		this.request.addHeader(getWAFUrlWrapperHeaderName(), "true");
		return this.request;
	}

	protected String getWAFUrlWrapperHeaderName(){
		return WAF_URL_WRAPPER;
	}

	/**
	 * Records server, port, path and method of the hop with the current app API when its
	 * resource-access discovery is on; with no current API nothing is recorded.
	 */
	private void resourceAccess(HttpRequestDefinition requestDefinition) {
		WAFAPITransaction transaction = WAFAPITransaction.getInstance();
		WAFAppAPI appAPI = transaction.getCurrentAppAPI();
		if (appAPI != null && appAPI.isResourceAccessDiscoveryEnabled()) {
			AppHttpAPIResource appAPIResource = new AppHttpAPIResource(requestDefinition.getServerName(), requestDefinition.getServerPort(), requestDefinition.getPath(), requestDefinition.getMethod());
			AppAPIResourceAccess appAPIResourceAccess = new AppAPIResourceAccess(appAPIResource);
			appAPI.addAppAPIResourceAccesss(appAPIResourceAccess);
		}
	}

	/**
	 * To make new Connection Request through HttpURLConnection
	 *
	 * @param request
	 * @param proxy
	 * @return
	 * @throws IOException
	 */
	private HttpURLConnectionResponse send(HttpURLConnectionRequest request, Proxy proxy)
			throws IOException {
		// A new connection per hop, so settings and headers are applied again for each redirect.
		HttpURLConnection conn = this.newConnection(request.getConnectionURL(), proxy);
		sendRequest(conn, request);
		return new HttpURLConnectionResponse(conn);
	}

	private HttpURLConnection newConnection(URL connectionURL, Proxy proxy) throws IOException {
		HttpURLConnection conn = null;
		// An explicit proxy wins; without one the agent's HTTP proxy is used if it is configured,
		// otherwise a direct connection is opened.
		if(proxy == null && wafAgentProxy != null && wafAgentProxy.getHttpProxy()!=null){
			proxy = wafAgentProxy.getHttpProxy();
		}
		if (proxy != null) {
			conn = (HttpURLConnection) connectionURL.openConnection(proxy);
		} else {
			conn = (HttpURLConnection) connectionURL.openConnection();
		}
		// Handled redirection for Http
		conn.setInstanceFollowRedirects(false);

		conn.setDoInput(doInput);
		conn.setDoOutput(doOutput);
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(useCaches);
		conn.setIfModifiedSince(ifModifiedSince);
		conn.setDefaultUseCaches(defaultUseCaches);
		// Both fixed-length overloads are applied when both were set, the long one last.
		if (fixedContentLength != -1) {
			conn.setFixedLengthStreamingMode(fixedContentLength);
		}
		if (fixedContentLengthLong != -1) {
			conn.setFixedLengthStreamingMode(fixedContentLengthLong);
		}
		if (chunkLength != -1) {
			conn.setChunkedStreamingMode(chunkLength);
		}
		return conn;

	}

	/**
	 * To send the Connection Request through HttpURLConnection
	 *
	 * @param connection
	 * @param request
	 * @throws IOException
	 */
	private void sendRequest(HttpURLConnection connection, HttpURLConnectionRequest request) throws IOException {
		// Each header is copied with only its first value; a header with an empty value array is
		// skipped, and after a move to another host or port authorization and cookie are left out.
		connection.setRequestMethod(request.getMethod());
		if (request.getHeaderMap() != null) {
			for (Map.Entry<String, String[]> headerEntry : request.getHeaderMap().entrySet()) {
				if (isExcludeHeadersOnRedirect
						&& HEADERS_TO_EXCLUDE_ON_REDIRECT.contains(headerEntry.getKey().toLowerCase())) {
					continue;
				}
				if (headerEntry.getValue().length > 0) {
					connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue()[0]);
				}
			}
		}
		// Only POST and PUT write a body; a byte[] body takes precedence over multipart data, and
		// doOutput is forced on whatever setDoOutput chose. Other methods just connect here.
		if (HttpMethod.POST.name().equals(request.getMethod()) || HttpMethod.PUT.name().equals(request.getMethod())) {
			if (request.getRequestBody() != null || request.getMultiPartFormData() != null) {
				connection.setDoOutput(true);
				OutputStream outputStream = connection.getOutputStream();
				Object body = request.getRequestBody();
				if (body instanceof byte[]) {
					outputStream.write((byte[]) body);
					outputStream.flush();
					outputStream.close();
				} else if (request.getMultiPartFormData() != null) {
					MultiPartFormData multiPartFormData = request.getMultiPartFormData();
					multiPartFormData.write(outputStream);
				}
			}
		} else {
			connection.connect();
		}
	}

	/**
	 * These delegating setters act on the current request, so calls made before openURLConnection
	 * shape the first hop.
	 */
	public void setRequestParameters(Map<String, String[]> parameters) {
		this.request.setParameterMap(parameters);
	}

	/**
	 * Returns the request path.
	 */
	public String getPath() {
		return this.request.getPath();
	}

	public void setRequestHeader(String headerName, String[] headerValue) {
		this.request.addHeader(headerName, headerValue);
	}

	public void setRequestHeaders(Map<String, String[]> headers) {
		for (Map.Entry<String, String[]> header : headers.entrySet()) {
			setRequestHeader(header.getKey(), header.getValue());
		}
	}

	public void addRequestHeader(String headerName, String headerValue) {
		this.request.addHeader(headerName, headerValue);
	}

	public void addRequestBodyParts(String key, List<FormDataDefinition> formDataDef) {
		this.request.addBodyParts(key, formDataDef);
	}

	public Map<String, String[]> getRequestHeaders() {
		return this.request.getHeaderMap();
	}

	public void setRequestBody(byte[] body) {
		this.request.setRequestBody((Object) body);
	}

	/**
	 * Encoded with CommonConstant.STD_CHARSET before it is stored.
	 */
	public void setRequestBody(String body) {
		this.setRequestBody(body.getBytes(CommonConstant.STD_CHARSET));
	}

	/**
	 * An IOException while reading the body becomes null, so callers cannot tell it apart from no
	 * body.
	 */
	public Object getRequestBody() {
		try {
			return this.request.getRequestBody();
		} catch (IOException e) {
			return null;
		}
	}

	public void setRequestBodyParts(Map<String, List<FormDataDefinition>> bodyParts) {
		this.request.setBodyParts(bodyParts);
	}

	public Map<String, List<FormDataDefinition>> getRequestBodyParts() {
		return this.request.getBodyParts();
	}

	/**
	 * Consults the overridable instanceFollowRedirectsAllowed first; a Location is parsed only for
	 * a followed status.
	 */
	private URL followRedirect(HttpURLConnectionResponse response) throws IOException, URLConnectionException {
		if (!instanceFollowRedirectsAllowed()) {
			return null;
		}
		String locationStr = getRedirectLocation(response);
		if (locationStr != null) {
			return parseAndValidateRedirectURL(locationStr);
		}
		return null;
	}

	private String getRedirectLocation(HttpURLConnectionResponse response) throws IOException {
		int statusCode = response.getStatusCode();

		// Followed codes are 300, 301, 302, 303, 305 and 307; 304, 306 and every other status
		// return null.
		if ((statusCode >= 300 && statusCode <= 307) && statusCode != 306 && statusCode != 304) {
			return response.getLocationHeader();
		}
		return null;
	}

	protected boolean instanceFollowRedirectsAllowed() {
		return instanceFollowRedirects;
	}

	protected URL parseAndValidateRedirectURL(String locationStr) throws URLConnectionException {
		// Only a path is resolved unchecked; a protocol-relative ("//host") or any-case scheme location takes the checks below
		if (!locationStr.startsWith("//") && !locationStr.regionMatches(true, 0, "http://", 0, 7) && !locationStr.regionMatches(true, 0, "https://", 0, 8)) {
			// this.request has not yet been replaced at this point, so the path resolves against
			// the hop that returned it.
			return URLUtil.parseAndValidate(this.request.getConnectionURL(), locationStr, allowInternalHost);
		} else {
			URL redirectURL = URLUtil.parseAndValidate(this.request.getConnectionURL(), locationStr, allowInternalHost);
			// A change of scheme, e.g. https to http, returns null, so the redirect response
			// itself is handed back instead of being followed.
			if (!isValidRedirectProtocol(this.request.getConnectionURL().getProtocol(), redirectURL.getProtocol())) {
				return null;
			}
			if (!this.request.getConnectionURL().getHost().equals(redirectURL.getHost())
					|| this.request.getConnectionURL().getPort() != redirectURL.getPort()) {
				isExcludeHeadersOnRedirect = true;
			}
			return redirectURL;
		}
	}

	/**
	 * Case-insensitive comparison; an override may allow other protocol changes.
	 */
	protected boolean isValidRedirectProtocol(String oldProtocol, String newProtocol) {
		if (oldProtocol.equalsIgnoreCase(newProtocol)) {
			return true;
		}
		return false;
	}

	protected void handleIOException(IOException ex) throws URLConnectionException {
		// Both URLs are masked before logging, the IOException is attached with initCause, and
		// URL_CONNECTION_FAILED is thrown in every case.
		LOGGER.log(Level.SEVERE,"URLWrapper Error :: Unable to make connection to the URL : {0}, Actual URL : {1}, Exception Message : {2}", new Object[]{WAFCommonUtil.getMaskedUrl(this.request.getConnectionURL().toString()), WAFCommonUtil.getMaskedUrl(actualURL), ex.getMessage()});
		URLConnectionException secEx = new URLConnectionException(URLConnectionErrorCode.URL_CONNECTION_FAILED);
		secEx.initCause(ex);
		throw secEx;
	}

	public void setRequestRule(HttpRequestRule rule) {
		this.requestRule = rule;
	}

	public void setResponseRule(HttpResponseRule rule) {
		this.responseRule = rule;
	}

	/**
	 * Pass -1 to turn the limit off; interceptResponseTraffic applies it.
	 */
	public void setResponseBodyLengthLimit(long bodyLengthLimit){
		this.responseBodyLengthLimit = bodyLengthLimit;
	}

	public long getResponseBodyLengthLimit(){
		return this.responseBodyLengthLimit;
	}

	public String getActualURL() {
		return actualURL;
	}

	public boolean isAllowInternalHost() {
		return allowInternalHost;
	}

	public String getRequestMethod(){
		return this.request.getMethod();
	}

	public int getMaxRedirects(){
		return this.maxRedirects;
	}

	/**
	 * Counts redirect hops, not requests; 0 allows the first request and fails on any followed
	 * redirect.
	 */
	public void setMaxRedirects(int maxRedirects){
		this.maxRedirects = maxRedirects;
	}

	public boolean getDoInput(){
		return this.doInput;
	}

	public void setDoInput(boolean doInput){
		this.doInput = doInput;
	}

	public boolean getDoOutput(){
		return this.doOutput;
	}

	public void setDoOutput(boolean doOutput){
		this.doOutput = doOutput;
	}

	public long getIfModifiedSince(){
		return this.ifModifiedSince;
	}

	public void setIfModifiedSince(long ifModifiedSince){
		this.ifModifiedSince = ifModifiedSince;
	}

	public boolean getUseCaches(){
		return this.useCaches;
	}

	public void setUseCaches(boolean useCaches){
		this.useCaches = useCaches;
	}

	public boolean getDefaultUseCaches(){
		return this.defaultUseCaches;
	}

	public void setDefaultUseCaches(boolean defaultUseCaches){
		this.defaultUseCaches = defaultUseCaches;
	}

	public int getConnectTimeout(){
		return this.connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout){
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout(){
		return this.readTimeout;
	}

	public void setReadTimeout(int readTimeout){
		this.readTimeout = readTimeout;
	}

	public void setChunkedStreamingMode(int chunkLen){
		this.chunkLength = chunkLen;
	}

	public void setFixedLengthStreamingMode(int contentLength){
		this.fixedContentLength = contentLength;
	}

	public void setFixedLengthStreamingMode(long contentLength){
		this.fixedContentLengthLong = contentLength;
	}

	public void setInstanceFollowRedirects(boolean followRedirects){
		this.instanceFollowRedirects = followRedirects;
	}

	public boolean getInstanceFollowRedirects(){
		return this.instanceFollowRedirects;
	}

	public void setEnablePostRedirection(boolean postRedirect){
		this.enablePostRedirect = postRedirect;
	}

	public boolean isEnabledPostRedirection(){
		return this.enablePostRedirect;
	}

	/**
	 * Changes the current hop's method; a later redirect still picks its own method in
	 * openURLConnection.
	 */
	public void setRequestMethod(String requestMethod){
		this.request.setMethod(requestMethod);
	}

	/**
	 * Opens a connection with internal hosts allowed and a 10-byte response limit, so a declared
	 * Content-Length over 10 throws RESPONSE_BODY_LENGTH_LIMIT_EXCEEDED.
	 */
	public static void main(String[] args) throws URLConnectionException, WAFAgentException, IOException, RuleException {
		URLConnectionWrapper urlWrapper = new URLConnectionWrapper("http://test-host.example:8000/test.txt", true);
		urlWrapper.setResponseBodyLengthLimit(10l);
		urlWrapper.openURLConnection();
	}

	/**
	 * Builds a request rule whose domain part joins a DomainRule and an IPRule, each with
	 * OPERATOR.HAS and internal(false), under LogicalOperator.OR, and whose action is AllowAction.
	 */
	private static HttpRequestRule createRequestRule() throws RuleException {
		WAFDefaultRuleEngineManager ruleEngineManager = WAFDefaultRuleEngineManager.getInstance();

		//Builds Request Rule with a Rule which validates Domain as per the Defined Rule.
		HttpRequestRule.Builder requestRuleBuilder = new HttpRequestRule.Builder(ruleEngineManager);
		RuleSet.Builder domainRuleBuilder = new RuleSet.Builder(ruleEngineManager, LogicalOperator.OR);
		domainRuleBuilder.append(new DomainRule.Builder(ruleEngineManager).operator(OPERATOR.HAS).internal(false).build());
		domainRuleBuilder.append(new IPRule.Builder(ruleEngineManager).operator(OPERATOR.HAS).internal(false).build());
		requestRuleBuilder.domain(domainRuleBuilder.build());
		return requestRuleBuilder.action(AllowAction.ALLOW_ACTION).build();
	}

}
