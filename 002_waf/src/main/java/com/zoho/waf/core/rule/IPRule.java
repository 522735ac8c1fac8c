/*
 * Holds a rule for an IP address value that adds seven boolean flag rules (malicious, proxy, tor,
 * anonymous, internal, trusted, bot) on top of ValueRule. initialize reads each flag from the
 * data, getPropertyRule returns them by IP_PROPERTY, and getData writes back the ones that are
 * set. setRange turns a text list of address ranges into numeric Range entries for IPv4 or IPv6
 * pairs.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.def.IPDefinition.IP_PROPERTY;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

public class IPRule extends ValueRule
{

	/**
	 * Flag sub-rules, null until initialize or a builder setter assigns them; getData skips the
	 * null ones.
	 */
	private BooleanRule malicious;
	private BooleanRule tor;
	private BooleanRule proxy;
	private BooleanRule anonymous;
	private BooleanRule bot;
	private BooleanRule internal;
	private BooleanRule trusted;

	public IPRule( RuleEngineManager ruleEngineManager ) throws RuleException
	{
		super( ruleEngineManager );
	}

	public IPRule( RuleEngineManager ruleEngineManager, Rule parent, String name, Object object ) throws RuleException
	{
		super( ruleEngineManager, parent, name, object );
	}

	public IPRule( RuleEngineManager ruleEngineManager, Rule parent, DataFormat object ) throws RuleException
	{
		super( ruleEngineManager, parent, object );
	}

	@Override
	protected void initialize( DataFormat object ) throws RuleException
	{
		// Superclass data is loaded first, then each flag is read through getBooleanPropertyRule
		// under its IP_PROPERTY key.
		super.initialize( object );

		this.malicious = getBooleanPropertyRule( IP_PROPERTY.MALICIOUS, object );
		this.proxy = getBooleanPropertyRule( IP_PROPERTY.PROXY, object );
		this.tor = getBooleanPropertyRule( IP_PROPERTY.TOR, object );
		this.anonymous = getBooleanPropertyRule( IP_PROPERTY.ANONYMOUS, object );

		this.internal = getBooleanPropertyRule( IP_PROPERTY.INTERNAL, object );
		this.trusted = getBooleanPropertyRule( IP_PROPERTY.TRUSTED, object );
		this.bot = getBooleanPropertyRule( IP_PROPERTY.BOT, object );
	}

	@Override
	public TYPE getAssociatedType()
	{
		return TYPE.IP;
	}

	public BooleanRule internal()
	{
		return internal;
	}

	public BooleanRule trusted()
	{
		return trusted;
	}

	public BooleanRule bot()
	{
		return bot;
	}

	public BooleanRule tor()
	{
		return tor;
	}

	public BooleanRule malicious()
	{
		return malicious;
	}

	public BooleanRule proxy()
	{
		return proxy;
	}

	/**
	 * Replaces ranges with a new list built from the text. Text that WAFCommonUtil.isValid rejects
	 * leaves the existing ranges untouched.
	 */
	@Override
	public void setRange( String range )
	{
		if( WAFCommonUtil.isValid( range ) )
		{
			// comma-separated "start-end" address pairs
			String[] rangeVal = range.split( "," );
			ranges = new ArrayList<>();
			for( int i = 0; i < rangeVal.length; i++ )
			{
				InetAddress endAddress = IPUtil.parseAddress( rangeVal[ i ].substring( rangeVal[ i ].indexOf('-') + 1 ).trim() );
				InetAddress startAddress = IPUtil.parseAddress( rangeVal[ i ].substring( 0, rangeVal[ i ].indexOf("-") ).trim() );

				// Both ends must be of the same address family; a pair that mixes IPv4 and IPv6
				// adds no Range and is skipped without error.
				if( startAddress instanceof Inet4Address && endAddress instanceof Inet4Address )
				{
					// IPv4 ends are converted from their 4-byte addresses to long values, while
					// IPv6 ends go through IPv6_TO_BIGINT.
					ranges.add( new Range( IPUtil.IPv4_TO_LONG( startAddress.getAddress() ), IPUtil.IPv4_TO_LONG( endAddress.getAddress() ), null ) );
				}
				else if( startAddress instanceof Inet6Address && endAddress instanceof Inet6Address )
				{
					ranges.add( new Range( IPUtil.IPv6_TO_BIGINT( startAddress.getAddress() ), IPUtil.IPv6_TO_BIGINT( endAddress.getAddress() ), null ) );
				}
			}
		}
	}

	/**
	 * Returns the flag rule for an IP_PROPERTY listed in the switch. Other properties, and any
	 * IP_PROPERTY not listed, go to the superclass.
	 */
	@Override
	public Rule getPropertyRule( Property property )
	{
		if( property instanceof IP_PROPERTY )
		{
			IP_PROPERTY IPProperty = (IP_PROPERTY)property;
			switch( IPProperty )
			{
				case ANONYMOUS:
					return anonymous;
				case BOT:
					return bot;
				case INTERNAL:
					return internal;
				case MALICIOUS:
					return malicious;
				case PROXY:
					return proxy;
				case TOR:
					return tor;
				case TRUSTED:
					return trusted;
			}
		}
		return super.getPropertyRule( property );
	}

	/**
	 * Adds each non-null flag through putBooleanProperty after the superclass data.
	 */
	@Override
	public DataFormat getData( FormatFactory formatter )
	{
		DataFormat data = super.getData( formatter );
		if( malicious != null )
		{
			putBooleanProperty( IP_PROPERTY.MALICIOUS, malicious, data );
		}
		if( proxy != null )
		{
			putBooleanProperty( IP_PROPERTY.PROXY, proxy, data );
		}
		if( tor != null )
		{
			putBooleanProperty( IP_PROPERTY.TOR, tor, data );
		}
		if( anonymous != null )
		{
			putBooleanProperty( IP_PROPERTY.ANONYMOUS, anonymous, data );
		}
		if( internal != null )
		{
			putBooleanProperty( IP_PROPERTY.INTERNAL, internal, data );
		}
		if( trusted != null )
		{
			putBooleanProperty( IP_PROPERTY.TRUSTED, trusted, data );
		}
		if( bot != null )
		{
			putBooleanProperty( IP_PROPERTY.BOT, bot, data );
		}

		return data;
	}

	/**
	 * Concrete builder that starts from an IPRule made with the manager-only constructor.
	 */
	public static final class Builder extends AbstractBuilder<IPRule, Builder>
	{
		public Builder( RuleEngineManager ruleEngineManager ) throws RuleException
		{
			super( new IPRule( ruleEngineManager ) );
		}
	}

	/**
	 * Each setter builds the flag's BooleanRule from a plain boolean and only stores it in the
	 * rule's private field.
	 */
	protected static class AbstractBuilder<R extends IPRule, B extends AbstractBuilder<R, B>> extends ValueRule.AbstractBuilder<R, B>
	{
		protected AbstractBuilder( R rule ) throws RuleException
		{
			super( rule );
		}

		public B malicious( boolean booleanValue ) throws RuleException
		{
			getRule().malicious = getBooleanPropertyRule( IP_PROPERTY.MALICIOUS, booleanValue );
			return self();
		}

		public B tor( boolean booleanValue ) throws RuleException
		{
			getRule().tor = getBooleanPropertyRule( IP_PROPERTY.TOR, booleanValue );
			return self();
		}

		public B proxy( boolean booleanValue ) throws RuleException
		{
			getRule().proxy = getBooleanPropertyRule( IP_PROPERTY.PROXY, booleanValue );
			return self();
		}

		public B bot( boolean booleanValue ) throws RuleException
		{
			getRule().bot = getBooleanPropertyRule( IP_PROPERTY.BOT, booleanValue );
			return self();
		}

		public B anonymous( boolean booleanValue ) throws RuleException
		{
			getRule().anonymous = getBooleanPropertyRule( IP_PROPERTY.ANONYMOUS, booleanValue );
			return self();
		}

		public B trusted( boolean booleanValue ) throws RuleException
		{
			getRule().trusted = getBooleanPropertyRule( IP_PROPERTY.TRUSTED, booleanValue );
			return self();
		}

		public B internal( boolean booleanValue ) throws RuleException
		{
			getRule().internal = getBooleanPropertyRule( IP_PROPERTY.INTERNAL, booleanValue );
			return self();
		}

		/**
		 * Returns the rule being built as an IPRule, so the setters can reach its private flag
		 * fields.
		 */
		protected IPRule getRule()
		{
			return rule;
		}
	}
}
