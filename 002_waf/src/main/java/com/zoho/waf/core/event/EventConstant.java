/*
 * Defines the event fields that WAF events read and write, tagging each with its value type, the
 * contexts it belongs to, whether it can be grouped by, whether it can be resolved, and, for some
 * fields, a parent field. getName supplies the key under which a field is stored, falling back to
 * the constant's own name when no explicit one is given.
 */
package com.zoho.waf.core.event;

public class EventConstant
{
	/**
	 * Groups that say which kind of event a field is used in; each field constant below lists
	 * exactly one.
	 */
	public enum EventFieldContext
	{
		COMMON, HTTP_REQUEST, COUNT, PHISHING
	}

	/**
	 * Value types a field can hold; as with context, each constant below carries a one-element
	 * array of these.
	 */
	public enum EventFieldType
	{
		STRING, LONG, INTEGER, IP, URL, USER_AGENT, USER, JSON_OBJECT, JSON_ARRAY
	}

	public enum EventField
	{

		/**
		 * Constructor arguments after type and context are, in order, isGroupBy, parentField and
		 * isResolvable, with an optional leading name string; omitted ones default to false, null
		 * and false. A parentField must name a constant declared earlier in this list, since Java
		 * rejects a forward reference to a later enum constant here; REMOTE_IP_COUNTRY,
		 * REMOTE_IP_TYPE, USER_AGENT_TYPE and USET_AGENT_JSON refer back to REMOTE_IP and
		 * USER_AGENT this way.
		 */
		NAME(EventFieldType.STRING, EventFieldContext.COMMON, true), TYPE(EventFieldType.STRING, EventFieldContext.COMMON, true), SCORE(EventFieldType.INTEGER, EventFieldContext.COMMON, true), SEVERITY(EventFieldType.STRING, EventFieldContext.COMMON,
				true), CREATED_TIME(EventFieldType.STRING, EventFieldContext.COMMON, false), HOST_IP_ADDRESS(EventFieldType.STRING, EventFieldContext.COMMON), RULE_NAME(EventFieldType.STRING, EventFieldContext.COMMON,
						true), RULE_ID(EventFieldType.LONG, EventFieldContext.COMMON, true), LOG_SERVICE_NAME(EventFieldType.STRING, EventFieldContext.COMMON, true), SERVICE_NAME("SERVICE", EventFieldType.STRING, EventFieldContext.COMMON,
								true), SOURCE(EventFieldType.STRING, EventFieldContext.COMMON, true), PATH(EventFieldType.STRING, EventFieldContext.HTTP_REQUEST, true), METHOD(EventFieldType.STRING, EventFieldContext.HTTP_REQUEST,
										true), STATUS(EventFieldType.INTEGER, EventFieldContext.HTTP_REQUEST, true), REMOTE_IP(EventFieldType.IP, EventFieldContext.HTTP_REQUEST, true, null, true), PARAMS(
												EventFieldType.JSON_ARRAY, EventFieldContext.HTTP_REQUEST), USER_AGENT(EventFieldType.USER_AGENT, EventFieldContext.HTTP_REQUEST, true, null, true), REFERER(EventFieldType.URL,
														EventFieldContext.HTTP_REQUEST, false, null, true), HOST(EventFieldType.STRING, EventFieldContext.HTTP_REQUEST, true), FILES(EventFieldType.JSON_ARRAY, EventFieldContext.HTTP_REQUEST,
																false), REMOTE_IP_COUNTRY("_R_REMOTE_IP_COUNTRY", EventFieldType.STRING, EventFieldContext.HTTP_REQUEST, true, REMOTE_IP), REMOTE_IP_TYPE("_R_REMOTE_IP_TYPE",
																		EventFieldType.STRING, EventFieldContext.HTTP_REQUEST, true, REMOTE_IP), REQUEST_HEADERS(EventFieldType.JSON_ARRAY, EventFieldContext.HTTP_REQUEST), RESPONSE_HEADERS(
																				EventFieldType.JSON_ARRAY, EventFieldContext.HTTP_REQUEST), USER_AGENT_TYPE("_R_USER_AGENT_TYPE", EventFieldType.STRING, EventFieldContext.HTTP_REQUEST, true, USER_AGENT), USET_AGENT_JSON(
																						"_R_USER_AGENT_JSON", EventFieldType.JSON_OBJECT, EventFieldContext.HTTP_REQUEST, false, USER_AGENT), ZAID(EventFieldType.LONG, EventFieldContext.HTTP_REQUEST, true), ZOID(
																								EventFieldType.LONG, EventFieldContext.HTTP_REQUEST, true), ZUID(EventFieldType.USER, EventFieldContext.HTTP_REQUEST, true, null, true), WAF_STATUS("_C_ZSEC_WAF_STATUS",
																										EventFieldType.STRING, EventFieldContext.HTTP_REQUEST, true), ZL_HOST("EVENT_HOST", EventFieldType.STRING, EventFieldContext.HTTP_REQUEST, true), ZL_GROUP_NAME(
																												"EVENT_GROUP_NAME", EventFieldType.STRING, EventFieldContext.HTTP_REQUEST, true), REQ_ID(EventFieldType.LONG, EventFieldContext.HTTP_REQUEST), ZL_TIMESTAMP(
																														"_ZL_TIMESTAMP", EventFieldType.STRING, EventFieldContext.HTTP_REQUEST), REQUEST_URI(EventFieldType.STRING, EventFieldContext.HTTP_REQUEST), INPUT_KEY(
																																EventFieldType.JSON_OBJECT, EventFieldContext.COUNT), INPUT_KEY_HASH(EventFieldType.STRING, EventFieldContext.COUNT), INPUT_KEY_COMPONENT(EventFieldType.STRING,
																																		EventFieldContext.COUNT), COUNT(EventFieldType.STRING, EventFieldContext.COUNT), START_TIME(EventFieldType.STRING,
																																				EventFieldContext.COUNT), START_TIME_IN_MILLI(EventFieldType.STRING, EventFieldContext.COUNT), TIME_FRAME(
																																						EventFieldType.LONG, EventFieldContext.COUNT), SCOPE(EventFieldType.STRING, EventFieldContext.COUNT), CONFIDENCE(
																																								EventFieldType.STRING, EventFieldContext.PHISHING), RESULT(EventFieldType.JSON_OBJECT, EventFieldContext.PHISHING), ATTACK(
																																										EventFieldType.STRING, EventFieldContext.COMMON), PROTOCOL(EventFieldType.STRING, EventFieldContext.HTTP_REQUEST), APP_API_ID(EventFieldType.LONG,
																																											EventFieldContext.HTTP_REQUEST), ACTION_PARAM_NAME(EventFieldType.STRING, EventFieldContext.HTTP_REQUEST), ACTION_PARAM_VALUE(EventFieldType.STRING,
																																												EventFieldContext.HTTP_REQUEST), OS_COMMAND(EventFieldType.STRING, EventFieldContext.HTTP_REQUEST), OS_COMMAND_EXECUTION_STATUS(EventFieldType.STRING,
																																													EventFieldContext.HTTP_REQUEST), OS_COMMAND_EXECUTION_ERROR(EventFieldType.STRING, EventFieldContext.HTTP_REQUEST);

		/**
		 * Null for most constants; getName then uses name() instead.
		 */
		private String name;
		/**
		 * The arrays are returned as held by getType and getContext, so writing into them alters
		 * the single shared constant for every caller.
		 */
		private EventFieldType[] type;
		private EventFieldContext[] context;
		/**
		 * Boxed but always assigned from a primitive boolean, so never null.
		 */
		private Boolean isGroupBy;
		private Boolean isResolvable;
		
		/**
		 * Non-null only for the four constants built with a parent, such as REMOTE_IP_COUNTRY with
		 * REMOTE_IP.
		 */
		private EventField parentField;

		// Fields without an explicit name fall back to the constant's name in getName()
		private EventField(EventFieldType type, EventFieldContext context)
		{
			this(null, new EventFieldType[] { type }, new EventFieldContext[] { context }, false, null, false);
		}

		private EventField(EventFieldType type, EventFieldContext context, boolean isGroupBy)
		{
			this(null, new EventFieldType[] { type }, new EventFieldContext[] { context }, isGroupBy, null, false);
		}
		
		private EventField(EventFieldType type, EventFieldContext context, boolean isGroupBy, EventField parentField)
		{
			this(null, new EventFieldType[] { type }, new EventFieldContext[] { context }, isGroupBy, parentField, false);
		}
		
		/**
		 * Used by REMOTE_IP, USER_AGENT, REFERER and ZUID, which pass a null parent only to reach
		 * the isResolvable flag; these four are the only constants whose isResolvable is true.
		 */
		private EventField(EventFieldType type, EventFieldContext context, boolean isGroupBy, EventField parentField, boolean isResolvable)
		{
			this(null, new EventFieldType[] { type }, new EventFieldContext[] { context }, isGroupBy, parentField, isResolvable);
		}
		
		/**
		 * Named variants store the given key instead of the constant's name, as SERVICE_NAME does
		 * with "SERVICE".
		 */
		private EventField(String name, EventFieldType type, EventFieldContext context)
		{
			this(name, new EventFieldType[] { type }, new EventFieldContext[] { context }, false, null, false);
		}
		
		private EventField(String name, EventFieldType type, EventFieldContext context, boolean isGroupBy)
		{
			this(name, new EventFieldType[] { type }, new EventFieldContext[] { context }, isGroupBy, null, false);
		}

		private EventField(String name, EventFieldType type, EventFieldContext context, boolean isGroupBy, EventField parentField)
		{
			this(name, new EventFieldType[] { type }, new EventFieldContext[] { context }, isGroupBy, parentField, false);
		}

		private EventField(String name, EventFieldType type, EventFieldContext context, boolean isGroupBy, EventField parentField, boolean isResolvable)
		{
			this(name, new EventFieldType[] { type }, new EventFieldContext[] { context }, isGroupBy, parentField, isResolvable);
		}
		
		/**
		 * The array-taking forms take types and contexts as given, and the four-argument one
		 * reaches the full constructor by way of the five-argument one.
		 */
		private EventField(String name, EventFieldType[] type, EventFieldContext[] context)
		{
			this(name, type, context, false, null, false);
		}

		private EventField(String name, EventFieldType[] type, EventFieldContext[] context, boolean isGroupBy)
		{
			this(name, type, context, isGroupBy, null);
		}

		private EventField(String name, EventFieldType[] type, EventFieldContext[] context, boolean isGroupBy, EventField parentField)
		{
			this(name, type, context, isGroupBy, parentField, false);
		}

		/**
		 * Every other constructor ends here; the arrays are stored as passed, with no copy or
		 * check.
		 */
		private EventField(String name, EventFieldType[] type, EventFieldContext[] context, boolean isGroupBy, EventField parentField, boolean isResolvable)
		{
			this.name = name;
			this.type = type;
			this.context = context;
			this.isGroupBy = isGroupBy;
			this.parentField = parentField;
			this.isResolvable = isResolvable;
		}

		/**
		 * For example NAME returns "NAME", while SERVICE_NAME returns "SERVICE" and ZL_HOST
		 * returns "EVENT_HOST".
		 */
		public String getName()
		{
			if (this.name == null)
			{
				return name();
			}

			return this.name;
		}

		public EventFieldType[] getType()
		{
			return this.type;
		}
		
		public EventField getParentField()
		{
			return parentField;
		}

		public EventFieldContext[] getContext()
		{
			return this.context;
		}
		
		public Boolean getIsGroupBy()
		{
			return this.isGroupBy;
		}
		
		public Boolean getIsResolvable()
		{
			return this.isResolvable;
		}

	}
}
