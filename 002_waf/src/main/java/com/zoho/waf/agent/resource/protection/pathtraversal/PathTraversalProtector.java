/*
 * Specialises the resource protector for file path strings: it names the path-traversal attack and
 * its block error code, and finds attacks in a path either by matching against payloads detected
 * at the request source or from taint records on the path object. It then builds a
 * FileResourceAccessEvent for each stage, labelled "Attack" or "Attempt", with a null status
 * before access, SUCCESS after it, or an error message on failure. The whole agent proxy goes to
 * the base class rather than a tracker chosen here.
 */
package com.zoho.waf.agent.resource.protection.pathtraversal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtector;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.FileResourceAccessEvent;
import com.zoho.waf.core.event.resource.ResourceAccessEvent;

import java.util.Collection;

public class PathTraversalProtector extends ResourceAttackProtector<String, String> {

	public PathTraversalProtector(WAFAgentProxy agentProxy, ResourceAttackProtection attackProtection)
			throws AttackProtectionException {
		super(agentProxy, attackProtection);
	}

	@Override
	protected Attack getAttackType() {
		return Attack.PATH_TRAVERSAL;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED;
	}

	@Override
	protected PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String path) {

		return new PayloadPresentStrategy<String>(getDetectedAttacksAtSource(), path) {

			@Override
			protected boolean resourceCarriesPayload(String path, String payload) {
				// Raw case-sensitive match with no path normalisation: "/app/../../etc/passwd"
				// carries the payload "../../etc/passwd", but a payload differing in case or
				// encoding from the path text does not match.
				if (path.contains(payload)) {
					return true;
				}
				return false;
			}
		};

	}

	@Override
	protected AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String path) {
		return new AttackTaintStrategy<String>(path) {

			@Override
			protected Collection<AbstractAttack> getAttackTaintsFromResource(String resource) {
				// Taint is looked up on the path string object itself, not on any file it names.
				return getAttackTaintsFromObject(resource);
			}
		};
	}

	@Override
	protected FileResourceAccessEvent newAttackEventOnBeforeExecution(AbstractAttack attack, String path) {
		// The cast selects the status constructor; a null status marks an event raised before the
		// file is accessed.
		return new FileResourceAccessEvent("Path Traversal Attack", attack, path,
				(ResourceAccessEvent.RESOURCE_ACCESS_STATUS) null);
	}

	@Override
	protected FileResourceAccessEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String path) {
		return new FileResourceAccessEvent("Path Traversal Attempt", attack, path,
				ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
	}

	@Override
	protected FileResourceAccessEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String path,
			String errorMessage) {
		// The message is stored in place of a status, recording an attempt whose access failed.
		return new FileResourceAccessEvent("Path Traversal Attempt", attack, path, errorMessage);
	}

	@Override
	protected FileResourceAccessEvent newAttackEventOnAfterExecution(AbstractAttack attack, String path) {
		return new FileResourceAccessEvent("Path Traversal Attack", attack, path,
				ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
	}

	@Override
	protected FileResourceAccessEvent newAttackEventOnAfterExecution(AbstractAttack attack, String path,
			String errorMessage) {
		// Same as the attempt variant above, but labelled as an attack.
		return new FileResourceAccessEvent("Path Traversal Attack", attack, path, errorMessage);
	}

}
