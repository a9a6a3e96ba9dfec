package de.belvotia.script;

import de.belvotia.util.TextTokenizer;

import java.io.IOException;

/**
 * Parses an arithmetic expression ended by ';', e.g. "(1+2)*3;". Numbers, + - * / with the usual
 * precedence (left to right within a level) and parentheses.
 */
public class ExpressionBuilder {
	protected TextTokenizer tokenizer;
	/**
	 * The token being looked at, null at the end of the text.
	 */
	protected String token;

	public static ExpressionBuilder newInstance() {
		return new ExpressionBuilder();
	}

	/**
	 * Returns the expression, or null if the text is not a valid expression followed by ';'.
	 */
	public Expression parse(TextTokenizer tokenizer) throws IOException {
		this.tokenizer = tokenizer;
		token = tokenizer.nextToken();
		Expression expression = parseSum();
		if(expression==null || !";".equals(token)) return null;
		return expression;
	}

	protected Expression parseSum() throws IOException {
		Expression expression = parseProduct();
		while(expression!=null && ("+".equals(token) || "-".equals(token))) {
			char operator = token.charAt(0);
			token = tokenizer.nextToken();
			Expression right = parseProduct();
			if(right==null) return null;
			expression = new Expression(operator, expression, right);
		}
		return expression;
	}

	protected Expression parseProduct() throws IOException {
		Expression expression = parseFactor();
		while(expression!=null && ("*".equals(token) || "/".equals(token))) {
			char operator = token.charAt(0);
			token = tokenizer.nextToken();
			Expression right = parseFactor();
			if(right==null) return null;
			expression = new Expression(operator, expression, right);
		}
		return expression;
	}

	protected Expression parseFactor() throws IOException {
		if(token==null) return null;
		if(token.equals("(")) {
			token = tokenizer.nextToken();
			Expression expression = parseSum();
			if(expression==null || !")".equals(token)) return null;
			token = tokenizer.nextToken();
			return expression;
		}
		if(Character.isDigit(token.charAt(0))) {
			Expression expression = new Expression(Double.parseDouble(token));
			token = tokenizer.nextToken();
			return expression;
		}
		return null;
	}
}
