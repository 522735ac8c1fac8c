/*
 * Validates HTTP API traffic on top of the policy checks of WAFHttpAccessInterceptor, and answers
 * the agent's own URLs. interceptIngressTraffic first runs the inherited ingress policies. When
 * API security is on, it then finds the app's API configuration for the request's protocol and
 * passes both to HttpAPIValidator. isWAFRequest spots agent-scoped paths and answers them itself
 * through handleAgentScopedUrl. Both paths use the inherited wafAgentProxy, which init must have
 * set.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.HttpAPIValidator;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.DateUtil;
import com.zoho.waf.util.constant.AppConstant;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class WAFHttpAPIInterceptor extends WAFHttpAccessInterceptor {

	private static final Logger LOGGER = Logger.getLogger(WAFHttpAPIInterceptor.class.getName());

	@Override
	public void interceptIngressTraffic(TypeDefinition definition) throws ValidationException, ParseException {
		// Inherited ingress policies run first; if one of them throws, the API validation below
		// never runs.
		super.interceptIngressTraffic(definition);

		// The cast assumes the caller passes an HttpAPIDefinition; any other type fails with
		// ClassCastException before any API check.
		HttpAPIDefinition apiDefinition = (HttpAPIDefinition) definition;
		WAFApp app = wafAgentProxy.getWAFApp();
		// API checks are skipped when API security is off or the app has no API configuration,
		// leaving only the policy checks above.
		if (wafAgentProxy.isEnabledAPISecurity() &&  app.getAppAPIConfiguration() != null) {

			WAFAppAPIConfiguration httpAPIConfiguration = app.getAppAPIConfiguration().getProtocolConfiguration(apiDefinition.getAPIProtocol());
			
			// With no configuration for this protocol, the request is rejected with API_NOT_FOUND
			// unless API discovery is enabled. With discovery on, a configuration is got from
			// getInstance so the request is still validated.
			if(httpAPIConfiguration == null) {
				
				if (!wafAgentProxy.isApiDiscoveryEnabled()) {
					LOGGER.log(Level.SEVERE, "API protection rule is not found for the protocol : {0}", apiDefinition.getAPIProtocol());
					throw new APIValidationException(APIValidationErrorCode.API_NOT_FOUND);
				} else {
					httpAPIConfiguration = wafAgentProxy.getWAFApp().getAppAPIConfiguration().getInstance(wafAgentProxy, apiDefinition.getAPIProtocol());
				}
				
			}
			
			HttpAPIValidator httpAPIValidator = new HttpAPIValidator(wafAgentProxy, apiDefinition,  httpAPIConfiguration);
			httpAPIValidator.validate();
		}
	}

	/**
	 * Returns true only after the agent-scoped URL has been handled and its response written; any
	 * other path returns false with the response untouched.
	 */
	public boolean isWAFRequest(HttpRequestDefinition request) throws IOException {
		if (AppConstant.AGENT_SCOPED_URLS.isAgentUrl(request.getPath())) {
			handleAgentScopedUrl(AppConstant.AGENT_SCOPED_URLS.value(request.getPath()), request);
			return true;
		}
		return false;

	}

	
	private void handleAgentScopedUrl(AppConstant.AGENT_SCOPED_URLS agenturl, HttpRequestDefinition requestWrapper) throws IOException {
		HttpResponseDefinition response = requestWrapper.getResponse();


		// The captcha URL passes the digest parameter to the proxy; every other agent URL passes
		// configdata instead.
		if (agenturl.getUrl().equals("/showcaptcha")) {
			Object result = wafAgentProxy.handleWAFScopedUrl(agenturl, requestWrapper.getParameter("digest"));

			// Only a BufferedImage result is sent, as a JPEG; any other result, including null,
			// gives 400 Bad Request.
			if (result instanceof BufferedImage) {
				BufferedImage captcha = (BufferedImage)result;

				// The Expires value built from time 0 and the no-store and no-cache headers stop
				// the captcha image from being cached, so each request fetches a new one.
				String expireValuesAsDate = DateUtil.toIMFFixDate(0l);
				response.setHeader("Expires",expireValuesAsDate);
				response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
				response.setHeader("Pragma", "no-cache");
				response.setContentType("image/jpeg");
				OutputStream out = response.getOutputStream();
				ImageIO.write(captcha,"jpg",out);
				response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.OK.getValue());
			}else {
				response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.BAD_REQUEST.getValue());
			}
		}else {
			
			Object result = wafAgentProxy.handleWAFScopedUrl(agenturl, requestWrapper.getParameter("configdata"));	

			// A null result gives 400. A non-null result is written as text only when the URL
			// declares a response type; otherwise 200 is sent with an empty body.
			if (result != null) {
				if(agenturl.getResponseType() != null) {
					response.setContentType(agenturl.getResponseType());
					response.getWriter().println(result);
				}
				response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.OK.getValue());
			}else {
				response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.BAD_REQUEST.getValue());
			}
		}
	}

}
