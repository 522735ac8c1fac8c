package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.util.IPUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/*
 * Dedicated implementation of Validator, that facilitates validation for IP input
 */
public class IPValidator extends ValueValidator {

    private IPDefinition ip;

    public IPValidator(ValueRule rule, Object input) {
        super(rule, input);
    }

    /**
     * Parses the IP input to an {@link IP} instance,
     * against which further processing and validation will happen.
     *
     * @throws ParseException
     */
    @Override
    protected void parse() throws ParseException {
        // An IP instance is used as is. Anything else goes through toString to the parser for the
        // rule's associated type, and any failure there, including a null input, becomes
        // ERROR_INPUT_PARSING_FAILED.
        if (input instanceof IP) {
            ip = (IP) input;
        } else {
            try {
                Parser ipParser = rule.getRuleEngineManager().getParserInstance(valueRule.getAssociatedType(), input.toString());
                ip = (IP) ipParser.parse();
            } catch (Exception e) {
                throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
            }
        }
    }

    /**
     * Overridden from {@link ValueValidator}. The parsed result will be an instance of {@link IPDefinition}
     *
     * @return parsed {@link IPDefinition}
     * @throws ParseException
     */
    @Override
    public IPDefinition getParsedObject() throws ParseException {
        if (ip == null) {
            parse();
        }
        return ip;
    }

    /**
     * Returns the IPV4 or IPV6 Address inputs to the Valuevalidator in case of range check. 
     * @see {@link ValueValidator#checkRange} 
     */
    @Override
    protected Comparable getInputForRangeCheck() throws ParseException {
        // parse only ever stores IP instances, so this test fails only when nothing was parsed.
        if (getParsedObject() instanceof IP) {
            IP parsedIP = (IP) getParsedObject();
            InetAddress inetAddress = parsedIP.getInetAddress();
            // Each address family maps to its own numeric form from IPUtil, so the range check
            // compares addresses as numbers. Any other address type yields null.
            if (inetAddress instanceof Inet4Address) {
                return IPUtil.IPv4_TO_LONG(inetAddress.getAddress());
            } else if (inetAddress instanceof Inet6Address) {
                return IPUtil.IPv6_TO_BIGINT(inetAddress.getAddress());
            }
        }
        return null;
    }
}
