package com.zoho.waf.lib.fileaccess.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Thrown when a file access through the file wrappers is refused or its path cannot be resolved.
 */
public class FileException extends GeneralException {

	public FileException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
