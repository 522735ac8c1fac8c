/*
 * Byte input stream built only through FileAccessWrapper: its package-private constructor
 * validates the file for READ access before FileInputStream opens it, so a rejected check throws
 * FileException and no file is opened.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.lib.fileaccess.error.FileException;

import java.io.FileInputStream;
import java.io.IOException;

public class FileInputStreamWrapper extends FileInputStream {

    FileInputStreamWrapper(FileAccessWrapper fileAccessWrapper) throws IOException, FileException, ValidationException, RuleException {
        super(fileAccessWrapper.getValidatedFile(DiskFileDefinition.ACCESS_TYPE.READ));
    }
}
