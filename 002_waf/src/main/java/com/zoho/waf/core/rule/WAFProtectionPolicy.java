/*
 * Extends the base policy with a required traffic direction and an optional mode, and also leaves
 * expired rules out of the compiled RuleSet. When built from a record, the base constructor runs
 * first and already reaches the overriding setRules; the traffic and mode strings are then parsed
 * into enums after upper-casing. getData adds both names to the base record, and the Builder can
 * copy an existing policy before changing it.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.function.Predicate;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class WAFProtectionPolicy extends WAFPolicy {
	private static final Logger LOGGER = Logger.getLogger(WAFProtectionPolicy.TRAFFIC.class.getName());

	public static final String TRAFFIC_TYPE = "TRAFFIC", MODE = "MODE";

	public enum TRAFFIC {
		INGRESS, EGRESS
	}

	private TRAFFIC trafficType;
	private Mode mode;

	public WAFProtectionPolicy(RuleEngineManager ruleEngineManager, DataFormat data)
			throws RuleException, PolicyException {
		super(ruleEngineManager, data);

		String trafficTypeAsString = data.getString(TRAFFIC_TYPE);
		// A missing traffic type is rejected like an unknown one, both with
		// INVALID_POLICY_TRAFFIC_TYPE, so a policy read from a record always has a direction.
		if (trafficTypeAsString == null) {
			LOGGER.log(Level.SEVERE, "Traffic type not provided");
			throw new PolicyException(PolicyErrorCode.INVALID_POLICY_TRAFFIC_TYPE);
		} else {
			try {
				// Upper-casing first lets "ingress" match INGRESS; the IllegalArgumentException
				// from valueOf is kept as the cause.
				trafficType = TRAFFIC.valueOf(StringUtil.toUpperCase(trafficTypeAsString));
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, "Invalid traffic type: {0}", trafficTypeAsString);
				throw new PolicyException(PolicyErrorCode.INVALID_POLICY_TRAFFIC_TYPE, e);
			}
		}

		/*
		 * Mode is optional.
		 */
		String modeAsString = data.getString(MODE);
		// Upper-cased first, as the traffic type; an unknown name throws PolicyException.
		if (modeAsString != null) {
			try {
				mode = Mode.valueOf(StringUtil.toUpperCase(modeAsString));
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, "Invalid mode: {0}", modeAsString);
				throw new PolicyException(PolicyErrorCode.INVALID_POLICY_MODE, e);
			}
		}
	}

	public WAFProtectionPolicy(RuleEngineManager ruleEngineManager, TRAFFIC traffic) {
		super(ruleEngineManager);
		trafficType = traffic;
	}

	/**
	 * When the record constructor has RULE children, this runs inside the base constructor before
	 * trafficType and mode are set, so it may use only inherited fields. A rule that is enabled
	 * but expired stays in rules but is left out of the RuleSet.
	 */
	@Override
	protected void setRules(Collection<Rule> rules) throws RuleException {
		this.rules = rules;
		Collection<Rule> enabledRules = rules.stream().filter(Rule::isEnabled).filter(Predicate.not(Rule::isExpired))
				.collect(Collectors.toList());
		ruleSet = new RuleComponentSet.Builder(ruleEngineManager).append(enabledRules).build();
	}

	public TRAFFIC getTrafficType() {
		return trafficType;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * The names written are the enum constants, which the record constructor upper-cases and
	 * parses back.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);

		if (getTrafficType() != null) {
			data.put(TRAFFIC_TYPE, trafficType.name());
		}
		if (getMode() != null) {
			data.put(MODE, getMode().name());
		}

		return data;
	}

	public static final class Builder extends AbstractBuilder<WAFProtectionPolicy, Builder> {
		private final WAFProtectionPolicy policy;

		public Builder(RuleEngineManager ruleEngineManager, TRAFFIC traffic) {
			this.policy = new WAFProtectionPolicy(ruleEngineManager, traffic);
		}

		/**
		 * Starts a new policy with the source's manager and direction and then copies the rest, so
		 * later builder calls change the copy and not the source.
		 */
		public Builder(WAFProtectionPolicy policy) {
			this.policy = new WAFProtectionPolicy(policy.ruleEngineManager, policy.getTrafficType());
			from(policy);
		}

		@Override
		protected void from(WAFProtectionPolicy policy) {
			super.from(policy);

			// Copies mode after the base fields, a null mode included.
			mode(policy.mode);
		}

		@Override
		protected WAFProtectionPolicy getPolicy() {
			return policy;
		}

		public Builder mode(Mode mode) {
			policy.mode = mode;
			return self();
		}
	}
}
