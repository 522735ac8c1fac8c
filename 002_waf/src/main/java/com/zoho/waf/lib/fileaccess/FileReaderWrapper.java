/*
 * Character reader over a file that FileAccessWrapper validates for READ access first; the
 * package-private constructor keeps creation inside this package.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.lib.fileaccess.error.FileException;

import java.io.FileNotFoundException;
import java.io.FileReader;

public class FileReaderWrapper extends FileReader {

    FileReaderWrapper(FileAccessWrapper fileAccessWrapper) throws FileException, FileNotFoundException {
        super(fileAccessWrapper.getValidatedFile(DiskFileDefinition.ACCESS_TYPE.READ));
    }
}
