/*
 * Turns JSON rule text or org.json values into LogicalExpression trees: text is parsed as a
 * JSONObject or JSONArray, an object becomes a condition through parseCondition, and an array's
 * elements are folded pairwise into a left-leaning chain, with the operator flipped between AND
 * and OR at each nesting level.
 */
package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONExpressionParser extends ExpressionParser
{

	private static final Logger LOGGER = Logger.getLogger(JSONExpressionParser.class.getName());

	public JSONExpressionParser(FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider)
	{
		super(conditionProvider);
	}

	@Override
	public LogicalExpression parse(Object obj) throws ExpressionParseException, JSONException
	{
		if(obj instanceof String) {
			String conditionsAsString = ((String) obj).trim();
			// Only a leading brace after trimming selects object parsing; any other text goes to
			// JSONArray, which throws JSONException if it is not array text.
			if(conditionsAsString.startsWith("{")) {
				return super.parse(new JSONObject(conditionsAsString));
			}else {
				return super.parse(new JSONArray(conditionsAsString));
			}
		}
		return super.parse(obj);
	}

	public LogicalExpression parse(JSONArray jsonarray) throws ExpressionParseException
	{
		return parse(LogicalOperator.OR, jsonarray);
	}

	public LogicalExpression parse(JSONObject jsonObj) throws ExpressionParseException
	{
		return parseCondition(jsonObj);
	}


	@Override
	protected LogicalExpression parse(LogicalOperator operator, Object obj) throws ExpressionParseException
	{
		if (obj instanceof LogicalExpression)
		{
			return (LogicalExpression) obj;
		}
		if (obj instanceof JSONObject)
		{
			return parseCondition(obj);
		}
		else if (obj instanceof JSONArray)
		{
			JSONArray jsonArray = (JSONArray) obj;
			LogicalOperator nextOperator;
			if (operator == LogicalOperator.AND)
			{
				nextOperator = LogicalOperator.OR;
			}
			else
			{
				nextOperator = LogicalOperator.AND;
			}
			// A one-element array forms no pair, so its sole element is parsed directly with the
			// flipped operator.
			if (jsonArray.length() == 1)
			{
				return parse(nextOperator, jsonArray.get(0));
			}
			Object left = null;
			Object right = null;
			LogicalExpression expression = null;
			// The first pass takes elements 0 and 1 and skips ahead; later passes join the running
			// result with element i, so [a, b, c] gives parseExpr(op, parseExpr(op, a, b), c). An
			// empty array skips the loop and returns null.
			for (int i = 0; i < jsonArray.length(); i++)
			{
				if (expression == null)
				{
					left = jsonArray.get(i);
					i++;
					right = jsonArray.get(i);
				}
				else
				{
					left = expression;
					right = jsonArray.get(i);
				}
				expression = parseExpr(nextOperator, left, right);
			}
			return expression;
		}
		LOGGER.log(Level.WARNING, "Invalid object \"{0}\"", obj);
		return null;
	}

}
