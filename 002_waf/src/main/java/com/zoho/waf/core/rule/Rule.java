/*
 * Holds one rule read from a keyed data record. The constructors pass the record to initialize,
 * which reads the id, name, tag, enabled flag, actions, mode, expression and expiry time.
 * initExpression then turns the expression into either a bare AND/OR operator or a parsed
 * LogicalExpression. Actions are kept in one full list and are also split by their match criteria
 * into true and false lists. getData writes the fields back under the same keys and leaves out
 * default values, and toString renders that data as JSON.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.condition.parser.ExpressionParser;
import com.zoho.waf.core.condition.parser.StringExpressionParser;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.util.DateUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Rule implements Condition
{
	private static final Logger LOGGER = Logger.getLogger(Rule.class.getName());
	private static final String RULE_AUTO_ID="RULE_AUTO_ID";
	private static final String NAME="NAME";
	private static final String TAG="TAG";
	private static final String ENABLED="ENABLED";
	private static final String MODE="MODE";
	private static final String EXPRESSION="EXPRESSION";
	private static final String ACTION="ACTION";
	private static final String EXPIRY_TIME="EXPIRY_TIME";
	
	/**
	 * Used by isLearningModeEnabled when this rule has no mode of its own; the name-based
	 * constructor also copies its mode.
	 */
	protected Rule parent;
	
	/**
	 * -1 means no id was given, and getData then leaves RULE_AUTO_ID out.
	 */
	protected long ruleAutoId=-1;
	protected String name;
	protected String tag;
	private boolean enabled=true;
	protected Mode mode;
	/**
	 * Epoch milliseconds; -1 means the rule never expires, and both isExpired and getData check
	 * for that value.
	 */
	private long expiryTime=-1;
	
	/**
	 * All three lists stay null when the record has no actions, so addAction only works after
	 * initialize has created them.
	 */
	protected List<Action> actions;
	protected List<Action> trueActions;
	protected List<Action> falseActions;
	
	/**
	 * Created on the first addRule call; a later child with the same tag replaces the earlier one.
	 */
	protected Map<String, Rule> tagToRuleMap;
	
	private String expression;
	/**
	 * initExpression sets at most one of logicalExpression and logicalOperator.
	 */
	private LogicalExpression logicalExpression;
	protected LogicalOperator logicalOperator;
	private RuleEngineManager ruleEngineManager;
	
	/**
	 * Fails with RuleException when the manager is null, before any field is read, because
	 * initialize uses the manager to build actions.
	 */
	public Rule(RuleEngineManager ruleEngineManager) throws RuleException
	{
		this.ruleEngineManager = ruleEngineManager;
		if(this.ruleEngineManager == null)
		{
			LOGGER.log(Level.SEVERE, "Rule Engine Manager Initialization failed for rule:{0}", this);
			throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED);
		}
	}
	
	public Rule(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException
	{
		this(ruleEngineManager);
		this.parent = parent;
		this.name = name;
		// A rule without a parent starts in LEARNING mode.
		this.mode = parent != null ? parent.getMode() : Mode.LEARNING;
	}
	
	public Rule(RuleEngineManager ruleEngineManager, Rule parent, String name, DataFormat data) throws RuleException
	{
		// A non-null name argument wins over the NAME stored in the record.
		this(ruleEngineManager, parent, data);
		if(name != null)
		{
			this.name = name;
		}
	}
	
	public Rule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		this(ruleEngineManager);
		this.parent = parent;
		// With a null record every field keeps its default and initExpression is skipped, so
		// logicalOperator and logicalExpression both stay null.
		if(object != null)
		{
			initialize(object);
			initExpression();
		}
	}
	
	protected void initialize(DataFormat object) throws RuleException
	{
		this.ruleAutoId = WAFCommonUtil.toLong(object.get(Rule.RULE_AUTO_ID));		
		this.name = object.getString(Rule.NAME);
		
		this.tag = object.getString(Rule.TAG);

		Object enabled = object.get(Rule.ENABLED);
		
		// A missing or invalid ENABLED value leaves the rule enabled.
		this.enabled = WAFCommonUtil.isValid(enabled) ? WAFCommonUtil.toBoolean(enabled) : true;
		
		Collection<DataFormat> actionROs = object.getAllChildAsFormat(Rule.ACTION);
		
		// An empty ACTION collection leaves the action lists null rather than empty.
		if(actionROs != null && actionROs.isEmpty() == false)
		{
			this.actions = new ArrayList<>(actionROs.size());
			this.trueActions = new ArrayList<>();
			this.falseActions = new ArrayList<>();
			
			for (DataFormat actionRO : actionROs) 
			{
				Action action = ruleEngineManager.getActionInstance(actionRO);
				addAction(action);
			}
		}
		
		Object modeStr = object.get(Rule.MODE);
		
		if(modeStr != null)
		{
			// The value is upper-cased first, so "learning" maps to LEARNING; a name with no
			// matching constant makes Enum.valueOf throw IllegalArgumentException.
			this.mode = Mode.valueOf(StringUtil.toUpperCase(modeStr.toString()));
		}
		
		String expressionStr = object.getString(Rule.EXPRESSION);
		
		if(expressionStr != null)
		{
			this.expression = expressionStr;
		}
		
		Object expiryTime = object.get(Rule.EXPIRY_TIME);
		
		if(expiryTime != null)
		{
			try 
			{
				this.expiryTime = DateUtil.toMilliSeconds(String.valueOf(expiryTime));
			} 
			catch (ParseException e) 
			{
				LOGGER.log(Level.SEVERE, "Exception:{0} occured while parsing Expiry Time of Rule:{1}", new Object[] {e.getMessage(),this.getRuleAutoId()});
				// A parse failure stops construction with RULE_INITIALIZATION_FAILED.
				throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED, e);
			}
		}
	}
	
	/**
	 * The base rule keeps no per-property rules, so this returns null and setPropertyRule ignores
	 * its input.
	 */
	public Rule getPropertyRule(Property property)
	{
		return null;
	}
	
	public void setPropertyRule(Property property, Rule rule)
	{
		//DO NOTHING
	}
	
	private void initExpression()
	{
		if(this.expression != null)
		{
			// The match is exact and case-sensitive, so "AND" becomes an operator while "and" goes
			// to the parser.
			if(this.expression.equals(LogicalOperator.AND.name())) 
			{
				this.logicalOperator =  LogicalOperator.AND;
			}
			else if(this.expression.equals(LogicalOperator.OR.name()))
			{
				this.logicalOperator = LogicalOperator.OR;
			}
			else
			{
				// Tag names in the expression are looked up through tagToRuleMap.get.
				ExpressionParser parser = new StringExpressionParser(this.tagToRuleMap::get);
				
				try 
				{
					this.logicalExpression = parser.parse(this.expression);
				} 
				catch (ExpressionParseException e) 
				{
					// Parse errors are rethrown unchecked, with the error code name as the
					// message, so the constructors do not declare them.
					throw new RuntimeException(RuleErrorCode.ERROR_RULE_EXPRESSION_INVALID.name(), e);
				}
			}
		}
		else
		{
			// With no expression, child conditions are combined with AND.
			this.logicalOperator = LogicalOperator.AND;
		}
	}
	
	public Rule getParent() {
		return parent;
	}

	public long getRuleAutoId() {
		return ruleAutoId;
	}

	public String getName() {
		return name;
	}
	
	public Mode getMode() {
		return mode;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isExpired() {
		// For example, with expiryTime 1000 and a current time of 2000 this returns true; -1
		// always returns false.
		return expiryTime == -1 ? false : expiryTime < System.currentTimeMillis();
	}

	public LogicalExpression getLogicalExpression() {
		return logicalExpression;
	}

	public LogicalOperator getLogicalOperator() {
		return logicalOperator;
	}

	public boolean isLearningModeEnabled()
	{
		// The rule's own mode decides; with no mode the parent chain is asked, and a root rule
		// with no mode returns false.
		if(this.mode != null)
		{
			return Mode.LEARNING.equals(this.getMode());
		}
		
		return this.getParent() != null ? this.getParent().isLearningModeEnabled() : false;
	}
	
	protected void addRule(Rule rule)
	{
		if(this.tagToRuleMap == null)
		{
			this.tagToRuleMap = new HashMap<>();
		}
		
		// The key comes from getTag, so an untagged child is stored under its name.
		this.tagToRuleMap.put(rule.getTag(), rule);
	}

	public Rule getRuleByTag(String tagName)
	{
		if(this.tagToRuleMap == null)
		{
			return null;
		}
		
		return this.tagToRuleMap.get(tagName);
	}
	
	
	public Map<String, Rule> getTagToRuleMap() {
		return tagToRuleMap;
	}

	@Override
	public String getTag()
	{
		return this.tag != null ? this.tag : this.getName();
	}
	
	protected void setMode(Mode mode)
	{
		this.mode = mode;
	}

	@Override
	public Object getReference() 
	{
		return null;
	}

	@Override
	public OPERATOR getOperator() 
	{
		return null;
	}

	protected void addAction(Action action)
	{
		this.actions.add(action);
		
		if(action.getMatchCriteria())
		{
			this.trueActions.add(action);
		}
		else
		{
			this.falseActions.add(action);
		}
	}
	
	public List<Action> getActions() 
	{
		return actions;
	}
	
	public List<Action> getTrueActions() 
	{
		return trueActions;
	}
	
	public List<Action> getFalseActions() 
	{
		return falseActions;
	}

	public RuleEngineManager getRuleEngineManager() {
		return ruleEngineManager;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public void create() throws RuleException 
	{
	}
	
	public void update(Object input) throws RuleException 
	{
	}
	
	public DataFormat getData(FormatFactory formatter) 
	{
		DataFormat object = formatter.newInstance();
		
		if(this.ruleAutoId != -1)
		{
			object.put(Rule.RULE_AUTO_ID, ruleAutoId);
		}
		
		if(this.name != null)
		{
			object.put(Rule.NAME, name);
		}
		
		if(this.tag != null)
		{
			object.put(Rule.TAG, this.tag);
		}
		
		// ENABLED is written only when it is false, which matches the default of true that
		// initialize applies.
		if(this.enabled == false) //By default enabled is true
		{
			object.put(Rule.ENABLED, this.enabled);
		}
		
		if(this.mode != null)
		{
			object.put(Rule.MODE, this.mode);
		}
		
		if(this.expression != null)
		{
			object.put(Rule.EXPRESSION, this.expression);
		}
		
		if(this.actions != null)
		{
			// Each action serializes itself with the same formatter.
			object.putChildViaFormat(Rule.ACTION, this.actions.stream().map(action -> action.getData(formatter)).collect(Collectors.toList()));
		}
		
		if(this.expiryTime != -1)
		{
			// Written as a date string, which DateUtil.toMilliSeconds parses back when the record
			// is read by initialize.
			object.put(Rule.EXPIRY_TIME, DateUtil.toString(this.expiryTime));
		}
		
		return object;
	}
	
	@SuppressWarnings("unchecked")
	public String toString()
	{
		// Builds the full getData output each time it is called.
		return this.getData(FormatFactory.JSON).getOriginal().toString();
	}
	
}
