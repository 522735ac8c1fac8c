/*
 * Character writer whose file is validated through FileAccessWrapper before FileWriter opens it.
 * The append flag chooses both the checked access type, UPDATE or CREATE, and whether existing
 * content is kept or truncated.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.lib.fileaccess.error.FileException;

import java.io.FileWriter;
import java.io.IOException;

public class FileWriterWrapper extends FileWriter {

    FileWriterWrapper(FileAccessWrapper fileAccessWrapper, boolean append) throws IOException, FileException, ValidationException, RuleException {
        super(fileAccessWrapper.getValidatedFile( append ? DiskFileDefinition.ACCESS_TYPE.UPDATE : DiskFileDefinition.ACCESS_TYPE.CREATE ), append);
    }
}
