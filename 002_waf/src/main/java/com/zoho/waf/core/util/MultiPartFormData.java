/*
 * Writes form fields and files to an output stream as a multipart/form-data body. Parts are
 * grouped by field name, taken from a ready map, from a flat collection grouped by convertToMap,
 * or added later through addFormData. write frames each part with the boundary, adds the closing
 * delimiter and closes the stream. The boundary is the hex form of the construction time in
 * milliseconds and must match the one in the request's Content-Type header, which getBoundary
 * exposes.
 */
package com.zoho.waf.core.util;

import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.util.WAFCommonUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPartFormData 
{
	private Map<String, List<FormDataDefinition>> formDataMap = null;
	
    private String boundary = Long.toHexString(System.currentTimeMillis());
    
    private static final String CRLF = "\r\n";

	public MultiPartFormData(Map<String, List<FormDataDefinition>> formDataMap)
	{
		this.formDataMap = formDataMap;
	}
	
	public MultiPartFormData(Collection<FormDataDefinition> parts)
	{
		this(convertToMap(parts));
	}
	
	/**
	 * The given list is extended with the field's existing parts and then stored, so it must be
	 * mutable and the new parts come first: existing [a] plus [b] stores [b, a].
	 */
	public void addFormData(String fieldName, List<FormDataDefinition> formData)
	{
		if(formDataMap==null)
		{
			formDataMap = new HashMap<>();
		}
		
		if(formDataMap.containsKey(fieldName))
		{
			formData.addAll(formDataMap.get(fieldName));
		}
		
		formDataMap.put(fieldName, formData);
	}
	
	public String getBoundary()
	{
		return boundary;
	}

	public Map<String, List<FormDataDefinition>> getFormDataMap()
	{
		return formDataMap;
	}
	
	/**
	 * formDataMap must be non-null here. Parts are written in HashMap iteration order over field
	 * names, not insertion order, and closing the DataOutputStream also closes the caller's
	 * stream.
	 */
	public void write(OutputStream out) throws IOException
	{
		DataOutputStream outputStream = null;
		
		try
		{
			outputStream = new DataOutputStream(out);
			
			for(List<FormDataDefinition> partList : formDataMap.values())
			{
				for(FormDataDefinition part: partList)
				{
					// A part without a file name is read fully into memory and sent as a
					// text/plain field, while a named file is streamed.
					if(part.getFileName()==null)
					{
						byte[] content = null;
						if(part.getInputStream()!=null)
						{
							content = WAFCommonUtil.toByteArray(part.getInputStream());
						}
						
						addFormData(part.getFieldName(), content, outputStream);
					}
					else
					{
						addFileFormData(part, outputStream);
					}
				}
			}
			
			outputStream.writeBytes("--" + boundary + "--" + CRLF);
			outputStream.flush();
		}
		finally
		{
			if (outputStream != null)
			{
				outputStream.close();
			}
		}
	}
	
    private void addFileFormData(FormDataDefinition part, DataOutputStream outputStream) throws IOException
    {
    	InputStream inputStream = null;
    	try
    	{
    		outputStream.writeBytes("--" + boundary + CRLF);
	        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + part.getFieldName() + "\"");
	        outputStream.writeBytes("; filename=\"");
            // writeBytes keeps only the low byte of each char, so the file name is written
            // separately as UTF-8 bytes.
            outputStream.write(part.getFileName().getBytes("UTF-8"));
            outputStream.writeBytes("\"" + CRLF);
	        if(part.getContentType() != null)
	        {
	            outputStream.writeBytes("Content-Type: " + part.getContentType() + CRLF);
	        }
	        // blank line separates the part headers from the body
	        outputStream.writeBytes(CRLF);
	        outputStream.flush();
	        
	        inputStream = part.getInputStream();
	        if(inputStream != null)
	        {
		        // The body is copied in 4096-byte chunks, and the part's stream is closed in
		        // finally even if copying fails.
		        byte[] buffer = new byte[4096];
		        int bytesRead = -1;
		        while ((bytesRead = inputStream.read(buffer)) != -1) {
		            outputStream.write(buffer, 0, bytesRead);
		        }
	        }
	        outputStream.writeBytes(CRLF);
	        outputStream.flush();
    	}
    	finally
    	{
    		if(inputStream != null)
    		{
    			inputStream.close();
    		}
    	}
    }
	
	private void addFormData(String name, byte[] value, DataOutputStream outputStream) throws IOException
	{
        outputStream.writeBytes("--" + boundary + CRLF);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
        outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + CRLF);
        outputStream.writeBytes(CRLF);
        // A null value still writes the headers, followed by an empty body.
        if(value != null)
        {
        	outputStream.write(value);
        }
        outputStream.writeBytes(CRLF);
        outputStream.flush();
	}
	
	/**
	 * A null collection gives a null map. Parts with no field name are dropped, and parts sharing
	 * a name keep their collection order in one list.
	 */
	private static Map<String, List<FormDataDefinition>> convertToMap(Collection<FormDataDefinition> partList)
	{
		if(partList!=null)
		{
			Map<String, List<FormDataDefinition>> parts = new HashMap<>();
			
			for(FormDataDefinition part: partList)
			{
				if(part.getFieldName()!=null)
				{
					parts.computeIfAbsent(part.getFieldName(),k -> new ArrayList<>()).add(part);
				}
			}
			return parts;
		}
	
		return null;
	}
	
}
