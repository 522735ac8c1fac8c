package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.CsvParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CSVRule;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.rule.KeyValuePairRule;
import com.zoho.waf.core.rule.KeyValuePairRuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  Dedicated implementation of CollectionInputValidator, that facilitates validation for CSV inputs
 */
public class CSVValidator extends CollectionInputValidator {

    private CSVRule csvRule;
    /**
     * Holds one String[] per CSV line, and the first record is the header row. It stays null when
     * input is not a String, which makes the base validation report no match.
     */
    List<String[]> records;

    /**
     * Initialises CSVValidator with the specified CollectionInputRule based on validate the CSV input
     *
     * @param rule Accepts the reference of CollectionInputRule to be used in Validation of input
     * @param input Accepts the reference of input structure to be validated
     */

    public CSVValidator(CollectionInputRule rule, Object input) {
        super(rule, input);
        this.csvRule = (CSVRule) rule;
    }

    /**
     * Parses the input CSV String to a list of String array from each line of CSV. The Parsing will be done
     * by {@link CsvParser}
     *
     * @throws ParseException
     */
    protected void parse() throws ParseException {
        if (input instanceof String) {
            try {
                // Any failure from the parser lookup or from parsing is wrapped as
                // ERROR_INPUT_PARSING_FAILED, keeping the original cause.
                CsvParser csvParser = (CsvParser) rule.getRuleEngineManager().getParserInstance(TypeDefinition.TYPE.CSV, (String) input).parse();
                records = csvParser.getRecords();
            } catch (Exception e) {
                throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
            }
        }
    }

    private List<String[]> getRecords() throws ParseException {
        if (records == null) {
            parse();
        }
        return this.records;
    }

    @Override
    protected int computeCollectionSize() throws ParseException {
        return getRecords().size();
    }

    @Override
    public Object getParsedObject() throws ParseException {
        return getRecords();
    }

    /**
     * Overrides the collection iteration, which inturn iterates over the CSV records,
     * and validates against the respective child {@link Rule}, to process the resultant output.
     * @return falg indicates whether the validation is matched or not
     * @throws ValidationException
     * @throws ParseException
     */
    @Override
    protected boolean iterateCollection() throws ValidationException, ParseException {
        // An empty record list counts as a match.
        if (getRecords() == null || getRecords().isEmpty()) {
            return true;
        }

        List<ValueRule> valueRules = null;
        Set<KeyValuePairRule> keyValueRules = new HashSet<>();
        KeyValuePairRuleSet keyValuePairPolicy = null;
        // The item rule must be either a single KeyValuePairRule or a KeyValuePairRuleSet; any
        // other type fails the cast.
        if (csvRule.getItemRule() instanceof KeyValuePairRule) {
            keyValueRules.add((KeyValuePairRule) csvRule.getItemRule());
        } else {
            keyValuePairPolicy = (KeyValuePairRuleSet) csvRule.getItemRule();
            keyValueRules.addAll(keyValuePairPolicy.getDynamicRules());
        }

        // Find the appropriate value rules for the column
        valueRules = findMatchedValueRules(keyValuePairPolicy, keyValueRules);

        // Every header column needs a matching rule, and one unmatched header fails the whole
        // input. For example, header "id,name" with a rule only for "id" gives 1 rule against 2
        // columns.
        if (valueRules.size() != getRecords().get(0).length) {
            return false;
        }
        
        // Starts at 1 to skip the header and stops at the first cell that fails its column rule, or
        // at a row with fewer cells than columns. A CSV with only a header matches.
        for (int i = 1; i < getRecords().size(); i++) {
            if (getRecords().get(i).length < valueRules.size()) {
                return false;
            }
            for (int j = 0; j < valueRules.size(); j++) {
                if (!Validator.validate(valueRules.get(j), getRecords().get(i)[j]).isMatched()) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<ValueRule> findMatchedValueRules(KeyValuePairRuleSet keyValuePairPolicy, Set<KeyValuePairRule> keyValueRules) throws ValidationException, ParseException {
        List<ValueRule> valueRules = new ArrayList<>();
        String[] headerList = getRecords().get(0);

        for (int i = 0; i < headerList.length; i++) {
            // A rule named for this header in the rule set takes precedence over the dynamic
            // rules.
            if (keyValuePairPolicy != null && keyValuePairPolicy.getRule(headerList[i]) != null) {
                KeyValuePairRule keyValueRule = keyValuePairPolicy.getRule(headerList[i]);
                valueRules.add((ValueRule) keyValueRule.getValueRule());
                continue;
            }
            // Dynamic rules are tried in HashSet order, and the first whose key rule matches the
            // header is used. When several match, which one applies is not fixed.
            for (KeyValuePairRule keyValueRule : keyValueRules) {
                if ((Validator.validate(keyValueRule.getKeyRule(), headerList[i]).isMatched())) {
                    valueRules.add((ValueRule) keyValueRule.getValueRule());
                    break;
                }
            }
        }
        return valueRules;
    }
}
