/*
 * Runs each protection rule of the apiprotection conf through one interceptor shared by all tests.
 * A request passes when pass returns, and a refusal is checked through assertRefused, which also
 * compares the error code. The tests cover path checks, allowed methods, the HTTPS redirect,
 * remote IP rules, declared domains, CORS, cache and security headers, SystemAuth signatures,
 * CSRF, framing and CAPTCHA. Response effects are read from the Response that the test support
 * records, and start creates the key pair that WAFAuthUtil signatures are made and checked with.
 */
package com.zoho.waf.api.http;

import static com.zoho.waf.api.http.APITestSupport.assertRefused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.zoho.waf.agent.WAFAuthUtil;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.api.auth.SystemPrincipal;
import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.http.APITestSupport.Request;

/**
 * Each protection rule of the test conf apiprotection on a request that passes and one it stops:
 * the defaults (path traversal, matrix params, method, HSTS, remote IP) and the API's own rules.
 */
class APIProtectionTest
{
	@TempDir
	static Path dir;
	private static WAFHttpAPIInterceptor interceptor;

	/**
	 * The agent signs as the service "shop" (its app name) with the private key; the public key is
	 * the one a called service knows "shop" by.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		// A fresh 2048-bit RSA pair on each run, so no key is stored with the tests.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		// Each extra setting becomes a name=value line appended to the copied waf.properties;
		// getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for the public key,
		// written here as hex.
		interceptor = APITestSupport.start("/apiprotection/conf", dir,
				"internalrequest.privatekey=" + Hex.encodeHexString(keys.getPrivate().getEncoded()),
				"shop.publickey=" + Hex.encodeHexString(keys.getPublic().getEncoded()));
	}

	/**
	 * Passing means interceptIngressTraffic returns normally; any exception it throws fails the
	 * calling test.
	 */
	private static void pass(Request request) throws Exception
	{
		interceptor.interceptIngressTraffic(request.wrap());
	}

	/**
	 * Each row holds a path and an error code name, which JUnit turns into the enum constant. The
	 * third row hides the semicolon as %3B, so the matrix check must also catch the encoded form.
	 */
	@ParameterizedTest
	@CsvSource({"/api/../etc/passwd, PATH_TRAVERSAL_ATTACK_BLOCKED", "/api/feed;jsessionid=1, MATRIX_PARAMETER_NOT_ALLOWED",
			"/api/feed%3Bx, MATRIX_PARAMETER_NOT_ALLOWED"})
	void pathTricksAreRefused(String path, APIValidationErrorCode code)
	{
		assertRefused(code, interceptor, new Request("GET", path));
	}

	@Test
	void methodProtectionAllowsTheCustomMethodOnly() throws Exception
	{
		// PATCH is the method this API allows; TRACE gets its own code, and any other method not
		// listed gets INVALID_METHOD.
		pass(new Request("PATCH", "/api/feed"));
		assertRefused(APIValidationErrorCode.TRACE_METHOD_NOT_ALLOWED, interceptor, new Request("TRACE", "/api/feed"));
		assertRefused(APIValidationErrorCode.INVALID_METHOD, interceptor, new Request("PROPFIND", "/api/feed"));
	}

	@Test
	void plainHttpIsRedirectedToHttps() throws Exception
	{
		Request http = new Request("GET", "/api/feed").over("http", 8080);
		pass(http);
		assertEquals(301, http.response.status);
		assertEquals("https://shop.example:8080/api/feed", http.response.header("Location"));
		Request https = new Request("GET", "/api/feed");
		pass(https);
		// Over the default https scheme on port 443, no Location header is set.
		assertNull(https.response.header("Location"));
	}

	@ParameterizedTest
	@CsvSource({"/api/feed, 10.0.0.5, ", "/api/feed, 8.8.8.8, EXTERNAL_IP_NOT_ALLOWED", "/api/office, 10.0.0.9, ",
			"/api/office, 10.0.1.9, INVALID_REMOTE_IP", "/api/partners, 10.0.0.5, UNTRUSTED_IP_NOT_ALLOWED"})
	void remoteIPRuleOfTheApiOrTheDefault(String path, String ip, APIValidationErrorCode code) throws Exception
	{
		Request request = new Request("GET", path).from(ip);
		if(code == null)
		{
			pass(request);
		}
		else
		{
			assertRefused(code, interceptor, request);
		}
	}

	@Test
	void domainMustBeDeclared()
	{
		Request other = new Request("GET", "/api/feed");
		// Only the server name changes; the Host header added in the Request constructor still
		// holds the old host.
		other.host = "evil.example";
		assertRefused(APIValidationErrorCode.INVALID_DOMAIN, interceptor, other);
	}

	@Test
	void responseGetsCorsCacheAndSecureHeaders() throws Exception
	{
		Request request = new Request("GET", "/api/feed").header("Origin", "https://app.example");
		pass(request);
		assertEquals("https://app.example", request.response.header("Access-Control-Allow-Origin"));
		assertEquals("GET", request.response.header("Access-Control-Allow-Methods"));
		assertEquals("no-cache", request.response.header("Pragma"));
		// The exact header values are expected, including the order of the Cache-Control
		// directives.
		assertEquals("private,no-cache,no-store,max-age=0,must-revalidate", request.response.header("Cache-Control"));
		assertTrue(request.response.header("Expires").endsWith("GMT"));
		assertEquals("nosniff", request.response.header("X-Content-Type-Options"));
		// A normal request must leave the response uncommitted, so the app can still write it.
		assertFalse(request.wrap().getResponse().isCommitted());
	}

	@Test
	void expiresIsAnHttpDateUnderAGermanDefaultLocale() throws Exception
	{
		Locale locale = Locale.getDefault();
		// setDefault changes the default for the whole JVM, so the finally block restores it for
		// the other tests. Under GERMANY, a locale-dependent formatter would write German day and
		// month names, which RFC_1123_DATE_TIME parsing rejects by throwing.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			Request request = new Request("GET", "/api/feed");
			pass(request);
			DateTimeFormatter.RFC_1123_DATE_TIME.parse(request.response.header("Expires"));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	void corsPreflightIsAnsweredByTheAgent() throws Exception
	{
		// An OPTIONS request with both Origin and Access-Control-Request-Method is a CORS
		// preflight; for /api/feed the agent is expected to answer it and commit the response
		// itself.
		Request preflight = new Request("OPTIONS", "/api/feed").header("Origin", "https://app.example").header("Access-Control-Request-Method", "GET");
		pass(preflight);
		assertTrue(preflight.wrap().getResponse().isCommitted());
		assertEquals("https://app.example", preflight.response.header("Access-Control-Allow-Origin"));
	}

	@Test
	void corsGrantsOnlyTheOriginsOfItsRule() throws Exception
	{
		Request other = new Request("GET", "/api/feed").header("Origin", "https://other.example");
		pass(other);
		assertNull(other.response.header("Access-Control-Allow-Origin"));
		// An origin outside the rule gets no Allow-Origin, but Allow-Methods is still sent.
		assertEquals("GET", other.response.header("Access-Control-Allow-Methods"));
	}

	@Test
	void corsPreflightGoesOnToTheAppWithoutCommitPreflight() throws Exception
	{
		// The same preflight on /api/embed gets the CORS headers but stays uncommitted, so the app
		// still handles it.
		Request preflight = new Request("OPTIONS", "/api/embed").header("Origin", "https://app.example").header("Access-Control-Request-Method", "GET");
		pass(preflight);
		assertFalse(preflight.wrap().getResponse().isCommitted());
		assertEquals("https://app.example", preflight.response.header("Access-Control-Allow-Origin"));
	}

	@Test
	void systemAuthSignedByTheAgentIsAuthenticatedAndAuthorized() throws Exception
	{
		// getSignature signs with the private key given in start. The test expects the credential
		// to hold at least three dash-separated parts, the second of them a number.
		String credential = WAFAuthUtil.getSignature();
		Request admin = new Request("GET", "/api/admin").header("Authorization", "SystemAuth " + credential);
		pass(admin);
		// The authenticated principal names the calling service as shop, the app name the agent
		// signs as.
		assertEquals("shop", ((SystemPrincipal) admin.wrap().getUserPrincipal()).getRemoteServiceName());

		assertRefused(APIValidationErrorCode.AUTHENTICATION_FAILED, interceptor, new Request("GET", "/api/admin"));
		// a rule without auth-mode requires authentication too
		assertRefused(APIValidationErrorCode.AUTHENTICATION_FAILED, interceptor, new Request("GET", "/api/reports"));
		String[] parts = credential.split("-");
		// Raising only the numeric second part by one must break the signature check.
		String forged = parts[0] + "-" + (Long.parseLong(parts[1]) + 1) + "-" + parts[2];
		assertRefused(APIValidationErrorCode.AUTHENTICATION_FAILED, interceptor, new Request("GET", "/api/admin").header("Authorization", "SystemAuth " + forged));
		// A valid credential on /api/billing passes authentication but is refused by that API's
		// authorization rule.
		assertRefused(APIValidationErrorCode.AUTHORIZATION_FAILED, interceptor, new Request("GET", "/api/billing").header("Authorization", "SystemAuth " + credential));
	}

	@Test
	void csrfTokenInCookieAndParamMustMatch() throws Exception
	{
		// The same token in the _csrf_cookie cookie and the _csrf_param param passes. A different
		// param value is refused with VALIDATION_FAILED, and a missing cookie with
		// TOKEN_NOT_FOUND.
		pass(new Request("POST", "/api/orders").cookie("_csrf_cookie", "0a1b2c3d4e").param("_csrf_param", "0a1b2c3d4e"));
		assertRefused(APIValidationErrorCode.CSRF_PROTECTION_VALIDATION_FAILED, interceptor,
				new Request("POST", "/api/orders").cookie("_csrf_cookie", "0a1b2c3d4e").param("_csrf_param", "ffffffffff"));
		assertRefused(APIValidationErrorCode.CSRF_TOKEN_NOT_FOUND, interceptor, new Request("POST", "/api/orders").param("_csrf_param", "0a1b2c3d4e"));
	}

	@Test
	void framingAllowsTheGivenOrigins() throws Exception
	{
		// frame_origin holds origins separated by a pipe; the expected CSP lists 'self' and then
		// both origins in the order they were sent.
		Request embed = new Request("GET", "/api/embed").param("frame_origin", "https://a.example|https://b.example");
		pass(embed);
		assertTrue(embed.response.header("Content-Security-Policy").matches("frame-ancestors .*'self' https://a.example https://b.example\\s*"));
		assertTrue(embed.response.header("Set-Cookie").startsWith("_zxor="));
		// A value that is not an origin is refused rather than copied into the header.
		assertRefused(APIValidationErrorCode.INVALID_ORIGIN_PARAM, interceptor, new Request("GET", "/api/embed").param("frame_origin", "javascript:x"));
	}

	@Test
	void captchaTextMustMatchItsDigest() throws Exception
	{
		// The digest names the cached captcha, and the text must be the one generated for it. When
		// the check passes, the wrapper reports the request as HIP verified.
		Captcha captcha = CaptchaProvider.generateAndCacheCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA);
		Request signup = new Request("POST", "/api/signup").param("captcha_digest", captcha.getCaptchaDigest()).param("captcha_text", captcha.getCaptchaText());
		pass(signup);
		assertTrue(signup.wrap().isHIPVerified());
		assertRefused(APIValidationErrorCode.CAPTCHA_PROTECTION_VALIDATION_FAILED, interceptor,
				new Request("POST", "/api/signup").param("captcha_digest", captcha.getCaptchaDigest()).param("captcha_text", "wrong"));
		// An unknown digest gets its own code, apart from a wrong text.
		assertRefused(APIValidationErrorCode.INVALID_CAPTCHA_DIGEST, interceptor,
				new Request("POST", "/api/signup").param("captcha_digest", "unknown").param("captcha_text", "wrong"));
	}
}
