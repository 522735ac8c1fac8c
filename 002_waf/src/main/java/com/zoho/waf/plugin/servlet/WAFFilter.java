/*
 * A servlet filter that starts the WAF agent from a properties file and attaches the legacy bridge
 * when that bridge is configured. For each request it either passes straight through while the
 * agent is disabled, or wraps the exchange. Ingress interception runs before the application and
 * egress interception after it. WAFContextManager is cleared in a finally block after every
 * wrapped request.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.WAFAgentPropertiesConfigImpl;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.log.Log;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * helps to intercept the WAF requests.
 * <p>
 * Wraps each HTTP request and response in {@link WAFRequestWrapper} and
 * {@link WAFResponseWrapper}, intercepts the ingress and egress traffic, and passes the request
 * on to the application only if it is not a WAF request and the response is not committed.
 */
public class WAFFilter extends WAFHttpAPIInterceptor implements Filter {

  public static final Logger LOGGER = Logger.getLogger(WAFFilter.class.getName());
  /**
   * The UTF-8 default is replaced in init even when the parameter is absent; a null value then
   * skips setCharacterEncoding for requests.
   */
  private String httpRequestCharacterEncoding = "UTF-8";
  private String httpResponseCharacterEncoding;

  public void init(FilterConfig filterConfig) throws ServletException {
    try {
      this.httpRequestCharacterEncoding = filterConfig.getInitParameter("http-request-character-encoding");
      this.httpResponseCharacterEncoding = filterConfig.getInitParameter("http-response-character-encoding");
      // Builds the path from the config directory plus /waf.properties.
      WAFAgentConfiguration agentConfiguration = new WAFAgentPropertiesConfigImpl(new StringBuilder().append(WAFCommonUtil.getConfDir()).append("/").append("waf.properties").toString());
      // The agent is initialised before the legacy bridge is created and attached.
      super.init(agentConfiguration);
	  WAFAgentProxy agentProxy = WAFAgentProxy.getInstance();
      WAFAgentV0 agentV0 = WAFAgentV0.getInstance(filterConfig);
      // Attached only when the agentv0-config-file parameter led to a loaded legacy configuration.
      if(agentV0.isInitialised()) {
        agentProxy.setWAFAgentV0(agentV0);
      }
    }catch (Exception e) {
          // Any failure, reflective ones included, fails filter initialisation as a
          // ServletException.
          throw new ServletException(e);
        }
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException {
    
      HttpServletRequest request = (HttpServletRequest) servletRequest;
      HttpServletResponse response = (HttpServletResponse) servletResponse;
      // With the agent disabled, the original request and response pass on unwrapped, and no
      // context clearing runs.
      if(!wafAgentProxy.getWAFAgent().isAgentEnabled()) {
        filterChain.doFilter(request, response);
        return;
      }
      // The cast requires an override of getWrappedRequest to return a WAFRequestWrapper whose
      // getResponse is a WAFResponseWrapper.
      WAFRequestWrapper requestWrapper = (WAFRequestWrapper) getWrappedRequest(request, response);
      WAFResponseWrapper responseWrapper = (WAFResponseWrapper) requestWrapper.getResponse();
      try {
        // The encodings are set before interception reads the request, since a character encoding
        // set after parameters are read has no effect.
        if (this.httpRequestCharacterEncoding != null) {
          requestWrapper.setCharacterEncoding(this.httpRequestCharacterEncoding);
        }
        if (this.httpResponseCharacterEncoding != null) {
          responseWrapper.setCharacterEncoding(this.httpResponseCharacterEncoding);
        }
        interceptIngressTraffic(requestWrapper);
        // The application is skipped for WAF requests or once the response is committed, for
        // example by ingress handling; egress interception still runs.
        if(!(isWAFRequest(requestWrapper) || responseWrapper.isCommitted())) {
          filterChain.doFilter(requestWrapper, responseWrapper);
        }
        interceptEgressTraffic(responseWrapper);
      } catch (Exception e) {
        Log.severeLog(LOGGER,"Exception occurred while validating the request {0} : {1} , ReqContenttype : {2} , status {3}  ", new Object[]{e.getMessage(),request.getRequestURI(),request.getContentType(),response.getStatus()});
        throw new ServletException(e);
      }finally {
        // Runs whether interception succeeds or throws, so context from this request is cleared
        // before the filter returns.
        WAFContextManager.getInstance().clear();
      }
  }

  /**
   * The wrapper that carries a request through the agent; a subclass may give its own.
   */
  public HttpRequestDefinition getWrappedRequest(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException {
    return new WAFRequestWrapper((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
  }
}
