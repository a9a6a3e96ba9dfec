/*
 * Tests CEStringComparator in three areas. The first is case mapping of accented letters through
 * its upper and lower tables. The second is Czech ordering. The third is the sorting modes picked
 * by the constructor's second argument, plus the distinct flag.
 */
package org.ixnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CEStringComparatorTest {
	@Test
	public void caseTablesMapEachLetterBothWays() {
		assertEquals("áóöļ", CEStringComparator.toLowerCase("ÁÓÖĻ"));
		assertEquals("ÁÓÖĻ", CEStringComparator.toUpperCase("áóöļ"));
		// The two tables must be the same length for letters to map both ways.
		assertEquals(CEStringComparator.getUpperChars().length(), CEStringComparator.getLowerChars().length());
	}

	@Test
	public void czechOrderPutsCaronAfterItsLetterAndChAfterH() {
		List l = Arrays.asList(new String[] { "ivan", "Chata", "hrad", "čert", "Cibule" });
		java.util.Collections.sort(l, new CEStringComparator());
		// Expected Czech order: "Cibule" before "čert", and "Chata" after "hrad", so ch counts as
		// a letter after h.
		assertEquals(Arrays.asList(new String[] { "Cibule", "čert", "hrad", "Chata", "ivan" }), l);
	}

	@Test
	public void sortingModesParseTheirValues() {
		// DATE reads d.m.yyyy, so 2.1.2024 sorts after 10.12.2023, although as plain text it would
		// come first.
		assertTrue(new CEStringComparator(null, CEStringComparator.DATE).compare("2.1.2024", "10.12.2023") > 0);
		// INTEGER compares numerically: 9 < 10, where as text "9" > "10".
		assertTrue(new CEStringComparator(null, CEStringComparator.INTEGER).compare("9", "10") < 0);
		// names sort by the part after the first space
		assertTrue(new CEStringComparator(null, CEStringComparator.NAMES).compare("Jana Zelená", "Petr Adam") > 0);
		CEStringComparator distinct = new CEStringComparator();
		distinct.setDistinct(true);
		// With distinct set, lowercase "a" sorts before "A", and the result is exactly -1.
		assertEquals(-1, distinct.compare("a", "A"));
		// AUTO: a number against text compares as text, the same way round both ways
		CEStringComparator auto = new CEStringComparator(null, CEStringComparator.AUTO);
		assertTrue(auto.compare("5", "abc") < 0);
		assertTrue(auto.compare("abc", "5") > 0);
	}
}
