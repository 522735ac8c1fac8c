/*
 * Checks request validation against the APIs declared in the apivalidation conf, through one
 * interceptor shared by all tests. A passing request gets the matched API attached by name, and
 * each kind of bad part is refused with its own error code. listItems builds one valid request,
 * and each BadRequest constant changes one part of it so that only that part fails. Also covered
 * are the validator run directly on an empty configuration, params across a forward, and multipart
 * uploads.
 */
package com.zoho.waf.api.http;

import static com.zoho.waf.api.http.APITestSupport.assertRefused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.servlet.DispatcherType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.APITestSupport.Request;
import com.zoho.waf.core.type.UploadedFileItem;

/**
 * A request checked against the app's declared APIs (test conf apivalidation): the API found by
 * path and method, then its path params, params, headers, cookies and body.
 */
class RequestValidationTest
{
	@TempDir
	static Path dir;
	private static WAFHttpAPIInterceptor interceptor;

	@BeforeAll
	static void start() throws Exception
	{
		interceptor = APITestSupport.start("/apivalidation/conf", dir);
	}

	private static Request listItems()
	{
		// The valid baseline for listItems: one limit param, one X-Client header and one session
		// cookie.
		return new Request("GET", "/api/items").param("limit", "5").header("X-Client", "web").cookie("session", "0a1b2c3d");
	}

	@Test
	void unknownApiIsNotFound()
	{
		assertRefused(APIValidationErrorCode.API_NOT_FOUND, interceptor, new Request("GET", "/api/orders"));
		assertRefused(APIValidationErrorCode.API_NOT_FOUND, interceptor, new Request("DELETE", "/api/items"));
		// API_NOT_FOUND is answered with status 404.
		assertEquals(404, APIValidationErrorCode.API_NOT_FOUND.getStatusCode());
	}

	@Test
	void configurationWithoutTheApiRefusesTheRequest() throws Exception
	{
		WAFAgentProxy agent = WAFAgentProxy.getInstance();
		// the plain configuration, as for a protocol other than HTTP, finds no API
		HttpAPIValidator validator = new HttpAPIValidator(agent, new Request("GET", "/api/items").wrap(), new WAFAppAPIConfiguration(agent));
		APIValidationException refused = assertThrows(APIValidationException.class, validator::validate);
		assertEquals(APIValidationErrorCode.API_NOT_FOUND, refused.getErrorCode());
	}

	@Test
	void declaredRequestsPass() throws Exception
	{
		Request list = listItems();
		interceptor.interceptIngressTraffic(list.wrap());
		assertEquals("listItems", list.wrap().getAppAPI().getName());

		Request get = new Request("GET", "/api/items/42");
		interceptor.interceptIngressTraffic(get.wrap());
		assertEquals("getItem", get.wrap().getAppAPI().getName());

		// a path that differs from getItem's only in its path param
		Request byName = new Request("GET", "/api/items/pen");
		interceptor.interceptIngressTraffic(byName.wrap());
		// "pen" selects getItemByName while the digits 42 selected getItem.
		assertEquals("getItemByName", byName.wrap().getAppAPI().getName());

		// A JSON body with both fields as strings passes; passing means no exception.
		interceptor.interceptIngressTraffic(new Request("POST", "/api/items").body("application/json", "{\"name\":\"pen\",\"price\":\"3\"}").wrap());
	}

	@Test
	void checkedParamsOutliveAForward() throws Exception
	{
		Request list = listItems();
		interceptor.interceptIngressTraffic(list.wrap());
		// the app forwards with a query of its own, which the container drops again afterwards
		list.dispatcherType = DispatcherType.FORWARD;
		list.param("page", "2");
		assertEquals("2", list.wrap().getParameter("page"));
		list.dispatcherType = DispatcherType.REQUEST;
		list.params.remove("page");
		assertNull(list.wrap().getParameter("page"));
		assertEquals("5", list.wrap().getParameter("limit"));
	}

	@Test
	void uploadedFilesKeepTheirOwnContent() throws Exception
	{
		// Parts that follow each other are stored within the same millisecond
		List<String> sent = new ArrayList<>();
		StringBuilder body = new StringBuilder();
		// Ten parts share the field name photo, each with its own file name and text, so temp
		// files swapped or overwritten within a millisecond would show as a content mismatch.
		for(int i = 1; i <= 10; i++)
		{
			sent.add("photo " + i);
			body.append("--b\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"").append(i).append(".txt\"\r\nContent-Type: text/plain\r\n\r\nphoto ").append(i).append("\r\n");
		}
		// The boundary is b; the last part is followed by the closing --b--.
		Request upload = new Request("POST", "/api/items/photos").body("multipart/form-data; boundary=b", body + "--b--\r\n");
		interceptor.interceptIngressTraffic(upload.wrap());
		List<String> stored = new ArrayList<>();
		// Files are grouped by field name, and their order is compared with the order they were
		// sent in.
		for(UploadedFileItem photo : upload.wrap().getUploadedFiles().get("photo"))
		{
			stored.add(Files.readString(photo.getTmpFile().toPath()));
		}
		// The contents were read into strings before clean, so the assertion does not depend on
		// the temp files still existing.
		upload.wrap().clean();
		assertEquals(sent, stored);
	}

	/**
	 * Each constant pairs the expected error code with one change to a fresh listItems request.
	 */
	enum BadRequest
	{
		/**
		 * param replaces the valid value 5 with 500 under the same name.
		 */
		PARAM_VALUE(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, r -> r.param("limit", "500")),
		/**
		 * Two values for a param that is allowed only once.
		 */
		PARAM_COUNT(APIValidationErrorCode.PARAMETER_MAX_OCCURRENCE_FAILED, r -> r.param("limit", "5", "6")),
		PARAM_EXTRA(APIValidationErrorCode.HTTP_API_EXTRA_PARAMETER, r -> r.param("debug", "1")),
		/**
		 * header appends, so X-Client then carries both web and web2.
		 */
		HEADER_VALUE(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER, r -> r.header("X-Client", "web2")),
		HEADER_EXTRA(APIValidationErrorCode.HTTP_API_EXTRA_REQUEST_HEADER, r -> r.header("X-Debug", "1")),
		HEADER_MISSING(APIValidationErrorCode.MISSING_MANDATORY_REQUEST_HEADER, r -> {
			// Removal works only because the key is spelt exactly as listItems added it.
			r.headers.remove("X-Client");
			return r;
		}),
		COOKIE_VALUE(APIValidationErrorCode.INVALID_HTTP_API_COOKIE, r -> {
			// The valid cookie is dropped first, so only the bad session value is sent.
			r.cookies.clear();
			return r.cookie("session", "zz");
		}),
		COOKIE_EXTRA(APIValidationErrorCode.HTTP_API_EXTRA_COOKIE, r -> r.cookie("tracker", "1"));

		final APIValidationErrorCode code;
		final UnaryOperator<Request> change;

		BadRequest(APIValidationErrorCode code, UnaryOperator<Request> change)
		{
			this.code = code;
			this.change = change;
		}
	}

	@ParameterizedTest
	@EnumSource(BadRequest.class)
	void badComponentIsRefused(BadRequest bad)
	{
		// listItems builds a new request for every constant, so no change carries over to the
		// next.
		assertRefused(bad.code, interceptor, bad.change.apply(listItems()));
	}

	@Test
	void badPathParamFindsNoApi()
	{
		// A path param that does not fit the pattern leaves no API matched, instead of raising a
		// param error.
		assertRefused(APIValidationErrorCode.API_NOT_FOUND, interceptor, new Request("GET", "/api/items/4x"));
	}

	@Test
	void badBodyIsRefused()
	{
		// The first body carries an undeclared owner field, and the second a name value with
		// markup; both are expected to be refused as an invalid body.
		assertRefused(APIValidationErrorCode.INVALID_HTTP_API_BODY, interceptor,
				new Request("POST", "/api/items").body("application/json", "{\"name\":\"pen\",\"owner\":\"me\"}"));
		assertRefused(APIValidationErrorCode.INVALID_HTTP_API_BODY, interceptor,
				new Request("POST", "/api/items").body("application/json", "{\"name\":\"<b>\"}"));
	}
}
