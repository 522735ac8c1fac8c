/*
 * Executor entry point that validates a file access described by a parameter map, without opening
 * the file. call reads a path, given as a String or a File, and an access-type name. It builds a
 * FileAccessWrapper and runs its validate step, turning FileException and WAFAgentException into
 * WAFInstrumentClassException.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.agent.egress.WAFEgressInterceptor;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.file.WAFFileInterceptor;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.type.def.FileDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.fileaccess.error.FileException;
import com.zoho.waf.util.StringUtil;

import java.io.File;
import java.util.Map;

@SuppressWarnings("unused")
public class WAFFileAccess extends WAFFileInterceptor implements WAFExecutor, WAFEgressInterceptor<TypeDefinition, FileDefinition> {

    /**
     * Keys looked up in the params map passed to call.
     */
    private enum PARAM_CONST {
        PATH("path"),
        ACCESS_TYPE("access_type");

        String value;

        PARAM_CONST(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public void call(Map<String, Object> params) {
        // Does nothing until the agent instance is initialised.
        if(!WAFAgentProxy.isInstanceInitialised()) return;
        Object pathObj = params.get(PARAM_CONST.PATH.getValue());
        File file = null;
        // Any other path type, or a missing path, leaves file null.
        if(pathObj instanceof String) {
             file = new File((String) pathObj);
        } else if (pathObj instanceof  File) {
            file = (File) pathObj;
        }
        String accessTypeAsString = (String) params.get(PARAM_CONST.ACCESS_TYPE.getValue());
        DiskFileDefinition.ACCESS_TYPE accessType = null;
        // Matched by upper-casing, so "read" becomes READ. An unknown name makes valueOf throw
        // IllegalArgumentException, and a missing one passes null to validate.
        if(accessTypeAsString != null) accessType = DiskFileDefinition.ACCESS_TYPE.valueOf(StringUtil.toUpperCase(accessTypeAsString));
        try {
            FileAccessWrapper fileAccessWrapper = new FileAccessWrapper(file);
            fileAccessWrapper.validate(accessType);
        } catch (FileException | WAFAgentException exception) {
            throw new WAFInstrumentClassException(exception);
        }
    }
}
