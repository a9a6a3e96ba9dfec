/*
 * Writes small XML documents to temporary files and checks that EventMapping and ViewMapping, each
 * built from such a path, give back the attributes and nested elements they read. Each test builds
 * its mapping from a fresh file through file() and then queries it by name. A name that the XML
 * does not hold gives null.
 */
package com.zenletia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** EventMapping and ViewMapping read from small XML files. */
public class MappingTest {
	/**
	 * Writes the XML as UTF-8 to a new temporary file and returns its path, because both mappings
	 * are built from a file path rather than from a string. The writer is closed before returning
	 * so the whole text is on disk when the mapping reads it.
	 */
	static String file(String xml) throws Exception {
		File f = File.createTempFile("mapping", ".xml");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(xml);
		w.close();
		return f.getPath();
	}

	@Test
	public void eventMappingGivesHandlerAndPagePerResult() throws Exception {
		EventMapping m = new EventMapping(file("<events>"
				+ "<event name=\"save\" class=\"a.SaveAction\" handler=\"onSave\">"
				+ "<redirect result=\"ok\" page=\"list.jsp\"/><redirect result=\"error\" page=\"edit.jsp\"/></event>"
				+ "<event name=\"list\" class=\"a.ListAction\" handler=\"onList\"/></events>"));
		// The save event has two redirect children, and each result name maps to its page. A
		// result with no redirect, such as other, gives null.
		EventInfo save = m.getEventInfo("save");
		assertEquals("a.SaveAction", save.getClassName());
		assertEquals("onSave", save.getHandler());
		assertEquals("list.jsp", save.getPage("ok"));
		assertEquals("edit.jsp", save.getPage("error"));
		assertNull(save.getPage("other"));
		assertEquals("onList", m.getEventInfo("list").getHandler());
		assertNull(m.getEventInfo("none"));
	}

	@Test
	public void viewMappingReadsColumnsOptionsAndSources() throws Exception {
		// The people view has two columns, a metatagset and a controller. The all view has no
		// column and no readMode attribute, and the last asserts expect it to read as READ_ALL
		// with an empty column list.
		ViewMapping m = new ViewMapping(file("<views><view name=\"people\" label=\"People\" readMode=\"author\">"
				+ "<column name=\"Name\" label=\"Name\" type=\"text\" metatag=\"1\" default=\"x\"/>"
				+ "<column name=\"Kind\" label=\"Kind\" type=\"combo\" metatag=\"2\" inView=\"0\" postFilter=\"f\">"
				+ "<option value=\"a\" label=\"A\"/><option value=\"b\" label=\"B\"/>"
				+ "<source metatagset=\"7\" expression=\"e\"/></column>"
				+ "<metatagset id=\"5\"/><controller class=\"c.People\"/></view>"
				+ "<view name=\"all\" label=\"All\"><metatagset id=\"6\"/><controller class=\"c.All\"/></view></views>"));
		ViewInfo v = m.getViewInfo("people");
		assertEquals("People", v.getLabel());
		assertEquals(ViewInfo.READ_AUTHOR, v.getReadMode());
		assertEquals(5, v.getMetatagSet());
		assertEquals("c.People", v.getController());
		List cols = v.getColumns();
		assertEquals(2, cols.size());
		// Columns come back in document order, so index 0 is Name and index 1 is Kind.
		ViewMapping.Column name = (ViewMapping.Column) cols.get(0), kind = (ViewMapping.Column) cols.get(1);
		assertEquals(1, name.metatag);
		assertEquals("x", name.getDefault());
		// Name has no inView attribute and reads as in view, while Kind's inView of 0 reads as not
		// in view. A column without option children leaves options null, not empty.
		assertTrue(name.isInView());
		assertNull(name.options);
		assertFalse(kind.isInView());
		assertEquals("f", kind.getPostFilter());
		// Options keep document order: the first has label A, and the second has value b.
		Iterator o = kind.options.iterator();
		assertEquals("A", ((ViewMapping.Option) o.next()).label);
		assertEquals("b", ((ViewMapping.Option) o.next()).value);
		ViewMapping.Source s = (ViewMapping.Source) kind.sources.iterator().next();
		assertEquals(7, s.metatagset);
		assertEquals("e", s.expr);
		assertEquals(ViewInfo.READ_ALL, m.getViewInfo("all").getReadMode());
		assertTrue(m.getViewInfo("all").getColumns().isEmpty());
	}
}
