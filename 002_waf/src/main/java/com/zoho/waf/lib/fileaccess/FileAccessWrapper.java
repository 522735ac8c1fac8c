/*
 * Wraps a file so that each stream, reader or writer opened through it is checked first. The path
 * is canonicalized, optionally recorded as a disk-file resource access, and passed to the egress
 * interceptor as a DiskFileItem tagged with the access type. The factory methods build wrapper
 * streams whose constructors call getValidatedFile with READ, CREATE or UPDATE, so validation runs
 * before the underlying file is opened. Failures are rethrown as FileException with
 * INTERCEPT_FAILED or IO_EXCEPTION.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.egress.WAFEgressInterceptor;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.file.WAFFileInterceptor;
import com.zoho.waf.agent.resource.DiskFileResource;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.resourceaccess.DiskFileResourceAccess;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.DiskFileItem;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.type.def.FileDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.lib.fileaccess.error.FileErrorCode;
import com.zoho.waf.lib.fileaccess.error.FileException;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unused")
public class FileAccessWrapper extends WAFFileInterceptor implements WAFEgressInterceptor<TypeDefinition, FileDefinition> {

    private static final Logger LOGGER = Logger.getLogger(FileAccessWrapper.class.getName());

    /**
     * The path as given; validation works on its canonical form, but streams are opened on this
     * File.
     */
    private final File file;

    public FileAccessWrapper(String fileAsString) throws FileException, WAFAgentException {
        this(new File(fileAsString));
    }

    public FileAccessWrapper(File file) throws FileException, WAFAgentException {
        // Init runs before the file is stored; if it throws, no wrapper is created.
        super.init();
        this.file = file;
    }

    public FileInputStreamWrapper getReadStream() throws FileException, ValidationException, RuleException, IOException {
        return new FileInputStreamWrapper(this);
    }

    /**
     * Append false: the file is checked for CREATE access and truncated on open.
     */
    public FileOutputStreamWrapper getWriteStream() throws FileNotFoundException, FileException {
        return new FileOutputStreamWrapper(this, false);
    }

    /**
     * Append true: the file is checked for UPDATE access and written at its end.
     */
    public FileOutputStreamWrapper getUpdateStream() throws FileNotFoundException, FileException {
        return new FileOutputStreamWrapper(this, true);
    }

    public FileReaderWrapper getReader() throws FileException, ValidationException, RuleException, IOException {
        return new FileReaderWrapper(this);
    }

    public FileWriterWrapper getWriter() throws FileException, ValidationException, RuleException, IOException {
        return new FileWriterWrapper(this, false);
    }

    public FileWriterWrapper getUpdater() throws FileException, ValidationException, RuleException, IOException {
        return new FileWriterWrapper(this, true);
    }

    /**
     * Returns the original file, not the canonical one, and only when validate threw nothing.
     */
    File getValidatedFile(DiskFileDefinition.ACCESS_TYPE accessType) throws FileException {
        validate(accessType);
        return file;
    }

    void validate(DiskFileDefinition.ACCESS_TYPE accessType) throws FileException {
        try {
            // Resolves relative segments and symbolic links, so /a/b/../c is checked as /a/c; it
            // throws IOException when resolution fails.
            File canonicalFile = file.getCanonicalFile();
            // Recording comes before interception, so the access is logged even if the egress
            // check then rejects it.
            resourceAccess(canonicalFile, accessType);
            DiskFileItem diskFileItem = new DiskFileItem(canonicalFile, accessType);
            interceptEgressTraffic(diskFileItem);
        } catch (GeneralException e) {
            throw new FileException(FileErrorCode.INTERCEPT_FAILED, e);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Validating file \"{0}\" failed with exception: {1}", new Object[]{file, e.getMessage()});
            throw new FileException(FileErrorCode.IO_EXCEPTION, e);
        }
    }

    private void resourceAccess(File canonicalFile, DiskFileDefinition.ACCESS_TYPE accessType) {
        WAFAppAPI appAPI = WAFAPITransaction.getInstance().getCurrentAppAPI();
        if(appAPI != null && appAPI.isResourceAccessDiscoveryEnabled()) {
            DiskFileResource fileResource = new DiskFileResource(canonicalFile);
            // For a non-null access type exactly one of the create, read and update flags is true;
            // with a null type all three are false. The fourth flag is always false.
            DiskFileResourceAccess fileResourceAccess = new DiskFileResourceAccess(fileResource, accessType == DiskFileDefinition.ACCESS_TYPE.CREATE, accessType == DiskFileDefinition.ACCESS_TYPE.READ, accessType == DiskFileDefinition.ACCESS_TYPE.UPDATE, false);
            appAPI.addDiskFileResourceAccess(fileResourceAccess);
        }
    }

}
