/*
 * Authenticates service-to-service requests by verifying a signed token and authorizes them by
 * service name. authenticate takes the signature from the ZS-SystemAuthorization or Authorization
 * header, or else from the iscsignature parameter. It parses that into a SystemAuthToken, rejects
 * expired tokens, fetches the calling service's hex public key and checks the RSA signature; on
 * success it sets a SystemPrincipal on the request. authorize then accepts that principal for
 * SYSTEM rules whose permissions include all or the service's name.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.agent.WAFAuthUtil;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.EncryptUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Hex;

public class WAFSystemAuthProvider implements AuthenticationProvider, AuthorizationProvider {

	private static final String WAF_SYSTEM = "waf_system";
	private static Hex hexCodec = new Hex();
	/**
	 * Token lifetime in milliseconds: 600000 ms is ten minutes.
	 */
	private static final long DEFAULT_TOKEN_EXPIRY_TIME = 600000;
	
	private static final String ISC_SIGNATURE_PARAM_NAME = "iscsignature";
	private static final String AUTHORIZATION = "Authorization";
	private static final String SYSTEM_AUTHORIZATION = "ZS-SystemAuthorization";
	
	public WAFSystemAuthProvider() {
	}

	
	@Override
	public boolean authenticate(AuthenticationRule authenticationRule, AuthenticateAPI data) {
		if(data instanceof HttpRequestDefinition) {
			HttpRequestDefinition request = (HttpRequestDefinition) data;
			String iscSignature = getISCSignatureFromInput(request);
			if(iscSignature == null) {
				return false;
			}
			SystemAuthToken token = new SystemAuthToken(iscSignature);
			if(!token.isValid()) {
				return false;
			}
			boolean isExpired = isExpiredSignature(token);
			if(isExpired) {
				return false;
			}
			// A remote service with no registered key is refused.
			String pubKeyStr = WAFAuthUtil.getServicePublicKey(token.getRemoteServiceName());
			if(pubKeyStr == null) {
				return false;
			}
			try {
				boolean check = verify(pubKeyStr, token);
				if(!check) {
					return false;
				}
				SystemPrincipal systemPrincipal = new SystemPrincipal(token, request.getRemoteAddr(), token.getRemoteServiceName());
				((AuthenticateAPI)request).setUserPrincipal(systemPrincipal);
				return true;
			}catch(Exception e) {
				return false;
			}
		}
		return false;
	}

	private String getISCSignatureFromInput(HttpRequestDefinition request) {
		String iscSignature = getSignatureValueFromHeader(request); //header first, then fall back to the iscsignature request parameter
		if(iscSignature == null) {
			iscSignature = request.getParameter(ISC_SIGNATURE_PARAM_NAME);
		}
		return iscSignature;
	}

	private String getSignatureValueFromHeader(HttpRequestDefinition request) {
		String authorizationValue = request.getHeader(SYSTEM_AUTHORIZATION);
		if(authorizationValue == null) {
			// ZS-SystemAuthorization takes precedence; Authorization is read only when that header
			// is absent.
			authorizationValue = request.getHeader(AUTHORIZATION);
		}
		if(WAFCommonUtil.isValid(authorizationValue)) {
			AuthHeader authHeader = new AuthHeader(authorizationValue);
			if("SystemAuth".equals(authHeader.getScheme())) //expected form: SystemAuth <credential>
			{
				return authHeader.getCredential();
			}
		}
		return null;
	}

	protected boolean verify(String pubKeyStr, SystemAuthToken token)
			throws Exception {
		byte pubKeyBytes[] = (byte[]) hexCodec.decode(pubKeyStr);
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKeyBytes);
		PublicKey publicKey = WAFAuthUtil.getKeyFactory().generatePublic(pubKeySpec);
		Signature sig = Signature.getInstance("MD5withRSA");
		sig.initVerify(publicKey);
		// The signed text is the token data followed by the generated time, or the time alone when
		// WAFCommonUtil.isValid rejects the data. For example, data abc with time 1700 gives
		// abc1700.
		String signedStr = (WAFCommonUtil.isValid(token.getData()) ? (token.getData() + token.getSignatureGeneratedTime()) : (token.getSignatureGeneratedTime()+""));
		sig.update(signedStr.getBytes());
		// The hash value is base-16 decoded to get the raw signature bytes.
		byte sigToVerify[] = EncryptUtil.BASE16_DECODE(token.getHashValue());
		if(sig.verify(sigToVerify)) {
			return true;
		}
		return false;
	}

	private boolean isExpiredSignature(SystemAuthToken token) {
		// The difference is absolute, so a generation time up to ten minutes in the future also
		// passes. For example, a token made 600001 ms ago has expired, while one made 600000 ms
		// ago has not.
		long diffTime = Math.abs(System.currentTimeMillis() - token.getSignatureGeneratedTime());
		if(diffTime > DEFAULT_TOKEN_EXPIRY_TIME) {
			return true;
		}
		return false;
	}

	@Override
	public boolean authorize(AuthorizationRule authorizationRule,AuthenticateAPI data) {
		if(data instanceof HttpRequestDefinition) {
			Principal principal = data.getUserPrincipal();
			if(principal != null && PRINCIPAL_TYPE.SYSTEM.name().equals(authorizationRule.getPrincipal())) {
				if(principal instanceof SystemPrincipal) {
					// The all permission admits any authenticated system principal, whatever its
					// service name.
					if(authorizationRule.getPermissions().contains("all"))
					{
						return true;
					}
					SystemPrincipal systemPrincipal = (SystemPrincipal)principal;
					if(authorizationRule.getPermissions().contains(systemPrincipal.getRemoteServiceName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public String getProviderName() {
		return WAF_SYSTEM;
	}
	
	
}
