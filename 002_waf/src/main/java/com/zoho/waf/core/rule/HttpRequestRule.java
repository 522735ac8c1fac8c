/*
 * Holds a rule that matches an HTTP request through one sub-rule per request component (path,
 * method, remote IP, query string, domain, port, body, file, parameters, headers, cookies,
 * response), each kept in its own field. On load, initialize first lets the superclass build the
 * nested component rules through initComponentRules. A literal PATH or METHOD string, if present,
 * then replaces the nested rule for that component. setComponentRule and the builder setters write
 * the field and register the rule with addComponentRule, and getComponentRule reads the fields
 * back. getData writes out the same shape, and create fills the sub-rules by learning from an
 * HttpRequestDefinition reference.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition.HTTP_REQUEST_COMPONENT;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.regex.Pattern;

public class HttpRequestRule extends ValueRule
{
	private static final String DEFAULT_FALLBACK_METHOD = "get";

	/**
	 * Literal request path from the PATH key, or the regex source when pattern is true. It stays
	 * null when the path comes as a nested rule or through the builder, and getData then writes
	 * pathRule instead.
	 */
	private String path;
	/**
	 * True when the PATTERN key reads as true; getData writes the key back only when it is true,
	 * so a false flag leaves it out of the output.
	 */
	private boolean pattern;
	/**
	 * Compiled form of path, read from the regex ValueRule's reference; it is set only when
	 * PATTERN is true and PATH is present, and is null otherwise.
	 */
	private Pattern pathPattern;

	/**
	 * METHOD string kept in lower case, for example "POST" is stored as "post"; null when the data
	 * has no METHOD key.
	 */
	private String method;

	/**
	 * Component sub-rules; each is null until initComponentRules, setComponentRule, a builder
	 * setter or create assigns it.
	 */
	private Rule pathRule;
	private Rule domainRule;
	private Rule portRule;
	private Rule qsRule;
	private Rule methodRule;
	private Rule remoteIPRule;

	private Rule bodyRule;
	private Rule headerRule;
	private Rule responseRule;
	private Rule parameterRule;
	private Rule cookieRule;
	private Rule fileRule;

	public HttpRequestRule( RuleEngineManager ruleEngineManager, Rule parent, DataFormat object ) throws RuleException
	{
		super( ruleEngineManager, parent, object );
	}

	public HttpRequestRule( RuleEngineManager ruleEngineManager, Rule parent, String name, Object value ) throws RuleException
	{
		super( ruleEngineManager, parent, name, value );
	}

	/**
	 * Used by Builder; the components are then assigned through the builder setters.
	 */
	public HttpRequestRule( RuleEngineManager ruleEngineManager ) throws RuleException
	{
		super( ruleEngineManager );
	}

	/**
	 * Reads PATH, PATTERN and METHOD only after the superclass has loaded the value data and the
	 * nested component rules, so the literal strings override any nested PATH or METHOD rule.
	 */
	@Override
	protected void initialize( DataFormat object ) throws RuleException
	{
		super.initialize( object );
		path = object.getString( "PATH" );
		// getData writes PATTERN as a boolean and XML gives it as text; both read back.
		pattern = WAFCommonUtil.toBoolean( object.get( "PATTERN" ) );
		if( path != null )
		{
			// initComponentRules runs inside super.initialize, so a literal path replaces a nested
			// PATH rule. It is registered, so a rule component set indexes the rule by its path, or
			// by its pattern when PATTERN is set: the path is then matched as a regex.
			ValueRule literalPathRule;
			if( pattern )
			{
				// The regex rule is described as data, with REGEX_MATCH as its operator and the
				// path as its value, so that ValueRule builds it like any other rule. Its
				// reference is then cast to Pattern, for example PATH "/api/.*" with PATTERN true.
				DataFormat patternData = FormatFactory.JSON.newInstance();
				patternData.put( OPERATOR_KEY, OPERATOR.REGEX_MATCH.name() );
				patternData.put( VALUE, path );
				literalPathRule = new ValueRule( getRuleEngineManager(), this, patternData );
				pathPattern = (Pattern)literalPathRule.getReference();
			}
			else
			{
				// Without PATTERN the path becomes an unnamed plain value rule.
				literalPathRule = new ValueRule( getRuleEngineManager(), this, null, path );
			}
			// setComponentRule both stores pathRule and registers the rule, so the nested PATH
			// rule loaded earlier is overwritten.
			setComponentRule( HTTP_REQUEST_COMPONENT.PATH, literalPathRule );
		}
		method = object.getString( "METHOD" );

		if( method != null )
		{
			// Lowercasing gives "GET" and "get" the same stored string, the same rule and the same
			// serialized value.
			method = StringUtil.toLowerCase( method );
			setComponentRule( HTTP_REQUEST_COMPONENT.METHOD, new ValueRule( getRuleEngineManager(), this, null, method ) );
		}
	}

	/**
	 * Stores the rule that initComponentRule builds for each HTTP_REQUEST_COMPONENT. The switch
	 * only maps each component to its field, so a new component needs a case here and also in
	 * getComponentRule, setComponentRule and getData.
	 */
	@Override
	protected void initComponentRules( DataFormat object ) throws RuleException
	{
		super.initComponentRules( object );
		for( HTTP_REQUEST_COMPONENT component : HTTP_REQUEST_COMPONENT.values() )
		{
			switch( component )
			{
				case PATH:
				{
					pathRule = initComponentRule( HTTP_REQUEST_COMPONENT.PATH, object );
					break;
				}
				case METHOD:
				{
					methodRule = initComponentRule( HTTP_REQUEST_COMPONENT.METHOD, object );
					break;
				}
				case REMOTE_IP:
				{
					remoteIPRule = initComponentRule( HTTP_REQUEST_COMPONENT.REMOTE_IP, object );
					break;
				}
				case QUERY_STRING:
				{
					qsRule = initComponentRule( HTTP_REQUEST_COMPONENT.QUERY_STRING, object );
					break;
				}
				case DOMAIN:
				{
					domainRule = initComponentRule( HTTP_REQUEST_COMPONENT.DOMAIN, object );
					break;
				}
				case PORT:
				{
					portRule = initComponentRule( HTTP_REQUEST_COMPONENT.PORT, object );
					break;
				}
				case BODY:
				{
					bodyRule = initComponentRule( HTTP_REQUEST_COMPONENT.BODY, object );
					break;
				}
				case FILE:
				{
					fileRule = initComponentRule( HTTP_REQUEST_COMPONENT.FILE, object );
					break;
				}
				case PARAM:
				{
					parameterRule = initComponentRule( HTTP_REQUEST_COMPONENT.PARAM, object );
					break;
				}
				case HEADER:
				{
					headerRule = initComponentRule( HTTP_REQUEST_COMPONENT.HEADER, object );
					break;
				}
				case COOKIE:
				{
					cookieRule = initComponentRule( HTTP_REQUEST_COMPONENT.COOKIE, object );
					break;
				}
				case RESPONSE:
				{
					responseRule = initComponentRule( HTTP_REQUEST_COMPONENT.RESPONSE, object );
					break;
				}
			}
		}
	}

	/**
	 * Returns the literal PATH string, or null when the path was given as a nested rule.
	 */
	public String getRequestURI()
	{
		return path;
	}

	public Rule getPathRule()
	{
		return pathRule;
	}

	/**
	 * Returns the lowercased METHOD string, or null when none was given.
	 */
	public String getMethod()
	{
		return method;
	}

	public Rule getDomainRule()
	{
		return domainRule;
	}

	public Rule getMethodRule()
	{
		return methodRule;
	}

	public Rule getHeaderRule()
	{
		return headerRule;
	}

	public Rule getCookieRule()
	{
		return cookieRule;
	}

	public Rule getParameterRule()
	{
		return parameterRule;
	}

	public Rule getBodyRule()
	{
		return bodyRule;
	}

	public Rule getFileRule()
	{
		return fileRule;
	}

	public boolean isPattern()
	{
		return pattern;
	}

	public Pattern getPathPattern()
	{
		return pathPattern;
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.HTTP_REQUEST;
	}

	/**
	 * Maps a request component to its field; any other Component type returns null without
	 * consulting the superclass.
	 */
	@Override
	public Rule getComponentRule( Component component )
	{
		if( component instanceof HTTP_REQUEST_COMPONENT )
		{
			HTTP_REQUEST_COMPONENT httpRequestComponent = (HTTP_REQUEST_COMPONENT)component;
			switch( httpRequestComponent )
			{
				case PATH:
				{
					return pathRule;
				}
				case METHOD:
				{
					return methodRule;
				}
				case REMOTE_IP:
				{
					return remoteIPRule;
				}
				case QUERY_STRING:
				{
					return qsRule;
				}
				case DOMAIN:
				{
					return domainRule;
				}
				case PORT:
				{
					return portRule;
				}
				case BODY:
				{
					return bodyRule;
				}
				case FILE:
				{
					return fileRule;
				}
				case PARAM:
				{
					return parameterRule;
				}
				case HEADER:
				{
					return headerRule;
				}
				case COOKIE:
				{
					return cookieRule;
				}
				case RESPONSE:
				{
					return responseRule;
				}
			}
		}
		return null;
	}

	/**
	 * Stores the rule in the matching field and then registers it through addComponentRule. A
	 * Component that is not an HTTP_REQUEST_COMPONENT is ignored, so neither step happens.
	 */
	@Override
	public void setComponentRule( Component component, Rule subComponentRule )
	{
		if( component instanceof HTTP_REQUEST_COMPONENT )
		{
			HTTP_REQUEST_COMPONENT httpRequestComponent = (HTTP_REQUEST_COMPONENT)component;
			switch( httpRequestComponent )
			{
				case PATH:
				{
					pathRule = subComponentRule;
					break;
				}
				case METHOD:
				{
					methodRule = subComponentRule;
					break;
				}
				case REMOTE_IP:
				{
					remoteIPRule = subComponentRule;
					break;
				}
				case QUERY_STRING:
				{
					qsRule = subComponentRule;
					break;
				}
				case DOMAIN:
				{
					domainRule = subComponentRule;
					break;
				}
				case PORT:
				{
					portRule = subComponentRule;
					break;
				}
				case BODY:
				{
					bodyRule = subComponentRule;
					break;
				}
				case FILE:
				{
					fileRule = subComponentRule;
					break;
				}
				case PARAM:
				{
					parameterRule = subComponentRule;
					break;
				}
				case HEADER:
				{
					headerRule = subComponentRule;
					break;
				}
				case COOKIE:
				{
					cookieRule = subComponentRule;
					break;
				}
				case RESPONSE:
				{
					responseRule = subComponentRule;
					break;
				}
			}
			addComponentRule( httpRequestComponent, subComponentRule );
		}
	}

	/**
	 * Serializes the superclass data and then adds one entry for each set component, in enum
	 * order.
	 */
	@Override
	public DataFormat getData( FormatFactory format )
	{
		DataFormat ro = super.getData( format );
		if(pattern) {
			ro.put( "PATTERN", true);
		}
		for( HTTP_REQUEST_COMPONENT component : HTTP_REQUEST_COMPONENT.values() )
		{
			switch( component )
			{
				case PATH:
				{
					// Checked before pathRule because a literal path also sets pathRule. Writing
					// the plain string lets initialize rebuild that rule on reload, together with
					// PATTERN.
					if( path != null )
					{
						ro.put( HTTP_REQUEST_COMPONENT.PATH.name(), path );
					}
					else if( pathRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.PATH.getName(), pathRule.getData( format ) );
					}
					break;
				}
				case METHOD:
				{
					// Same priority as PATH: the lowercased literal wins over the ValueRule that
					// initialize built from it.
					if( method != null )
					{
						ro.put( "METHOD", method );
					}
					else if( methodRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.METHOD.getName(), methodRule.getData( format ) );
					}
					break;
				}
				case REMOTE_IP:
				{
					// A component without a rule is left out of the output rather than written as
					// null.
					if( remoteIPRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.REMOTE_IP.getName(), remoteIPRule.getData( format ) );
					}
					break;
				}
				case QUERY_STRING:
				{
					if( qsRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.QUERY_STRING.getName(), qsRule.getData( format ) );
					}
					break;
				}
				case DOMAIN:
				{
					if( domainRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.DOMAIN.getName(), domainRule.getData( format ) );
					}
					break;
				}
				case PORT:
				{
					if( portRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.PORT.getName(), portRule.getData( format ) );
					}
					break;
				}
				case BODY:
				{
					if( bodyRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.BODY.getName(), bodyRule.getData( format ) );
					}
					break;
				}
				case FILE:
				{
					if( fileRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.FILE.getName(), fileRule.getData( format ) );
					}
					break;
				}
				case PARAM:
				{
					if( parameterRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.PARAM.getName(), parameterRule.getData( format ) );
					}
					break;
				}
				case HEADER:
				{
					if( headerRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.HEADER.getName(), headerRule.getData( format ) );
					}
					break;
				}
				case COOKIE:
				{
					if( cookieRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.COOKIE.getName(), cookieRule.getData( format ) );
					}
					break;
				}
				case RESPONSE:
				{
					if( responseRule != null )
					{
						ro.putChildViaFormat( HTTP_REQUEST_COMPONENT.RESPONSE.getName(), responseRule.getData( format ) );
					}
					break;
				}
			}
		}
		return ro;
	}

	/**
	 * Fills sub-rules from an HttpRequestDefinition reference; any other reference leaves the rule
	 * unchanged.
	 */
	@Override
	public void create()
	{
		if( getReference() instanceof HttpRequestDefinition )
		{
			HttpRequestDefinition typedef = (HttpRequestDefinition)getReference();
			for( Property property : typedef.getProperties().values() )
			{
				// Only properties that are allowed for learning and have a non-null value get a
				// learned rule from the manager.
				if( property.isAllowedForLearn() )
				{
					Object propertyObject = typedef.getProperty( property );
					if( propertyObject != null )
					{
						Rule propertyRule = getRuleEngineManager().getRuleWithLearning( this, propertyObject );
						setPropertyRule( property, propertyRule );
					}
				}
			}

			for( Component component : typedef.getComponents().values() )
			{
				// The parsed value of each component decides whether a learned rule is made and
				// whether the value is marked as validated.
				Object componentValue = typedef.getParsedComponentValue( component ).getValue();
				if( componentValue != null )
				{
					if( component.isAllowedForLearn() && componentValue != null )
					{
						Rule componentRule = getRuleEngineManager().getRuleWithLearning( this, componentValue );
						// Goes through setComponentRule, so the learned rule lands in its field
						// and is registered.
						setComponentRule( component, componentRule );
					}
					// Runs for components that are not learnable too, so every non-null parsed
					// value is marked as validated in the definition.
					typedef.setValidatedComponentValue( component, componentValue );
				}
			}
		}
	}

	/**
	 * Concrete builder that starts from an empty HttpRequestRule made with the manager-only
	 * constructor.
	 */
	public static final class Builder extends AbstractBuilder<HttpRequestRule, Builder>
	{
		public Builder( RuleEngineManager ruleEngineManager ) throws RuleException
		{
			super( new HttpRequestRule( ruleEngineManager ) );
		}
	}

	/**
	 * Self-typed builder base, so builders for subclasses of HttpRequestRule reuse these setters
	 * and still get their own builder type back from self().
	 */
	protected static class AbstractBuilder<R extends HttpRequestRule, B extends AbstractBuilder<R, B>> extends ValueRule.AbstractBuilder<R, B>
	{
		protected AbstractBuilder( R rule ) throws RuleException
		{
			super( rule );
		}

		/**
		 * Each setter writes the private field directly and registers the rule, as
		 * setComponentRule does. path and method stay null, so getData writes these components as
		 * nested rules.
		 */
		public B domain( Rule domainRule )
		{
			getRule().domainRule = domainRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.DOMAIN, domainRule );
			return self();
		}

		public B path( Rule pathRule )
		{
			getRule().pathRule = pathRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.PATH, pathRule );
			return self();
		}

		public B method( Rule methodRule )
		{
			getRule().methodRule = methodRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.METHOD, methodRule );
			return self();
		}

		public B remoteIP( Rule remoteIPRule )
		{
			getRule().remoteIPRule = remoteIPRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.REMOTE_IP, remoteIPRule );
			return self();
		}

		public B port( Rule portRule )
		{
			getRule().portRule = portRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.PORT, portRule );
			return self();
		}

		public B body( Rule bodyRule )
		{
			getRule().bodyRule = bodyRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.BODY, bodyRule );
			return self();
		}

		public B file( Rule fileRule )
		{
			getRule().fileRule = fileRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.FILE, fileRule );
			return self();
		}

		public B param( Rule paramRule )
		{
			getRule().parameterRule = paramRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.PARAM, paramRule );
			return self();
		}

		public B header( Rule headerRule )
		{
			getRule().headerRule = headerRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.HEADER, headerRule );
			return self();
		}

		public B cookie( Rule cookieRule )
		{
			getRule().cookieRule = cookieRule;
			addComponentRule( HTTP_REQUEST_COMPONENT.COOKIE, cookieRule );
			return self();
		}

		/**
		 * Returns the rule being built as an HttpRequestRule, which the setters use to reach its
		 * private fields.
		 */
		protected HttpRequestRule getRule()
		{
			return rule;
		}
	}
}
