/*
 * Specialises the generic call protector for OS command strings by supplying the attack kind, the
 * block error code, two ways to tell whether a command is an attack, and factories that wrap a
 * finding in an OSCommandExecutionEvent. One finder checks whether the command text contains a
 * payload already detected at the request source. The other asks for taint records attached to the
 * command object itself. The event factories differ only in label ("Attack" or "Attempt") and in
 * outcome: no status before execution, SUCCESS after it, or an error message when execution
 * failed.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.CallAttackProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.OSCommandExecutionEvent;

import java.util.Collection;

public class OSCommandInjectionProtector extends CallAttackProtector<String, String, OSCommandExecutionEvent> {

	public OSCommandInjectionProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection) throws AttackProtectionException {
		// The taint tracker is handed up only when the agent has taint tracking enabled; otherwise
		// null is passed, so the base class receives no tracker.
		super(agentProxy.isAttackTaintEnabled()?agentProxy.getAttackTaintTracker():null, attackProtection);
	}

	@Override
	protected Attack getAttackType() {
		return Attack.OS_COMMAND_INJECTION;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.OS_COMMAND_INJECTION_ATTACK_BLOCKED;
	}

	@Override
	protected PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String command) {
		return new PayloadPresentStrategy<String>(getDetectedAttacksAtSource(), command) {

			@Override
			protected boolean resourceCarriesPayload(String command, String payload) {
				// Plain case-sensitive substring match: the command "ls; cat /etc/passwd" carries
				// the payload "cat /etc/passwd", while "CAT /etc/passwd" would not match it.
				return (command.contains(payload));
			}
		};
	}

	@Override
	protected AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String command) {
		return new AttackTaintStrategy<String>(command) {

			@Override
			protected Collection<AbstractAttack> getAttackTaintsFromResource(String command) {
				return getAttackTaintsFromObject(command);
			}
		};
	}

	@Override
	protected OSCommandExecutionEvent newAttackEventOnBeforeExecution(AbstractAttack attack, String command) {
		// Nothing has run yet, so the status is null; the cast is needed because a bare null would
		// fit both the status overload and the error-message overload.
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command, (OSCommandExecutionEvent.OS_COMMAND_EXECUTION_STATUS)null);
	}

	@Override
	protected OSCommandExecutionEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String command) {
		return new OSCommandExecutionEvent("OS Command Injection Attempt", attack, command,
				OSCommandExecutionEvent.OS_COMMAND_EXECUTION_STATUS.SUCCESS);
	}

	@Override
	protected OSCommandExecutionEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String command, String error) {
		// The error text is passed in place of a status, recording an attempt whose execution
		// failed.
		return new OSCommandExecutionEvent("OS Command Injection Attempt", attack, command, error);
	}

	@Override
	protected OSCommandExecutionEvent newAttackEventOnAfterExecution(AbstractAttack attack, String command) {
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command,
				OSCommandExecutionEvent.OS_COMMAND_EXECUTION_STATUS.SUCCESS);
	}

	@Override
	protected OSCommandExecutionEvent newAttackEventOnAfterExecution(AbstractAttack attack, String command, String error) {
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command, error);
	}
}
