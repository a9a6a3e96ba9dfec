package de.belvotia.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.belvotia.util.TextTokenizer;

import java.io.StringReader;

import org.junit.Test;

public class ExpressionTest {

	/**
	 * Parses a formula the way com.zenletia.jam.Sheet.computeValue does: the text after "=" with
	 * ";" appended.
	 */
	private Expression parse(String formula) throws Exception {
		return ExpressionBuilder.newInstance().parse(
			new TextTokenizer(new StringReader(formula+";"), false, false));
	}

	@Test
	public void precedenceAndParentheses() throws Exception {
		assertEquals("7", parse("1+2*3").evaluate().toString());
		assertEquals("9", parse("(1+2)*3").evaluate().toString());
		assertEquals("0.5", parse("8 - 6 / 4 * 5").evaluate().toString());
	}

	@Test
	public void incompleteFormulaGivesNoExpression() throws Exception {
		// Sheet shows "#ERROR" when parse returns null.
		assertNull(parse("1+"));
		assertNull(parse("(1+2"));
	}
}
