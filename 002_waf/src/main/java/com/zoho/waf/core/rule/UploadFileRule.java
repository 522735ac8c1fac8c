package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.FileDefinition.FILE_COMPONENT;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.core.type.def.UploadedFileDefinition;
import com.zoho.waf.util.format.DataFormat;

/**
 * A rule on an uploaded file: the rules of its file components and of its content types, and
 * MAX_LENGTH as its size limit.
 */
public class UploadFileRule extends ValueRule
{
	public UploadFileRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	/**
	 * A rule to be learned from the file by create.
	 */
	public UploadFileRule(RuleEngineManager ruleEngineManager, Rule parent, String name, UploadedFileDefinition fileItem) throws RuleException
	{
		super(ruleEngineManager, parent, name, fileItem);
	}

	@Override
	protected void initComponentRules(DataFormat object) throws RuleException
	{
		super.initComponentRules(object);
		for(FILE_COMPONENT component : FILE_COMPONENT.values())
		{
			initComponentRule(component, object);
		}
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.UPLOADED_FILE;
	}
}
