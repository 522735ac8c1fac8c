/*
 * Byte output stream opened only after FileAccessWrapper validates the file: append true checks
 * UPDATE access and appends, append false checks CREATE access and truncates.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.lib.fileaccess.error.FileException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileOutputStreamWrapper extends FileOutputStream {

    FileOutputStreamWrapper(FileAccessWrapper fileAccessWrapper, boolean append) throws FileNotFoundException, FileException {
        super(fileAccessWrapper.getValidatedFile( append ? DiskFileDefinition.ACCESS_TYPE.UPDATE : DiskFileDefinition.ACCESS_TYPE.CREATE ), append);
    }
}
