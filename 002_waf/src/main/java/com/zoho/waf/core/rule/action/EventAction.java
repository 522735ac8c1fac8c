/*
 * Turns a rule match on an HTTP request into an event and passes it to the shared event queue. It
 * does nothing while the queue is not running. An event is made only for a TypeDefinition input
 * checked by a ValueRule whose associated type is HTTP_REQUEST; every other case returns without
 * doing anything.
 */
package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.event.WAFEventQueue;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.event.rule.WAFHttpRequestRuleEvent;
import com.zoho.waf.core.rule.HttpRequestRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventAction extends Action {
	private static final Logger LOGGER = Logger.getLogger(EventAction.class.getName());

	public EventAction(DataFormat ro) {
		super(ro);
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) throws GeneralException {

		if (!WAFEventQueue.isRunning()) {
			return;
		}

		if (input instanceof TypeDefinition && rule instanceof ValueRule) {
			TypeDefinition inputDef = (TypeDefinition) input;
			ValueRule inputRule = (ValueRule) rule;

			WAFOrgEvent event = null;

			switch (inputRule.getAssociatedType()) {
			case HTTP_REQUEST:
				event = new WAFHttpRequestRuleEvent(inputDef, (HttpRequestRule) inputRule, result);
				break;
			default:
				break;
			}

			if (event != null) {
				// Creation time and host address are set before queueing, so the event is complete
				// once it is added.
				event.setCreatedTime();
				event.setHostIPAddress(IPUtil.getLocalHostAddress());
				boolean added = WAFEventQueue.addEventQueue(event);
				// A rejected event is not retried; it is only logged in its JSON form.
				if (!added) {
					LOGGER.log(Level.SEVERE, "Failed to add an event \"{0}\" to queue",
							event.getData(FormatFactory.JSON).getOriginal());
				}
			}
		}
	}

	@Override
	public Action.ACTION_TYPE getType() {
		return ACTION_TYPE.EVENT;
	}
}
