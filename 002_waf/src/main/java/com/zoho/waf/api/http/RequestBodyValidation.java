/*
 * Parses and validates the body of one HTTP API request, either as multipart parts or as a single
 * body object, against rules held by the app's HTTP API configuration. parse() runs once per
 * instance: for multipart requests it fills uploadedFiles, and for other requests it fills body.
 * validate() calls parse() when needed, then checks each uploaded file against its field's upload
 * rule, or checks the body against the body rule. When no rule exists and discovery is enabled, a
 * rule is learned and added to the configuration; otherwise the request is rejected.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.parser.file.RequestFileUploadParser;
import com.zoho.waf.core.parser.file.WAFFileItemFormData;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.UploadFileRule;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.FileDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.util.FileUtil;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.stream.LimitInputStreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestBodyValidation
{
	private static final Logger LOGGER = Logger.getLogger(RequestBodyValidation.class.getName());
	private HttpRequestDefinition request = null;
	private WAFAppHttpAPI httpAPI = null;
	/**
	 * Null until validateBodyLast() first runs; it then caches the computed answer for later
	 * calls.
	 */
	private Boolean validateBodyLast = null;
	/**
	 * Read once in the constructor; when true, parse() streams parts through
	 * RequestFileUploadParser instead of taking request.getUploadedFiles() directly.
	 */
	private boolean wafFileUploadParser = false;
	/**
	 * Set before any parsing work, so later parse() calls return at once, even if the first one
	 * threw.
	 */
	private boolean isInitialised = false;
	/**
	 * Becomes true only when the WAF parser meets a part without a file name and stores it as a
	 * multipart parameter.
	 */
	private boolean multiPartParamValidation = false;
	private WAFAgentProxy agentProxy;
	private HttpAPIDefinition api;
	
	private Map<String,List<UploadedFileItem>> uploadedFiles;
	private Object body;
	
	RequestBodyValidation(WAFAgentProxy agentProxy,WAFAppHttpAPI httpAPI, HttpRequestDefinition request)
	{
		this.agentProxy = agentProxy;
		this.httpAPI=httpAPI;
		this.request = request;
		// The same request object is also used through its HttpAPIDefinition type; the cast throws
		// ClassCastException if the request is not one.
		this.api = (HttpAPIDefinition) request;
		this.wafFileUploadParser = this.agentProxy.isApiHttpUploadFileWAFParserEnabled();
	}
	
	void parse() throws APIValidationException, APIParseException {

		if(isInitialised) {
			return;
		}
		// The flag is set before parsing, so a parse that fails part way is never repeated on this
		// instance.
		isInitialised = true;
		if(api.isMultiPartRequest())
		{
			try
			{
				if(!wafFileUploadParser)
				{
					uploadedFiles = request.getUploadedFiles();
				}
				else
				{
					File location = FileUtil.getWAFFileUploadTempDirectory();
					RequestFileUploadParser uploadParser = new RequestFileUploadParser(location, request);
					uploadParser.parse();

					// Each part is either stored as a file, when it carries a file name, or read
					// into a string parameter.
					while (uploadParser.hasNext()) 
					{
						WAFFileItemFormData item = uploadParser.next();
						String fieldName = item.getFieldName();
						if (item.getFileName() != null)
						{
							WAFAppHttpAPIFile fileConfig = httpAPI.getFile(fieldName);

							if(fileConfig != null)
							{
								UploadFileRule uploadFileRule = fileConfig.getValueRule();
								// The rule's maximum length becomes the copy limit for the stored
								// temp file; the int is widened to the long parameter.
								int size = uploadFileRule.getMaxLength();
								addAndGetUploadedFileItem(fieldName, item, location, size);
							}
							else
							{
								LOGGER.log(Level.SEVERE, "Http API File protection is not found for the field name : {0}", fieldName);
								// With discovery on, an unknown file field is stored and a rule is
								// learned from it; with discovery off, the first unknown file
								// field aborts parsing.
								if(agentProxy.isApiDiscoveryEnabled())
								{
									// No configured rule exists to supply a limit, so -1 is passed
									// as the size limit.
									UploadedFileItem uploadedFileItem = addAndGetUploadedFileItem(fieldName, item, location, -1);
									WAFAppHttpAPIFile learnedFile = new WAFAppHttpAPIFile(fieldName, uploadedFileItem);
									httpAPI.addFile(learnedFile);
								} else {
									throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_FILE);
								}
							}
						}
						else
						{
							// Non-file parts are read fully into a string and registered as
							// multipart parameters for later parameter checks.
							api.addMultiPartParam(fieldName, WAFCommonUtil.convertInputStreamAsString(item.getInputStream()));
							multiPartParamValidation = true;
						}
					}
					// The map that validate() walks is taken from the request only after all parts
					// have been stored.
					uploadedFiles = request.getUploadedFiles();
				}
			}
			catch (APIValidationException e)
			{
				// Rethrown unchanged so that its own error code reaches the caller.
				throw e;
			}
			catch (IOException | GeneralException e)
			{
				LOGGER.log(Level.SEVERE,"Multipart parsing error", e);
				throw new APIParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
			}
		}
		else
		{
			try
			{
				// Non-multipart requests keep their body as a single object, which validate()
				// checks against the body rule.
				body = request.getRequestBody();
			}
			catch (IOException e)
			{
				LOGGER.log(Level.SEVERE,"Body parsing error", e);
				throw new APIParseException(ParseErrorCode.REQUEST_BODY_PARSING_FAILED, e);
			}
		}
	
	}

	/**
	 * Copies the part's stream into a uniquely named WAF_<uuid>.tmp file under location, with
	 * maxFileSize as the limit. It then points the item at a stream over that file and registers
	 * the resulting UploadedFileItem on the API under fieldName.
	 */
	private UploadedFileItem addAndGetUploadedFileItem(String fieldName, WAFFileItemFormData item, File location, long maxFileSize) throws IOException, GeneralException {
		File file = new File(location,"WAF_"+UUID.randomUUID()+".tmp");
		LimitInputStreamReader limitInputStreamReader = new LimitInputStreamReader(item.getInputStream(), new FileOutputStream(file), maxFileSize);
		limitInputStreamReader.read();
		// The original stream has been consumed by the copy, so later readers need a fresh stream
		// over the stored file.
		item.setInputStream(new FileInputStream(file));
		UploadedFileItem fileItem = new UploadedFileItem(item, file);
		api.addUploadedFile(fieldName, fileItem);
		return fileItem;
	}

	public boolean isMultiPartParamValidation() {
		return multiPartParamValidation;
	}
	
	/**
	 * Validates whatever parse() produced; uploaded files take precedence, and the body is checked
	 * only when there is no uploaded-file map. The first failure throws: parse failures map to
	 * APIParseException, and rule or discovery failures map to APIValidationException.
	 */
	void validate() throws APIValidationException, APIParseException 
	{
		if(!isInitialised) {
			//Parse on demand when validate is called without a prior parse
			parse();
		}

		if(uploadedFiles != null)
		{
			for(Map.Entry<String, List<UploadedFileItem>> fileItemSet : uploadedFiles.entrySet())
			{
				String fieldName = fileItemSet.getKey();
				WAFAppHttpAPIFile fileConfig = httpAPI.getFile(fieldName);

				if(fileConfig != null)
				{
					for(UploadedFileItem uplloadedFileItem : fileItemSet.getValue())
					{
						// Every item of one field is checked against the same field rule.
						UploadFileRule uploadFileRule = fileConfig.getValueRule();

						ValidationResult result;
						try
						{
							result = Validator.validate(uploadFileRule, uplloadedFileItem);
						}
						catch (ParseException e)
						{
							LOGGER.log(Level.SEVERE, "Upload File Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, File Field Name: {3}", new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), fieldName});
							throw new APIParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
						}
						catch (ValidationException e)
						{
							LOGGER.log(Level.SEVERE, "Upload File validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, File Field Name: {3}", new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), fieldName});
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_FILE, e);
						}


						// The file did not match its rule; the component results decide which
						// error code is reported.
						if(!result.isMatched())
						{
							LOGGER.log(Level.SEVERE, "Invalid Upload File. Http API : {0}, Method : {1}, Remote IP : {2}, File Field Name: {3}", new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), fieldName});
						
							for(Map.Entry<Component, ValidationResult> componentResult : result.getComponentResults().entrySet())
							{
								
								Component fileComponent = componentResult.getKey();
								boolean componentMatched = componentResult.getValue().isMatched();
								
								// A failed FILE_NAME component gives the more specific filename
								// error; any other mismatch falls through to the general file
								// error below.
								if (!componentMatched && fileComponent.equals(FileDefinition.FILE_COMPONENT.FILE_NAME)) {
									throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_FILENAME);
								}
							}
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_FILE);
						}
					}
				}
				else
				{
					LOGGER.log(Level.SEVERE, "Http API File protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, File Field Name: {3}", new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), fieldName});
					if(agentProxy.isApiDiscoveryEnabled())
					{
						// The rule is learned from the first item only; for example, with three
						// files, index 0 creates the rule and indexes 1 and 2 update it.
						List<UploadedFileItem> fileItems = fileItemSet.getValue();
						WAFAppHttpAPIFile learnedFile;
						try
						{
							learnedFile = new WAFAppHttpAPIFile(fieldName, fileItems.get(0));
							httpAPI.addFile(learnedFile);
						}
						catch (RuleException e)
						{
							LOGGER.log(Level.SEVERE, "App Http API File discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Filed Field Name : {3}", new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr(), fieldName});
							throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
						}

						if(fileItems.size() > 1)
						{
							for(int i=1; i<fileItems.size(); i++)
							{
								UploadFileRule uploadFileRule = learnedFile.getValueRule();
								uploadFileRule.update(fileItems.get(i));
							}
						}
					} else {
						throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_FILE);
					}
				}
			}
		}
		else if(body != null)
		{
			// Reached only for non-multipart requests whose parsed body is not null.
			ValueRule bodyRule = httpAPI.getBodyRule();
			if(bodyRule != null)
			{
				ValidationResult result;
				try
				{
					result = Validator.validate(bodyRule, body);
				}
				catch (ParseException e)
				{
					LOGGER.log(Level.SEVERE, "Body Parsing Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr()});
					throw new APIParseException(ParseErrorCode.REQUEST_BODY_PARSING_FAILED, e);
				}
				catch (ValidationException e)
				{
					LOGGER.log(Level.SEVERE, "Body Validation Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr()});
					throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_BODY, e);
				}

				if(!result.isMatched())
				{
					LOGGER.log(Level.SEVERE, "Invalid Body. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr()});
					throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_BODY);
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Http API Body protection is not found");
				// Without discovery, a body that has no rule is rejected outright.
				if(!agentProxy.isApiDiscoveryEnabled())
				{
					throw new APIValidationException(APIValidationErrorCode.HTTP_API_BODY_NOT_FOUND);
				}
				else
				{
					try
					{
						RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
						// A new body rule is learned from this body under the API's name and
						// stored, so later requests are validated against it.
						ValueRule learnedBodyRule = (ValueRule) ruleEngineManager.getRuleWithLearning(null, httpAPI.getName(), body);
						httpAPI.setBodyRule(learnedBodyRule);
					}
					catch (RuleException e)
					{
						LOGGER.log(Level.SEVERE, "RuleEngine Manager cannot be initialized", e);
						throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
					}

				}
			}
		}
		
	}

	/**
	 * Decides from the declared Content-Length header, not the bytes actually read; the answer is
	 * computed once and cached in validateBodyLast. For example, a length just below
	 * WAfCommonUtil.ONE_MB gives false.
	 */
	boolean validateBodyLast()
	{
		if(validateBodyLast == null)
		{
			long contentLength = api.getContentLengthFromHeader();
			//Requests of 1 MB or more are validated last
			if(contentLength < WAFCommonUtil.ONE_MB)
			{
				validateBodyLast = false;
			}
			else
			{
				validateBodyLast = true;
			}
		}
		return validateBodyLast;

	}

}
