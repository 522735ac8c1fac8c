package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseErrorCode;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a LogicalExpression tree from some source form. Leaves hold the conditions the provider
 * returns for the source's condition references; inner nodes hold two sides and an operator.
 */
public abstract class ExpressionParser
{
	private static final Logger LOGGER = Logger.getLogger(ExpressionParser.class.getName());

	protected final FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider;

	public ExpressionParser(FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider)
	{
		this.conditionProvider = conditionProvider;
	}

	/**
	 * The top level is entered with OR, so a subclass that flips the operator per nesting level
	 * (as JSONExpressionParser does for arrays) combines top-level items with AND.
	 */
	public LogicalExpression parse(Object obj) throws ExpressionParseException
	{
		return parse(LogicalOperator.OR, obj);
	}

	protected abstract LogicalExpression parse(LogicalOperator operator, Object obj) throws ExpressionParseException;

	/**
	 * A leaf for the condition the provider gives for obj; an unknown reference is an error, so a
	 * tree never holds a null condition.
	 */
	protected LogicalExpression parseCondition(Object obj) throws ExpressionParseException
	{
		Condition condition = conditionProvider.apply(obj);
		if (condition == null)
		{
			LOGGER.log(Level.SEVERE, "No condition found for \"{0}\"", obj);
			throw new ExpressionParseException(ExpressionParseErrorCode.ERROR_UNKNOWN_TAG);
		}
		return new LogicalExpression(condition);
	}

	/**
	 * Parses both sides with the given operator and joins them with it.
	 */
	protected LogicalExpression parseExpr(LogicalOperator operator, Object left, Object right) throws ExpressionParseException
	{
		LogicalExpression leftExpr = parse(operator, left);
		LogicalExpression rightExpr = parse(operator, right);
		if (leftExpr == null || rightExpr == null)
		{
			LOGGER.log(Level.SEVERE, "Invalid operand in expression: left \"{0}\", right \"{1}\"", new Object[] {left, right});
			throw new ExpressionParseException(ExpressionParseErrorCode.ERROR_EXPRESSION_INVALID);
		}
		return new LogicalExpression(leftExpr, operator, rightExpr);
	}
}
