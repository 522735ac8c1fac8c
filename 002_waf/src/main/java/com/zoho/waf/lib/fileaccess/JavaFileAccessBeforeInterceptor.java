/*
 * Asks the agent's file interceptor to check a file access before it takes place. The call reads
 * the path and access type from a parameter map, normalises them and passes a File with its access
 * type to interceptBeforeFileAccess. Agent errors leave as an unchecked instrumentation exception.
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
import java.util.Map;

public class JavaFileAccessBeforeInterceptor extends WAFFileInterceptor implements WAFExecutor, WAFEgressInterceptor<TypeDefinition,FileDefinition >{

	private static enum PARAM_CONST {
		PATH("Path"),
		ACCESS_TYPE("AccessType");
		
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
		// Until the agent is set up, the call returns at once and checks nothing.
		if(!WAFAgentProxy.isInstanceInitialised()) {
			return;
		}
		
		Object pathObj	=	params.get(PARAM_CONST.PATH.getValue());
		File file		=	null;
		if(pathObj instanceof String) {
			file		=	new File((String) pathObj);
		}
		else if(pathObj instanceof File) {
			file		=	(File) pathObj;
		}
			
		String accessTypeAsString	= (String) params.get(PARAM_CONST.ACCESS_TYPE.getValue());
		
		DiskFileDefinition.ACCESS_TYPE accessType	=	null;
		if(accessTypeAsString != null) {
			// The lookup is case-insensitive, so "write" is looked up as "WRITE"; a null type
			// stays null.
			accessType			=	DiskFileDefinition.ACCESS_TYPE.valueOf(StringUtil.toUpperCase(accessTypeAsString));
		}
		
		try {
			// Unlike the after-access hook, this passes the File itself, not just its path.
			super.interceptBeforeFileAccess(file, accessType);
		}
		catch (GeneralException exception) {
			throw new WAFInstrumentClassException(exception);
		}
	}
}
