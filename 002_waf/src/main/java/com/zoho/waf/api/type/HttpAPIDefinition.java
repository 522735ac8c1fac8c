/*
 * Declares what an HTTP-carried API call must expose beyond the base definition, with the protocol
 * fixed to HTTP by default. Implementers supply the remote principal and authenticated token,
 * multipart parameters and uploaded files, a HIP verification flag, per-name validation records
 * for parameters, headers and cookies, and a clean hook that does nothing unless overridden.
 */
package com.zoho.waf.api.type;

import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.WAFPrincipal;
import com.zoho.waf.core.type.UploadedFileItem;

import java.util.List;
import java.util.Map;

public interface HttpAPIDefinition extends APIDefinition
{
	/**
	 * Given as a default so implementers need not override it.
	 */
	@Override
	default APIDefinition.PROTOCOL getAPIProtocol()
	{
		return PROTOCOL.HTTP;
	}

	/**
	 *
	 * @return Principal associated with this API definition
	 */
	WAFPrincipal getRemoteUserPrincipal();

	boolean isWebHttpAPI();

	boolean isMultiPartRequest();

	Token getAuthenticatedToken();

	boolean isWriteAPI();

	long getContentLengthFromHeader();

	void addUploadedFile(String strName, UploadedFileItem uploadedFileItem);

	void addMultiPartParam(String strName, String strValue);

	Map<String, List<String>> getMultiPartParam();

	void setHIPVerified(boolean bHIPVerified);

	boolean isHIPVerified();

	void addValidatedParam(String strParamName);

	boolean isValidatedParam(String strParamName);

	void addValidatedHeader(String strHeaderName);

	boolean isValidatedHeader(String strHeaderName);

	void addValidatedCookie(String strCookieName);

	boolean isValidatedCookie(String strCookieName);

	void setMethod(String strMethod);

	/**
	 * clean up method for any post processing
	 */
	default void clean()
	{
		/* do nothing as default */
	};
}
