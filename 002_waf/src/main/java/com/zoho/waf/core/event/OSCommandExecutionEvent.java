/*
 * Records an operating-system command run as a WAF event, holding the command, its SUCCESS or
 * ERROR outcome and request details. A live event takes protocol, path, method, URI, IP, referrer
 * and user agent from an HttpAPIAttack, then gets the API id, action parameter and response status
 * later through setHttpAPI and setHttpResponse. getData writes each set field under an
 * EventConstant key, and the DataFormat constructor reads the same keys back. Unset values, null
 * or -1, are left out when written and come back as null or -1 when read.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class OSCommandExecutionEvent extends WAFOrgEvent {

	/**
	 * Stored by name() and restored with valueOf, so renaming a constant makes saved events with
	 * the old name fail to load.
	 */
	public static enum OS_COMMAND_EXECUTION_STATUS { SUCCESS, ERROR };
	
	/**
	 *	API details
	 */
	private long appApiId = -1;
	/**
	 * The action parameter fields are filled only by setHttpAPI or from stored data, never by the
	 * attack constructors.
	 */
	private String path, actionParamName, actionParamValue, uri, method, remoteIP;
	/**
	 * -1 means no response status is known, and getData then omits it.
	 */
	private int status = -1;
	private String referrer, userAgent;
	
	private String command;
	private OS_COMMAND_EXECUTION_STATUS commandExecutionStatus;
	private String commandExecutionError;
	private APIDefinition.PROTOCOL protocol;
	
	
	/**
	 * Always records an ERROR outcome; the delegated constructor fills the request fields from the
	 * attack first, then the error text is added.
	 */
	public OSCommandExecutionEvent(String name, AbstractAttack attack, String command, String commandExecutionError) {
		this(name, attack, command, OS_COMMAND_EXECUTION_STATUS.ERROR);
		this.commandExecutionError = commandExecutionError;
	}
	
	/**
	 * When attack is not an HttpAPIAttack, null included since instanceof is false for null, all
	 * request fields stay null and none are written out.
	 */
	public OSCommandExecutionEvent(String name, AbstractAttack attack, String command, OS_COMMAND_EXECUTION_STATUS commandExecutionStatus) {
		super(EVENT_TYPE.API_OS_COMMAND_EXECUTION, name);
		if(attack instanceof HttpAPIAttack) {
			HttpAPIAttack httpAPIAttack = (HttpAPIAttack)attack;
			this.protocol = httpAPIAttack.getAPIProtocol();
			this.path = httpAPIAttack.getPath();
			this.method = httpAPIAttack.getMethod();
			this.uri = httpAPIAttack.getURI();
			this.remoteIP = httpAPIAttack.getRemoteIP();
			this.referrer = httpAPIAttack.getReferrer();
			this.userAgent = httpAPIAttack.getUserAgent();
		}
		this.command = command;
		this.commandExecutionStatus = commandExecutionStatus;
	}
	
	/**
	 * Rebuilds an event written by getData; a missing key leaves its field null, or -1 for the id
	 * and status.
	 */
	public OSCommandExecutionEvent(DataFormat data) {
		super(data);
		
		String protocolAsString = data.getString(EventConstant.EventField.PROTOCOL.getName());
		if(protocolAsString!=null){
			// valueOf throws IllegalArgumentException if the stored protocol name matches no
			// constant.
			this.protocol = APIDefinition.PROTOCOL.valueOf(protocolAsString);
		}
		this.appApiId = WAFCommonUtil.toLong(data.get(EventConstant.EventField.APP_API_ID.getName()));
		this.path = data.getString(EventConstant.EventField.PATH.getName());
		this.uri = data.getString(EventConstant.EventField.REQUEST_URI.getName());
		this.method = data.getString(EventConstant.EventField.METHOD.getName());
		this.remoteIP = data.getString(EventConstant.EventField.REMOTE_IP.getName());
		this.actionParamName = data.getString(EventConstant.EventField.ACTION_PARAM_NAME.getName());
		this.actionParamValue = data.getString(EventConstant.EventField.ACTION_PARAM_VALUE.getName());
		Object status = data.get(EventConstant.EventField.STATUS.getName());
		// The cast unboxes the stored object, so it must be an Integer; a missing value becomes
		// -1.
		this.status = status != null ? (int) status : -1;
		this.referrer = data.getString(EventConstant.EventField.REFERER.getName());
		this.userAgent = data.getString(EventConstant.EventField.USER_AGENT.getName());
		
		this.command = data.getString(EventConstant.EventField.OS_COMMAND.getName());
		String commandExecutionStatusAsString = data.getString(EventConstant.EventField.OS_COMMAND_EXECUTION_STATUS.getName());
		if(commandExecutionStatusAsString!=null){
			// Like the protocol, an unknown stored status name makes valueOf throw.
			this.commandExecutionStatus = OS_COMMAND_EXECUTION_STATUS.valueOf(commandExecutionStatusAsString);
		}
		
		this.commandExecutionError = data.getString(EventConstant.EventField.OS_COMMAND_EXECUTION_ERROR.getName());
	}
	
	public String getCommand() {
		return this.command;
	}
	
	public OS_COMMAND_EXECUTION_STATUS getCommandExecutionStatus() {
		return this.commandExecutionStatus;
	}
	
	public String getCommandExecutionError() {
		return this.commandExecutionError;
	}
	
	public APIDefinition.PROTOCOL getProtocol() {
		return protocol;
	}
	
	public long getAppApiId() {
		return this.appApiId;
	}
	
	public String getPath() {
		return this.path;
	}
	
	public String getActionParamName() {
		return this.actionParamName;
	}
	
	public String getActionParamValue() {
		return this.actionParamValue;
	}
	
	public String getURI() {
		return this.uri;
	}
	
	public String getMethod() {
		return this.method;
	}
	
	public String getRemoteIP() {
		return this.remoteIP;
	}
	
	public String getReferrer() {
		return this.referrer;
	}
	
	public String getUserAgent() {
		return this.userAgent;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	/**
	 * A null API is ignored, keeping whatever id and action parameter values were already set.
	 */
	public void setHttpAPI(WAFAppHttpAPI httpAPI) {
		if(httpAPI!=null) {
			this.appApiId = httpAPI.getAPIId();
			this.actionParamName = httpAPI.getActionParamName();
			this.actionParamValue = httpAPI.getActionParamValue(); 
		}
	}
	
	/**
	 * The response must not be null. A status such as 500 is then written by getData, while a
	 * status of -1 is treated as unset.
	 */
	public void setHttpResponse(HttpResponseDefinition response) {
		this.status = response.getStatus();
	}
	
	/**
	 * Left empty, so this event sets no attack type of its own.
	 */
	@Override
	public void resolveAttackType() {
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		// Adds this event's fields to the parent's data one by one. For an event with id -1 and no
		// referrer, no APP_API_ID or REFERER key is written, and reading the data back restores -1
		// and null.
		DataFormat data = super.getData(formatter);
		
		if(getProtocol() != null) {
			data.put(EventConstant.EventField.PROTOCOL.getName(), getProtocol().name());
		}
		
		if(getAppApiId()!=-1) {
			data.put(EventConstant.EventField.APP_API_ID.getName(), getAppApiId());
		}
		
		if(getPath()!=null) {
			data.put(EventConstant.EventField.PATH.getName(), getPath());
		}

		if(getActionParamName()!=null) {
			data.put(EventConstant.EventField.ACTION_PARAM_NAME.getName(), getActionParamName());
		}
		
		if(getActionParamValue()!=null) {
			data.put(EventConstant.EventField.ACTION_PARAM_VALUE.getName(), getActionParamValue());
		}
		
		if(getURI()!=null) {
			data.put(EventConstant.EventField.REQUEST_URI.getName(), getURI());
		}
		
		if(getMethod()!=null) {
			data.put(EventConstant.EventField.METHOD.getName(), getMethod());
		}
		
		if(getRemoteIP()!=null) {
			data.put(EventConstant.EventField.REMOTE_IP.getName(), getRemoteIP());
		}
		
		if(getReferrer()!=null) {
			data.put(EventConstant.EventField.REFERER.getName(), getReferrer());
		}
		
		if(getUserAgent()!=null) {
			data.put(EventConstant.EventField.USER_AGENT.getName(), getUserAgent());
		}
		
		if(getStatus()!=-1) {
			data.put(EventConstant.EventField.STATUS.getName(), getStatus());
		}
		
		if(getCommand()!=null) {
			data.put(EventConstant.EventField.OS_COMMAND.getName(), getCommand());
		}
		
		if(getCommandExecutionStatus()!=null) {
			// The enum name is written, not the object, so the DataFormat constructor can parse it
			// back with valueOf.
			data.put(EventConstant.EventField.OS_COMMAND_EXECUTION_STATUS.getName(), getCommandExecutionStatus().name());
		}
		
		if(getCommandExecutionError()!=null) {
			data.put(EventConstant.EventField.OS_COMMAND_EXECUTION_ERROR.getName(), getCommandExecutionError());
		}
		
		return data;
	}
}
