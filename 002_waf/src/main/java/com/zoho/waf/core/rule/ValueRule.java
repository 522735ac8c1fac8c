package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.ReferenceFormat;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.StringDefinition.STRING_REFERENCE_FORMAT;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.core.util.TypeDiscovery;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A rule on one value: an operator with its reference, length bounds and ranges, and the rules on
 * the components and properties of a typed value.
 * <p>
 * Data keys: TYPE (the value's type, e.g. "int"), OPERATOR, VALUE (the reference), FORMAT,
 * IGNORE_CASE, MIN_LENGTH, MAX_LENGTH, RANGE, and one child a component under the component's name.
 * Initialize runs inside Rule's constructor, before this class's field initializers would, so the
 * fields here have none.
 */
public class ValueRule extends Rule
{
	public static final String TYPE_KEY = "TYPE", OPERATOR_KEY = "OPERATOR", VALUE = "VALUE", FORMAT = "FORMAT",
			IGNORE_CASE = "IGNORE_CASE", MIN_LENGTH = "MIN_LENGTH", MAX_LENGTH = "MAX_LENGTH", RANGE = "RANGE";

	private TYPE associatedType;
	private OPERATOR operator;
	private Object reference;
	private String referenceText;
	private ReferenceFormat format;
	private boolean ignoreCase;
	private Integer minLength;
	private Integer maxLength;
	private String range;
	protected List<Range> ranges;

	private Map<Component, Rule> componentRules;
	private Map<Property, Rule> propertyRules;
	private RuleSet customComponentsRule;

	public ValueRule(RuleEngineManager ruleEngineManager) throws RuleException
	{
		super(ruleEngineManager);
	}

	public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	/**
	 * A rule learned from one value: a string gives an exact EQUAL_TO rule, a typed value is kept
	 * as the reference that create learns from.
	 */
	public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object value) throws RuleException
	{
		super(ruleEngineManager, parent, name);
		this.associatedType = TypeDiscovery.objectToType(value);
		this.reference = value;
		if(value instanceof String)
		{
			this.operator = OPERATOR.EQUAL_TO;
			this.referenceText = (String) value;
			// A request rule keeps its literal method lower-cased, so that literal matches the
			// request's method in any case.
			this.ignoreCase = parent instanceof HttpRequestRule && value.equals(((HttpRequestRule) parent).getMethod());
		}
	}

	@Override
	protected void initialize(DataFormat object) throws RuleException
	{
		super.initialize(object);
		this.associatedType = toType(object.getString(TYPE_KEY));
		Object operatorName = object.get(OPERATOR_KEY);
		if(operatorName != null)
		{
			this.operator = OPERATOR.getOperator(operatorName.toString());
		}
		this.ignoreCase = WAFCommonUtil.toBoolean(object.get(IGNORE_CASE));
		Object length = object.get(MIN_LENGTH);
		this.minLength = length != null ? WAFCommonUtil.toInt(length) : null;
		length = object.get(MAX_LENGTH);
		this.maxLength = length != null ? WAFCommonUtil.toInt(length) : null;
		String formatName = object.getString(FORMAT);
		if(formatName != null)
		{
			this.format = STRING_REFERENCE_FORMAT.valueOf(StringUtil.toUpperCase(formatName));
		}
		Object value = object.get(VALUE);
		if(value != null && !(value instanceof DataFormat) && !object.isChild(value) && !object.isChildIterator(value))
		{
			setReference(value.toString());
		}
		String rangeText = object.getString(RANGE);
		if(rangeText != null)
		{
			this.range = rangeText;
			setRange(rangeText);
		}
		initComponentRules(object);
	}

	/**
	 * The reference takes the form its format or operator asks for: a pattern (a named regex of
	 * the rule engine or the text itself), a list (a named list or comma separated values), a
	 * boolean, or the text.
	 */
	private void setReference(String value)
	{
		this.referenceText = value;
		if(format == null && operator != null)
		{
			if(operator == OPERATOR.REGEX_MATCH || operator == OPERATOR.REGEX_FIND)
			{
				format = STRING_REFERENCE_FORMAT.REGEX;
			}
			else if(operator == OPERATOR.IN || operator == OPERATOR.NOT_IN)
			{
				format = STRING_REFERENCE_FORMAT.LIST;
			}
		}
		if(format == STRING_REFERENCE_FORMAT.REGEX)
		{
			Pattern pattern = getRuleEngineManager().getRegex(value);
			reference = pattern != null ? pattern : Pattern.compile(value);
		}
		else if(format == STRING_REFERENCE_FORMAT.LIST)
		{
			List<String> list = getRuleEngineManager().getList(value);
			reference = list != null ? list : StringUtil.splitToList(',', ignoreCase ? StringUtil.toLowerCase(value) : value);
		}
		else if(format == STRING_REFERENCE_FORMAT.BOOLEAN || associatedType == TYPE.BOOLEAN)
		{
			reference = Boolean.valueOf(value);
		}
		else
		{
			reference = value;
		}
	}

	/**
	 * TYPE names a value type by its constant or its name ("INT", "int"); an unknown or missing
	 * type is STRING.
	 */
	static TYPE toType(String typeName)
	{
		if(typeName != null)
		{
			for(TYPE type : TYPE.values())
			{
				if(type.name().equalsIgnoreCase(typeName) || type.getName().equalsIgnoreCase(typeName))
				{
					return type;
				}
			}
		}
		return TYPE.STRING;
	}

	/**
	 * Reads the rules of the components of the associated type, each from the child named after
	 * the component.
	 */
	protected void initComponentRules(DataFormat object) throws RuleException
	{
		String className = getAssociatedType().getComponentClassName();
		if(className == null)
		{
			return;
		}
		try
		{
			// All the components of the type's definition (the interface that declares the named
			// enum): a file type's map holds the file's components besides its own.
			Map<?, ?> components = (Map<?, ?>) Class.forName(className).getDeclaringClass().getField("COMPONENTS").get(null);
			for(Object component : components.values())
			{
				initComponentRule((Component) component, object);
			}
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED, e);
		}
	}

	/**
	 * The rule in the child named after the component, registered for the component, or null when
	 * there is none. A component whose rule is already read from this data keeps that rule, so a
	 * subclass that reads its components again gets the same rules.
	 */
	protected Rule initComponentRule(Component component, DataFormat object) throws RuleException
	{
		if(this.componentRules != null && this.componentRules.containsKey(component))
		{
			return this.componentRules.get(component);
		}
		DataFormat componentData = object.getFirstChildAsFormat(component.getName());
		if(componentData == null)
		{
			return null;
		}
		Rule componentRule = getRuleEngineManager().getRuleInstance(this, componentData);
		addComponentRule(component, componentRule);
		return componentRule;
	}

	protected void addComponentRule(Component component, Rule componentRule)
	{
		if(this.componentRules == null)
		{
			// Kept in component index order: a rule component set indexes a rule by its first
			// component rule, and checks the later components after it.
			this.componentRules = new TreeMap<>(Comparator.comparingInt(Component::getIndex));
		}
		if(componentRule == null)
		{
			this.componentRules.remove(component);
		}
		else
		{
			this.componentRules.put(component, componentRule);
		}
	}

	public Rule getComponentRule(Component component)
	{
		return this.componentRules != null ? this.componentRules.get(component) : null;
	}

	public void setComponentRule(Component component, Rule componentRule)
	{
		addComponentRule(component, componentRule);
	}

	/**
	 * Each component rule with its component, in component index order; null when there are none.
	 */
	public Map<Rule, Component> getComponentRules()
	{
		if(this.componentRules == null)
		{
			return null;
		}
		Map<Rule, Component> rules = new LinkedHashMap<>();
		this.componentRules.forEach((component, rule) -> rules.put(rule, component));
		return rules;
	}

	public Component getComponentByRule(Rule rule)
	{
		if(this.componentRules != null)
		{
			for(Map.Entry<Component, Rule> entry : this.componentRules.entrySet())
			{
				if(entry.getValue() == rule)
				{
					return entry.getKey();
				}
			}
		}
		return null;
	}

	@Override
	public Rule getPropertyRule(Property property)
	{
		return this.propertyRules != null ? this.propertyRules.get(property) : null;
	}

	@Override
	public void setPropertyRule(Property property, Rule rule)
	{
		if(this.propertyRules == null)
		{
			this.propertyRules = new LinkedHashMap<>();
		}
		this.propertyRules.put(property, rule);
	}

	public Property getPropertyByRule(Rule rule)
	{
		if(this.propertyRules != null)
		{
			for(Map.Entry<Property, Rule> entry : this.propertyRules.entrySet())
			{
				if(entry.getValue() == rule)
				{
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * A boolean flag rule read from the key named after the property, or null when it is absent.
	 */
	protected BooleanRule getBooleanPropertyRule(Property property, DataFormat object) throws RuleException
	{
		Object value = object.get(property.getName());
		if(value == null || value instanceof DataFormat)
		{
			return null;
		}
		return newBooleanPropertyRule(this, property, WAFCommonUtil.toBoolean(value));
	}

	static BooleanRule newBooleanPropertyRule(ValueRule parent, Property property, boolean value) throws RuleException
	{
		BooleanRule rule = new BooleanRule(parent.getRuleEngineManager(), parent, property.getName(), value);
		parent.setPropertyRule(property, rule);
		return rule;
	}

	protected void putBooleanProperty(Property property, BooleanRule rule, DataFormat data)
	{
		data.put(property.getName(), rule.getReference());
	}

	public RuleSet getCustomComponentsRule()
	{
		return customComponentsRule;
	}

	public boolean isSimpleRule()
	{
		return operator == OPERATOR.EQUAL_TO && !ignoreCase && reference instanceof String && componentRules == null;
	}

	public boolean isPatternRule()
	{
		return operator == OPERATOR.REGEX_MATCH && reference instanceof Pattern && componentRules == null;
	}

	@Override
	public Object getReference()
	{
		return reference;
	}

	@Override
	public OPERATOR getOperator()
	{
		return operator;
	}

	public boolean isIgnoreCase()
	{
		return ignoreCase;
	}

	public ReferenceFormat getFormat()
	{
		return format;
	}

	/**
	 * -1 when there is no lower bound.
	 */
	public int getMinLength()
	{
		return minLength != null ? minLength : -1;
	}

	/**
	 * Integer.MAX_VALUE when there is no upper bound: the bound is always checked.
	 */
	public int getMaxLength()
	{
		return maxLength != null ? maxLength : Integer.MAX_VALUE;
	}

	public TYPE getAssociatedType()
	{
		return associatedType != null ? associatedType : TYPE.STRING;
	}

	public List<Range> getRanges()
	{
		return ranges != null ? ranges : new ArrayList<>();
	}

	/**
	 * Comma separated "low-high" numeric ranges, both ends included.
	 */
	public void setRange(String range)
	{
		if(WAFCommonUtil.isValid(range))
		{
			ranges = new ArrayList<>();
			for(String bounds : range.split(","))
			{
				// The separator is the first '-' after the lower bound's own sign.
				int separator = bounds.indexOf('-', 1);
				ranges.add(new Range(new BigDecimal(bounds.substring(0, separator).trim()), new BigDecimal(bounds.substring(separator + 1).trim()), null));
			}
		}
	}

	/**
	 * Learning from the typed value the rule was made with: a learned rule for each learnable
	 * component that has a value.
	 */
	@Override
	public void create()
	{
		if(getReference() instanceof TypeDefinition)
		{
			TypeDefinition typeDef = (TypeDefinition) getReference();
			for(Component component : typeDef.getComponents().values())
			{
				ParsedObject value = typeDef.getParsedComponentValue(component);
				if(component.isAllowedForLearn() && value != null && value.hasValue())
				{
					setComponentRule(component, getRuleEngineManager().getRuleWithLearning(this, value.getValue()));
				}
			}
		}
	}

	/**
	 * Learning: a value the rule did not match widens it. A rule on one exact string becomes a rule
	 * on the list of the strings seen; other rules take no new value.
	 */
	@Override
	public void update(Object input)
	{
		Object value = input instanceof StringDefinition ? ((StringDefinition) input).getValue() : input;
		if(!(value instanceof String))
		{
			return;
		}
		if(isSimpleRule())
		{
			List<String> values = new ArrayList<>();
			values.add((String) reference);
			reference = values;
			operator = OPERATOR.IN;
			format = STRING_REFERENCE_FORMAT.LIST;
		}
		if(reference instanceof List && format == STRING_REFERENCE_FORMAT.LIST)
		{
			@SuppressWarnings("unchecked")
			List<String> values = (List<String>) reference;
			if(!values.contains(value))
			{
				values = new ArrayList<>(values);
				values.add((String) value);
				reference = values;
			}
			referenceText = String.join(",", values);
		}
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		data.put(TYPE_KEY, getAssociatedType().name());
		if(operator != null)
		{
			data.put(OPERATOR_KEY, operator.getName());
		}
		if(format != null)
		{
			data.put(FORMAT, format.getFormat());
		}
		if(referenceText != null)
		{
			data.put(VALUE, referenceText);
		}
		if(ignoreCase)
		{
			data.put(IGNORE_CASE, true);
		}
		if(minLength != null)
		{
			data.put(MIN_LENGTH, minLength);
		}
		if(maxLength != null)
		{
			data.put(MAX_LENGTH, maxLength);
		}
		if(range != null)
		{
			data.put(RANGE, range);
		}
		if(componentRules != null)
		{
			for(Map.Entry<Component, Rule> entry : componentRules.entrySet())
			{
				data.putChildViaFormat(entry.getKey().getName(), entry.getValue().getData(formatter));
			}
		}
		return data;
	}

	/**
	 * Self-typed builder, so builders of subclasses keep their own type while chaining.
	 */
	protected static class AbstractBuilder<R extends ValueRule, B extends AbstractBuilder<R, B>>
	{
		protected final R rule;

		protected AbstractBuilder(R rule) throws RuleException
		{
			this.rule = rule;
			this.rule.logicalOperator = LogicalOperator.AND;
		}

		@SuppressWarnings("unchecked")
		protected B self()
		{
			return (B) this;
		}

		public B operator(OPERATOR operator)
		{
			((ValueRule) rule).operator = operator;
			return self();
		}

		public B action(Action action)
		{
			if(rule.actions == null)
			{
				rule.actions = new ArrayList<>();
				rule.trueActions = new ArrayList<>();
				rule.falseActions = new ArrayList<>();
			}
			rule.addAction(action);
			return self();
		}

		protected void addComponentRule(Component component, Rule componentRule)
		{
			rule.addComponentRule(component, componentRule);
		}

		protected BooleanRule getBooleanPropertyRule(Property property, boolean value) throws RuleException
		{
			return newBooleanPropertyRule(rule, property, value);
		}

		public R build()
		{
			return rule;
		}
	}
}
