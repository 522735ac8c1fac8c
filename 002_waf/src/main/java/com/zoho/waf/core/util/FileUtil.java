package com.zoho.waf.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

import com.zoho.waf.util.WAFCommonUtil;

public class FileUtil
{
	private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

	public static final String TEMPDIR = System.getProperty("java.io.tmpdir");

	public static String getUserHomeDir()
	{
		return System.getProperty("user.home");
	}

	public static String getContent(File file) throws IOException
	{
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	public static void writeToFile(File file, String data) throws IOException
	{
		FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
	}

	/**
	 * Deletes the directory with all it holds; a failure is logged, not thrown.
	 */
	public static void deleteDirectory(File directory)
	{
		try
		{
			FileUtils.deleteDirectory(directory);
		}
		catch(IOException e)
		{
			LOGGER.log(Level.SEVERE, "Unable to delete the directory {0}", directory);
		}
	}

	/**
	 * The folder "waf_fileupload" under the temp directory, made when missing, where uploaded
	 * files are written before they are checked.
	 */
	public static File getWAFFileUploadTempDirectory()
	{
		File directory = new File(TEMPDIR, "waf_fileupload");
		directory.mkdirs();
		return directory;
	}

	/**
	 * A new file name in the upload folder for a request body that is too large to keep in
	 * memory; the file itself is made only when data is written to it.
	 */
	public static File getWAFStreamProcessingTempFile(String prefix)
	{
		return new File(getWAFFileUploadTempDirectory(), WAFCommonUtil.getRandomFileName(prefix) + ".tmp");
	}
}
