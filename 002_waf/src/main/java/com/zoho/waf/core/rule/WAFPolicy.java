/*
 * Holds a named, switchable policy, built either from a DataFormat record or through a fluent
 * builder, and keeps two views of its rules: the full collection as given and a RuleSet compiled
 * from the enabled ones only. When a record is read, the constructor passes each RULE child to
 * ruleEngineManager through initRules, and setRules then stores the list and compiles the set.
 * getData writes the record back out. Builders create the policy up front and change it in place,
 * so build() returns that same instance.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

public class WAFPolicy {
	/**
	 * Keys used both to read the record in the constructor and to write it in getData.
	 */
	public static final String POLICY_AUTO_ID = "POLICY_AUTO_ID", NAME = "NAME", ENABLED = "ENABLED", RULE = "RULE";

	protected RuleEngineManager ruleEngineManager;

	/**
	 * -1 marks a policy with no id yet; getData leaves POLICY_AUTO_ID out while it holds that
	 * value.
	 */
	protected long policyAutoId = -1;
	protected String name;
	protected boolean enabled;

	/**
	 * Every rule, disabled ones included; ruleSet holds only what setRules let through. Both stay
	 * null until rules are set.
	 */
	protected Collection<Rule> rules;

	protected RuleSet ruleSet;

	public WAFPolicy(RuleEngineManager ruleEngineManager, DataFormat data) throws RuleException, PolicyException {
		this.ruleEngineManager = ruleEngineManager;

		policyAutoId = WAFCommonUtil.toLong(data.get(POLICY_AUTO_ID));
		name = data.getString(NAME);
		enabled = WAFCommonUtil.toBoolean(data.get(ENABLED));

		Collection<DataFormat> ruleDataCollection = data.getAllChildAsFormat(RULE);

		// Without RULE children initRules is skipped, so rules and ruleSet stay null rather than
		// empty.
		if (ruleDataCollection != null) {
			initRules(ruleDataCollection);
		}
	}

	public WAFPolicy(RuleEngineManager ruleEngineManager) {
		this.ruleEngineManager = ruleEngineManager;
	}

	protected void initRules(Collection<DataFormat> ruleDataCollection) throws RuleException {
		if (ruleDataCollection != null) {
			Collection<Rule> rules = new ArrayList<>(ruleDataCollection.size());
			for (DataFormat ruleData : ruleDataCollection) {
				rules.add(ruleEngineManager.getRuleInstance(ruleData));
			}
			setRules(rules);
		}
	}

	/**
	 * Also reached from the record constructor when RULE children exist, so an override runs
	 * before the subclass's own fields are assigned. With rules A (enabled) and B (disabled) this
	 * gives rules=[A,B] and a RuleSet built from [A].
	 */
	protected void setRules(Collection<Rule> rules) throws RuleException {
		this.rules = rules;
		Collection<Rule> enabledRules = rules.stream().filter(Rule::isEnabled).collect(Collectors.toList());
		ruleSet = new RuleComponentSet.Builder(ruleEngineManager).append(enabledRules).build();
	}

	public long getPolicyAutoId() {
		return policyAutoId;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Collection<Rule> getRules() {
		return rules;
	}

	public RuleSet getRuleSet() {
		return ruleSet;
	}

	/**
	 * Writes every rule, disabled ones too, so reading the result back through the constructor
	 * restores the same rule list; RULE is left out when rules is null.
	 */
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();

		if (policyAutoId != -1) {
			data.put(POLICY_AUTO_ID, policyAutoId);
		}
		data.put(NAME, getName());
		data.put(ENABLED, isEnabled());
		if (getRules() != null) {
			Collection<Rule> rules = getRules();
			Collection<DataFormat> ruleDatas = new ArrayList<>(rules.size());
			for (Rule rule : rules) {
				ruleDatas.add(rule.getData(formatter));
			}
			data.putChildViaFormat(RULE, ruleDatas);
		}

		return data;
	}

	/**
	 * No setter exposes enabled, so a policy built here stays disabled unless from() copies the
	 * flag.
	 */
	public static final class Builder extends AbstractBuilder<WAFPolicy, Builder> {
		private WAFPolicy policy;

		public Builder(RuleEngineManager ruleEngineManager) throws RuleException {
			this.policy = new WAFPolicy(ruleEngineManager);
		}

		@Override
		protected WAFPolicy getPolicy() {
			return policy;
		}
	}

	protected static abstract class AbstractBuilder<P extends WAFPolicy, B extends AbstractBuilder<P, B>>
			implements PolicyBuilder<P, B> {
		/**
		 * Takes the source's built RuleSet as it is instead of filtering its rule list again, and
		 * its rule list with the disabled rules the RuleSet leaves out.
		 */
		protected void from(P policy) {
			id(policy.policyAutoId);
			name(policy.name);
			getPolicy().enabled = policy.enabled;
			if (policy.ruleSet != null) {
				rules(policy.ruleSet);
				getPolicy().rules = policy.rules;
			}
		}

		protected abstract P getPolicy();

		@SuppressWarnings("unchecked")
		public B id(long policyAutoId) {
			getPolicy().policyAutoId = policyAutoId;
			return (B) this;
		}

		@SuppressWarnings("unchecked")
		public B name(String name) {
			getPolicy().name = name;
			return (B) this;
		}

		@SuppressWarnings("unchecked")
		public B rules(Collection<Rule> rules) throws RuleException {
			getPolicy().setRules(rules);
			return (B) this;
		}

		/**
		 * Takes an already built set as it is: rules becomes the set's own rule list, so it holds
		 * only what that set contains.
		 */
		@SuppressWarnings("unchecked")
		public B rules(RuleSet ruleSet) {
			getPolicy().rules = ruleSet.getRules();
			getPolicy().ruleSet = ruleSet;
			return (B) this;
		}

		/**
		 * Returns the instance the builder has been changing all along; setter calls after build()
		 * change that same policy.
		 */
		@Override
		public P build() {
			return getPolicy();
		}

		@SuppressWarnings("unchecked")
		protected B self() {
			return (B) this;
		}
	}
	
	public interface PolicyBuilder<R extends WAFPolicy, B extends PolicyBuilder<R, B>> {

		R build();
	}
}
