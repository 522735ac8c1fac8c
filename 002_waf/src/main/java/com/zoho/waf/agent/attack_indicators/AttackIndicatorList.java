package com.zoho.waf.agent.attack_indicators;

import java.util.List;

/**
 * A list of attack indicators that a rule refers to by the list's name.
 */
public class AttackIndicatorList {
	private final List<String> attackIndicators;

	public AttackIndicatorList(List<String> attackIndicators) {
		this.attackIndicators = attackIndicators;
	}

	public List<String> getAttackIndicators() {
		return attackIndicators;
	}
}
