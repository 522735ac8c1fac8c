/*
 * Reports a file access that has already happened to the agent's file interceptor. The call gets a
 * parameter map, turns the path, access type and any access error into plain values, and hands
 * them to interceptAfterFileAccess, so that only a path string and an error message reach the
 * agent.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.agent.egress.WAFEgressInterceptor;
import com.zoho.waf.agent.file.WAFFileInterceptor;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.type.def.FileDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class JavaFileAccessAfterInterceptor extends WAFFileInterceptor implements WAFExecutor, WAFEgressInterceptor<TypeDefinition,FileDefinition >{

	/**
	 * Keys under which call looks up its values in the incoming parameter map.
	 */
	private static enum PARAM_CONST {
		PATH("Path"),
		ACCESS_TYPE("AccessType"),
		EXCEPTION("Exception");
		
		PARAM_CONST(String value){
			this.value = value;
		}
		
		String value;
		
		public String getValue() {
			return this.value;
		}
	}
	
	@Override
	public void call(Map<String, Object> params) {
		// Before the agent is set up the call does nothing, so the access goes unchecked.
		if(!WAFAgentProxy.isInstanceInitialised()) {
			return;
		}
		
		// The path may arrive as a String or as a File, and both become a File.
		Object pathObj = params.get(PARAM_CONST.PATH.getValue());
		File file = null;
		if(pathObj instanceof String) {
			file = new File((String) pathObj);
		}
		else if(pathObj instanceof File) {
			file = (File) pathObj;
		}
			
		String accessTypeAsString	= (String) params.get(PARAM_CONST.ACCESS_TYPE.getValue());
		
		DiskFileDefinition.ACCESS_TYPE accessType	=	null;
		if(accessTypeAsString != null) {
			// The name is upper-cased before the enum lookup, so "read" is looked up as "READ". A
			// name that matches no constant makes valueOf throw IllegalArgumentException.
			accessType	=	DiskFileDefinition.ACCESS_TYPE.valueOf(StringUtil.toUpperCase(accessTypeAsString));
		}
		
		// When no error was recorded, this is null and null is passed on as the message.
		IOException fileAccessException	= (IOException) params.get(PARAM_CONST.EXCEPTION.getValue());
		
		try {
			super.interceptAfterFileAccess(file.getPath(), accessType, fileAccessException != null ? fileAccessException.getMessage() : null);	
		}
		catch (GeneralException exception) {
			throw new WAFInstrumentClassException(exception);
		}

	}

}
