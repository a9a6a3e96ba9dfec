package com.zenletia.jam;

import static org.junit.Assert.assertEquals;

import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** A template's TextList. */
public class ComponentsTest {

	static final String TOOL = "<Tool Name=\"test.Components\" ListName=\"Components\"><ToolTemplate><ComponentGroup>"
			+ "<Component Name=\"RegionList\" Type=\"TextList\"><Item>Bohemia</Item><Item>Moravia</Item></Component>"
			+ "<Component Name=\"NoteEdit\" Type=\"Edit\"/>"
			+ "<Component Name=\"Layout\" Type=\"Layout\" Default=\"1\"><PropertyList><Property Name=\"Layout\">"
			+ "<PropertyValue><TABLE><TR><TD>NoteEdit</TD></TR></TABLE></PropertyValue></Property></PropertyList></Component>"
			+ "</ComponentGroup></ToolTemplate></Tool>";

	@Test
	public void textListItems() throws Exception {
		File dir = TestTransceiver.newDataDir();
		TestTransceiver.write(new File(dir, "Components.jtp"), TOOL);
		TestTransceiver.writeSpace(dir, "Test", "test.Components");
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.getTelespace("Test").show();
		Tool tool = t.getTelespace("Test").getToolContainer().openTool("test.Components");

		List items = new ArrayList();
		for (Iterator i = ((TextList) tool.getComponentContainer().openComponentByName("RegionList")).iterator(); i.hasNext();)
			items.add(i.next());
		assertEquals(Arrays.asList("Bohemia", "Moravia"), items);
	}
}
