/*
 * Servlet mapped to /waferror that answers every HTTP method with a JSON error body. Each doXxx
 * method delegates to processError. processError wraps the request in ErrorRequest. For an
 * exception request it sets the status from ErrorRequest and prints that request's JSON response.
 * A non-exception request, a null response or any thrown Throwable ends with
 * GeneralErrorCode.UNKNOWN_ERROR printed instead. The static developmentMode flag decides whether
 * the cause is logged. It is read from the development.mode system property once.
 */
package com.zoho.waf.util.error;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@WebServlet("/waferror")
public class ErrorServlet extends HttpServlet
{

	private static final Logger LOGGER = Logger.getLogger(ErrorServlet.class.getName());

	private static final long serialVersionUID = 3097841081034351288L;

	/**
	 * Null means the property has not been read yet. Once set on the first error request it is
	 * kept for the life of the class, so later changes to the system property have no effect.
	 */
	private static Boolean developmentMode = null;

	private void processError(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The content type is set before anything else so that every branch, including the
		// fallback after the catch, replies as JSON.
		response.setContentType("application/json");
		try
		{
			ErrorRequest errorRequest = new ErrorRequest(request);

			/**
			 * Resolved once, on the first error request
			 */
			if (developmentMode == null)
			{
				String devMode = System.getProperty("development.mode");
				// Boolean.parseBoolean gives true only for the text "true" in any letter case. A
				// missing property (null) or any other text gives false.
				if (Boolean.parseBoolean(devMode))
				{
					developmentMode = true;
				}
				else
				{
					developmentMode = false;
				}
			}

			/**
			 * Check internal server error is also a error request
			 */
			if (!errorRequest.isExceptionRequest())
			{
				response.getWriter().println(GeneralErrorCode.UNKNOWN_ERROR);
				return;
			}
			/**
			 * Enable to print stacktrace while debugging or development
			 */
			if (developmentMode)
			{
				LOGGER.log(Level.SEVERE, "Error Cause : ", errorRequest.getCause());
			}
			/**
			 * Set status to response
			 */
			response.setStatus(errorRequest.getStatus());
			/**
			 * Get proper error response if error code is defined in the platform.
			 */
			JSONObject result = errorRequest.getResponse();
			// When ErrorRequest has no response, control falls through to the UNKNOWN_ERROR line.
			// The status set just above still applies to that reply.
			if (result != null)
			{
				response.getWriter().println(result);
				return;
			}
		}
		catch (Throwable e)
		{
			/**
			 * Safe side(Should not occur at any point)
			 */
			LOGGER.log(Level.SEVERE, "*** IMPORTANT *** Should not be occurred at any time. Unknown Error : ", e);
		}
		/**
		 * Unknown error request
		 */
		response.getWriter().println(GeneralErrorCode.UNKNOWN_ERROR);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Every method handler below delegates the same way, so the reply does not depend on which
		// HTTP method reaches the servlet.
		processError(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		processError(request, response);
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		processError(request, response);
	}

	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		processError(request, response);
	}

	protected void doOptions(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		processError(request, response);
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		processError(request, response);
	}
}
