/*
 * Turns a tag expression string into a LogicalExpression by recursive descent. tokenize splits the
 * text into tags, operators and parentheses. parseOr, parseAnd and parsePrimary then consume that
 * list through one shared cursor, each level calling the next tighter one. Tags become leaves
 * through parseCondition, and pairs of sub-expressions are passed to parseExpr; both come from
 * ExpressionParser. Every syntax error is logged and thrown as ERROR_EXPRESSION_INVALID.
 */
package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseErrorCode;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses a tag expression such as "a AND (b OR c)". The operators are the words AND and OR (any
 * case) or the symbols &amp;&amp; and ||; AND binds tighter than OR, equal operators group from the
 * left, and parentheses nest. Every other run of words is one tag, so a tag may contain spaces.
 */
public class StringExpressionParser extends ExpressionParser
{
	private static final Logger LOGGER = Logger.getLogger(StringExpressionParser.class.getName());

	/**
	 * Boxed so they match the Character tokens that tokenize adds with tokens.add(c); equals, not
	 * ==, compares them.
	 */
	private static final Character OPEN = '(';
	private static final Character CLOSE = ')';

	public StringExpressionParser(FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider)
	{
		super(conditionProvider);
	}

	/**
	 * An already built expression is returned as is; a string carries its own operators, so the
	 * operator argument is not used for it.
	 */
	@Override
	protected LogicalExpression parse(LogicalOperator operator, Object obj) throws ExpressionParseException
	{
		if (obj instanceof LogicalExpression)
		{
			return (LogicalExpression) obj;
		}
		if (obj instanceof String)
		{
			String expression = (String) obj;
			List<Object> tokens = tokenize(expression);
			// A one-element array, so the nested parse methods all advance the same cursor.
			int[] position = {0};
			LogicalExpression result = parseOr(tokens, position, expression);
			// Leftover tokens are an error: for "a ) b", parseOr stops at ')' with the cursor at 1
			// of 3 tokens.
			if (position[0] != tokens.size())
			{
				throw invalid(expression);
			}
			return result;
		}
		LOGGER.log(Level.SEVERE, "Invalid expression \"{0}\"", obj);
		throw new ExpressionParseException(ExpressionParseErrorCode.ERROR_EXPRESSION_INVALID);
	}

	private LogicalExpression parseOr(List<Object> tokens, int[] position, String expression) throws ExpressionParseException
	{
		LogicalExpression expr = parseAnd(tokens, position, expression);
		// Each pass wraps the result so far, so "a OR b OR c" groups as (a OR b) OR c.
		while (position[0] < tokens.size() && tokens.get(position[0]) == LogicalOperator.OR)
		{
			position[0]++;
			expr = parseExpr(LogicalOperator.OR, expr, parseAnd(tokens, position, expression));
		}
		return expr;
	}

	private LogicalExpression parseAnd(List<Object> tokens, int[] position, String expression) throws ExpressionParseException
	{
		LogicalExpression expr = parsePrimary(tokens, position, expression);
		while (position[0] < tokens.size() && tokens.get(position[0]) == LogicalOperator.AND)
		{
			position[0]++;
			expr = parseExpr(LogicalOperator.AND, expr, parsePrimary(tokens, position, expression));
		}
		return expr;
	}

	private LogicalExpression parsePrimary(List<Object> tokens, int[] position, String expression) throws ExpressionParseException
	{
		// Reached for an empty expression, or for one that ends after an operator, such as "a
		// AND".
		if (position[0] >= tokens.size())
		{
			throw invalid(expression);
		}
		Object token = tokens.get(position[0]++);
		if (OPEN.equals(token))
		{
			LogicalExpression expr = parseOr(tokens, position, expression);
			// The inner parseOr stops at the first token that is not AND or OR; unless that token
			// is ')', the group is not closed, as in "(a" or "(a (b))".
			if (position[0] >= tokens.size() || !CLOSE.equals(tokens.get(position[0])))
			{
				throw invalid(expression);
			}
			position[0]++;
			return expr;
		}
		if (token instanceof String)
		{
			return parseCondition(token);
		}
		// An operator or ')' stands where an operand belongs, as in "AND a" or "()".
		throw invalid(expression);
	}

	/**
	 * Splits into '(' and ')' as Characters, operators as LogicalOperator and tags as Strings.
	 */
	private static List<Object> tokenize(String expression)
	{
		List<Object> tokens = new ArrayList<>();
		StringBuilder tag = new StringBuilder();
		StringBuilder word = new StringBuilder();
		int length = expression.length();
		// Runs one step past the end with a space as a sentinel, so the last word is flushed like
		// any other.
		for (int i = 0; i <= length; i++)
		{
			char c = i < length ? expression.charAt(i) : ' ';
			if (Character.isWhitespace(c) || c == '(' || c == ')')
			{
				if (word.length() > 0)
				{
					// Words are checked one at a time, so symbols count as operators only when
					// whitespace or a parenthesis surrounds them: "a&&b" is one tag. Words that
					// are not operators join the current tag with a single space, so "a   b"
					// becomes "a b".
					LogicalOperator operator = toOperator(word.toString());
					if (operator != null)
					{
						addTag(tokens, tag);
						tokens.add(operator);
					}
					else
					{
						if (tag.length() > 0)
						{
							tag.append(' ');
						}
						tag.append(word);
					}
					word.setLength(0);
				}
				if (c == '(' || c == ')')
				{
					addTag(tokens, tag);
					tokens.add(c);
				}
			}
			else
			{
				word.append(c);
			}
		}
		// The sentinel moved the last word into tag; this emits that tag.
		addTag(tokens, tag);
		return tokens;
	}

	private static void addTag(List<Object> tokens, StringBuilder tag)
	{
		if (tag.length() > 0)
		{
			tokens.add(tag.toString());
			tag.setLength(0);
		}
	}

	private static LogicalOperator toOperator(String word)
	{
		for (LogicalOperator operator : LogicalOperator.values())
		{
			if (operator.name().equalsIgnoreCase(word) || operator.getSymbol().equals(word))
			{
				return operator;
			}
		}
		return null;
	}

	private static ExpressionParseException invalid(String expression)
	{
		LOGGER.log(Level.SEVERE, "Invalid expression \"{0}\"", expression);
		return new ExpressionParseException(ExpressionParseErrorCode.ERROR_EXPRESSION_INVALID);
	}
}
