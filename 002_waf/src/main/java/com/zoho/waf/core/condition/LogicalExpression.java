/*
 * Builds a binary tree of rule conditions in which a node is either a leaf holding one Condition
 * or a branch joining a left and right subtree with a LogicalOperator. Trees are assembled through
 * the constructors and setters or by chaining append, and and or, and are written out recursively
 * as JSON by toJSONObject.
 */
package com.zoho.waf.core.condition;

import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.WAFCommonUtil;

import org.json.JSONObject;

/**
 * Logical expression is defined as:
 * <p>
 * It can be expressed as expr op? srExpr op? expr..., op? condition
 * </p>
 * <p>
 * 1 -> Condition<br/>
 * 2 -> LE AND LE<br/>
 * 3 -> LE OR LE<br/>
 * <p>
 */

public class LogicalExpression
{
	private static final String LEFT = "left";
	private static final String RIGHT = "right";
	private static final String EXPRESSION = "expression";
	private static final String OP = "operator";
	private static final String CONDITION = "condtion";

	private String expression;

	/**
	 * Set together with rightExpr and logicalOperator on a branch; all three stay null on a leaf
	 * built from a Condition.
	 */
	private LogicalExpression leftExpr;
	private LogicalExpression rightExpr;
	protected LogicalOperator logicalOperator;

	protected Condition condition;

	public LogicalExpression(Condition condition)
	{
		this.condition = condition;
	}

	public LogicalExpression()
	{

	}

	public LogicalExpression(LogicalExpression left, LogicalOperator logicalOperator, LogicalExpression right)
	{
		this.leftExpr = left;
		this.logicalOperator = logicalOperator;
		this.rightExpr = right;
	}

	public String getExpression()
	{
		return this.expression;
	}

	public void setLeft(LogicalExpression left)
	{
		this.leftExpr = left;
	}

	public LogicalExpression getLeftExpr()
	{
		return this.leftExpr;
	}

	public void setRight(LogicalExpression right)
	{
		this.rightExpr = right;
	}

	public LogicalExpression getRightExpr()
	{
		return this.rightExpr;
	}

	public void setLogicalOperator(LogicalOperator logicalOperator)
	{
		this.logicalOperator = logicalOperator;
	}

	public LogicalOperator getLogicalOperator()
	{
		return this.logicalOperator;
	}

	public void setCondition(Condition condition)
	{
		this.condition = condition;
	}

	public Condition getCondition()
	{
		return condition;
	}

	public LogicalExpression append(LogicalOperator operator, Condition cond)
	{
		return append(operator, new LogicalExpression(cond));
	}

	public LogicalExpression and(LogicalExpression expr)
	{
		return append(LogicalOperator.AND, expr);
	}

	public LogicalExpression or(LogicalExpression expr)
	{
		return append(LogicalOperator.OR, expr);
	}

	/**
	 * Turns this node into a branch: its own condition is copied into a new left leaf, expr
	 * becomes the right side, and expr is returned so chained calls grow to the right. For
	 * example, a.and(b).or(c) on leaves a, b and c gives a AND (b OR c). The node keeps its
	 * condition field, and any earlier left and right subtrees are replaced.
	 */
	public LogicalExpression append(LogicalOperator operator, LogicalExpression expr)
	{
		this.logicalOperator = operator;
		this.leftExpr = new LogicalExpression(getCondition());
		this.rightExpr = expr;
		return this.rightExpr;
	}

	public void setExpr(LogicalExpression leftExpr, LogicalOperator operator, LogicalExpression rightExpr)
	{
		this.leftExpr = leftExpr;
		this.logicalOperator = operator;
		this.rightExpr = rightExpr;
	}

	/**
	 * Each present part is added by recursion, so a leaf yields only its condition entry and a
	 * branch nests its children's objects; the operator entry ends up holding getValue().
	 */
	public JSONObject toJSONObject()
	{
		JSONObject object = new JSONObject();
		if (WAFCommonUtil.isValid(this.expression))
		{
			object.put(EXPRESSION, this.expression);
		}
		if (this.leftExpr != null)
		{
			JSONObject leftObject = this.leftExpr.toJSONObject();
			object.put(LEFT, leftObject);
		}
		if (this.rightExpr != null)
		{
			JSONObject rightObject = this.rightExpr.toJSONObject();
			object.put(RIGHT, rightObject);
		}
		if (this.logicalOperator != null)
		{
			object.put(OP, this.logicalOperator.name());
		}
		if (this.logicalOperator != null)
		{
			object.put(OP, this.logicalOperator.getValue());
		}

		if (this.condition != null)
		{
			object.put(CONDITION, this.condition.toJSONObject());
		}

		return object;
	}
}
