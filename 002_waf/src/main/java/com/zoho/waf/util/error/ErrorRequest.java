package com.zoho.waf.util.error;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The error the container forwarded to ErrorServlet, read from its javax.servlet.error.*
 * attributes.
 */
public class ErrorRequest
{
	private static final int DEFAULT_STATUS = 500;

	private final Throwable exception;
	private final Integer containerStatus;

	/**
	 * The agent's exception found in the chain; null when the error did not come from the agent.
	 */
	private final GeneralException agentException;

	public ErrorRequest(HttpServletRequest request)
	{
		this.exception = (Throwable) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
		this.containerStatus = (Integer) request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
		this.agentException = findAgentException(exception);
	}

	/**
	 * The outermost GeneralException in the cause chain (WAFFilter wraps it in a
	 * ServletException). Outermost, not innermost: API validators wrap the rule engine's generic
	 * errors (ERROR_VALIDATION_ACTION, the block's ERROR_INVALID_INPUT) in their own code, such as
	 * INVALID_HTTP_API_PARAMETER or AUTHENTICATION_FAILED, which names the failure and carries the
	 * intended status (API_NOT_FOUND 404, others 400).
	 */
	private static GeneralException findAgentException(Throwable throwable)
	{
		Throwable current = throwable;
		// The depth bound guards against a cause loop.
		for (int depth = 0; current != null && depth < 32; depth++)
		{
			if (current instanceof GeneralException)
			{
				return (GeneralException) current;
			}
			current = current.getCause();
		}
		return null;
	}

	public boolean isExceptionRequest()
	{
		return exception != null;
	}

	/**
	 * The agent's exception if there is one, otherwise what the container reported.
	 */
	public Throwable getCause()
	{
		return agentException != null ? agentException : exception;
	}

	/**
	 * The agent error code's status; otherwise the container's status, or 500 if it set none.
	 */
	public int getStatus()
	{
		if (agentException != null)
		{
			return agentException.getErrorCode().getStatusCode();
		}
		return containerStatus != null ? containerStatus : DEFAULT_STATUS;
	}

	/**
	 * {"code": constant name, "message": code's message, "status": HTTP status}, or null when the
	 * error is not the agent's (ErrorServlet then writes UNKNOWN_ERROR).
	 */
	public JSONObject getResponse()
	{
		if (agentException == null)
		{
			return null;
		}
		ErrorCode errorCode = agentException.getErrorCode();
		JSONObject response = new JSONObject();
		response.put("code", errorCode.getLocalizedMessage());
		response.put("message", errorCode.getMessage());
		response.put("status", errorCode.getStatusCode());
		return response;
	}
}
