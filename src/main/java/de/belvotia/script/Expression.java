package de.belvotia.script;

/**
 * A parsed arithmetic expression: either a number or an operator ('+', '-', '*', '/') applied to
 * two sub-expressions. Built by ExpressionBuilder.
 */
public class Expression {
	/**
	 * 0 for a number.
	 */
	protected char operator;
	protected double value;
	protected Expression left;
	protected Expression right;

	public Expression(double value) {
		this.value = value;
	}

	public Expression(char operator, Expression left, Expression right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	/**
	 * Computes the value. A whole result comes back as a Long (so "1+2*3" shows as "7"), any other
	 * as a Double (1/2 gives 0.5, 1/0 gives Infinity).
	 */
	public Object evaluate() {
		double d = compute();
		if(d==Math.rint(d) && Math.abs(d)<=Long.MAX_VALUE) {
			return new Long((long)d);
		}
		return new Double(d);
	}

	protected double compute() {
		switch(operator) {
			case '+': return left.compute()+right.compute();
			case '-': return left.compute()-right.compute();
			case '*': return left.compute()*right.compute();
			case '/': return left.compute()/right.compute();
			default: return value;
		}
	}
}
