/*
 * Opens one test space holding the tool jamx.CherryKernel for the whole class, then checks that
 * business logic objects made through AccessLogicObjectsImpl over the tool's Objects engine are
 * kept as records. Each read builds a new AccessLogicObjectsImpl over the same engine, so what it
 * finds comes from the records, and committing a change to an object read back replaces its record
 * instead of adding one.
 */
package com.zenletia.jam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Telespace;

import org.ixnorix.TestSpace;
import org.junit.BeforeClass;
import org.junit.Test;

/** The logic objects, kept in an engine of the kernel tool (data/CherryKernel.jtp) in a test space. */
public class ToolPartsTest {
	/**
	 * Set once in openSpace and shared by every test of the class.
	 */
	static Telespace space;

	@BeforeClass
	public static void openSpace() throws Exception {
		space = TestSpace.open(null, new String[] { "jamx.CherryKernel" });
	}

	@Test
	public void businessObjectsAreStoredAndReplacedAsRecords() {
		RecordSetEngine rs = new RecordSetEngine("Objects", space.getToolContainer().openTool("jamx.CherryKernel"));
		BusinessLogicObjects objects = new AccessLogicObjectsImpl(rs).getBusinessLogicObjects();
		BusinessLogicObject added = objects.createObject();
		added.setProperty("Name", "Anna");
		added.commit();
		assertEquals(1, objects.size());
		assertEquals(1, rs.getNumRecords());

		BusinessLogicObjects read = new AccessLogicObjectsImpl(rs).getBusinessLogicObjects();
		BusinessLogicObject anna = (BusinessLogicObject) read.getObjects().next();
		assertEquals("Anna", anna.getProperty("Name"));
		assertNull(anna.getProperty("_Author_")); // the engine's own fields stay out
		anna.setProperty("Name", "Karin");
		anna.commit();

		BusinessLogicObjects again = new AccessLogicObjectsImpl(rs).getBusinessLogicObjects();
		assertEquals(1, again.size());
		assertEquals(1, rs.getNumRecords());
		assertEquals("Karin", ((BusinessLogicObject) again.getObject(anna.getId())).getProperty("Name"));
	}
}
