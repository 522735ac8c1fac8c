/*
 * Holds one named part of an HTTP API (the subclasses cover parameters, headers, cookies and
 * files), with its flags, occurrence limits, split separator and a value rule. It also converts
 * that part to and from a DataFormat record. The record constructor reads each key, builds a name
 * regex when IS_PATTERN is set, and passes the first VALUE_RULE child to initValueRule, which
 * subclasses may override. The name-only constructor leaves the rule null so that subclasses can
 * learn one from observed values. getData writes back only the values that differ from the field
 * defaults.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.regex.Pattern;

public abstract class WAFAppHttpAPIComponent {
    /**
     * Key of the auto id, used both when reading in the constructor and when writing in getData.
     */
    private static final String HTTP_API_COMPONENT_AUTO_ID = "HTTP_API_COMPONENT_AUTO_ID";
    /**
     * Keys of the DataFormat record that the constructor reads and getData writes.
     */
    public static final String NAME = "NAME";
    public static final String VALUE_RULE = "VALUE_RULE";
    public static final String IS_PATTERN = "IS_PATTERN";
    public static final String IS_SECRET = "IS_SECRET";
    public static final String IS_MANDATORY = "IS_MANDATORY";
    public static final String MAX_OCCURRENCE = "MAX_OCCURRENCE";
    public static final String MIN_OCCURRENCE = "MIN_OCCURRENCE";
    public static final String SPLIT_SEPARATOR = "SPLIT_SEPARATOR";


    /**
     * auto id of the component, -1 when not set.
     */
    private long apiComponentAutoId = -1;

    /**
     * component name.
     */
    protected String name;

    /**
     * Pattern compiled from the name when the name is a pattern.
     */
    private Pattern namePattern;

    private boolean isPattern;

    private boolean isSecret;

    private boolean isMandatory;

    /**
     * -1 means no limit is set, and getData then leaves MIN_OCCURRENCE out of the record.
     */
    private int minOccurrence = -1;

    /**
     * -1 means no limit is set, and getData then leaves MAX_OCCURRENCE out of the record.
     */
    private int maxOccurrence = -1;

    /**
     * null means no separator, and getData then leaves SPLIT_SEPARATOR out of the record.
     */
    private String splitSeparator;


    /**
     * value rule of the component.
     */
    protected Rule valueRule;

    public WAFAppHttpAPIComponent(DataFormat data) throws RuleException {
        this.apiComponentAutoId = WAFCommonUtil.toLong(data.getString(HTTP_API_COMPONENT_AUTO_ID));
        this.name = data.getString(NAME);
        this.isPattern = WAFCommonUtil.toBoolean(data.get(IS_PATTERN));
        // The name is compiled only for pattern components, so getNamePattern returns null for
        // literal names.
        if(isPattern) {
            setNamePattern(name);
        }
        this.isSecret = WAFCommonUtil.toBoolean(data.get(IS_SECRET));
        this.isMandatory = WAFCommonUtil.toBoolean(data.get(IS_MANDATORY));
        this.minOccurrence = WAFCommonUtil.toInt(data.get(MIN_OCCURRENCE));
        this.maxOccurrence = WAFCommonUtil.toInt(data.get(MAX_OCCURRENCE));
        this.splitSeparator = data.getString(SPLIT_SEPARATOR);
        // Only the first VALUE_RULE child is used; with none, no rule is built and valueRule stays
        // null.
        DataFormat ruleDataFormat = data.getFirstChildAsFormat(VALUE_RULE);
        if(ruleDataFormat != null) {
            initValueRule(ruleDataFormat);
        }
    }

    /**
     * Runs inside the superclass constructor, before any field initializers of a subclass, so an
     * override must store its rule in a field that has no initializer.
     */
    protected void initValueRule(DataFormat ruleDataFormat) throws RuleException {
        RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
        valueRule = ruleEngineManager.getRuleInstance(null, ruleDataFormat);
    }

    /**
     * Used by the learning constructors of the subclasses: the auto id and both counts stay -1,
     * every flag stays false and there is no rule yet.
     */
    public WAFAppHttpAPIComponent(String componentName){
        name = componentName;
    }

    public Pattern getNamePattern() {
        return namePattern;
    }

    /**
     * Asks the rule engine manager for a regex under this name first, and compiles the name itself
     * only when that returns null; an invalid regex then fails in Pattern.compile.
     */
    private void setNamePattern(String name) throws RuleException {
        namePattern = WAFAgentRuleEngineManager.getInstance().getRegex(name);
        if(namePattern == null){
            namePattern = Pattern.compile(name);
        }
    }

    public long getParamAutoId() {
        return apiComponentAutoId;
    }

    public Rule getValueRule() {
        return valueRule;
    }

    public String getName() {
        return name;
    }

    public boolean isPattern() {
        return isPattern;
    }

    public boolean isSecret() {
        return isSecret;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public int getMaxOccurrence() {
        return maxOccurrence;
    }

    public int getMinOccurrence() {
        return minOccurrence;
    }

    public String getSplitSeparator() {
        return splitSeparator;
    }

    /**
     * Builds a fresh record from the formatter and adds each key only when its value is set: a
     * component with isSecret false and maxOccurrence -1 gets neither IS_SECRET nor
     * MAX_OCCURRENCE.
     */
    public DataFormat getData(FormatFactory formatter) {
        DataFormat dataFormat = formatter.newInstance();
        if(getParamAutoId() != -1) {
            dataFormat.put(HTTP_API_COMPONENT_AUTO_ID, getParamAutoId());
        }
        dataFormat.put(NAME, getName());
        if(isPattern()) {
            dataFormat.put(IS_PATTERN, isPattern());
        }
        if(isSecret()) {
            dataFormat.put(IS_SECRET, isSecret());
        }
        // Goes through getValueRule() rather than the field, so a subclass override such as the
        // file rule is the one serialised.
        if(getValueRule() != null) {
            dataFormat.putChildViaFormat(VALUE_RULE, getValueRule().getData(formatter));
        }
        if(isMandatory) {
            dataFormat.put(IS_MANDATORY, isMandatory());
        }
        if(maxOccurrence != -1) {
            dataFormat.put(MAX_OCCURRENCE, getMaxOccurrence());
        }
        if(minOccurrence != -1) {
            dataFormat.put(MIN_OCCURRENCE, getMinOccurrence());
        }

        if(splitSeparator != null) {
            dataFormat.put(SPLIT_SEPARATOR, getSplitSeparator());
        }

        return dataFormat;
    }
}
