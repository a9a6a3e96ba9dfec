/*
 * Exercises the Publications tool, opened once in a test space. The glue, the component container,
 * the main record set and the Dialogs returned by Dialogs.start are kept in static fields shared
 * by both tests. The import test writes a small XML export to a temp file and queues its path with
 * dialogs.type before each ImportButton click. It then reads every record back, keyed by Title.
 * The form test drives the add, participant and save buttons and checks the stored record.
 */
package cz.zalvobex.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.ComponentContainer;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.ixnorix.TestSpace;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Publications tool in a test space, driven through its glue as its buttons do. */
public class PublicationsTest {
	static Publications glue;
	static ComponentContainer cc;
	static RecordSetEngine rs;
	static Dialogs dialogs;

	@BeforeClass
	public static void openTool() throws Exception {
		Tool tool = TestSpace.open(null, new String[] { "zalvobex.Publications" }).getToolContainer().openTool("zalvobex.Publications");
		dialogs = Dialogs.start(0);
		glue = (Publications) tool.openDelegateComponent().getScriptDispatch();
		cc = tool.getComponentContainer();
		rs = (RecordSetEngine) cc.openComponentByName("RecordSet");
	}

	/**
	 * Collects all records in one read transaction, keyed by Title. Records with equal titles
	 * collapse to the last one enumerated, so the map size counts distinct titles.
	 */
	static Map records() {
		Map m = new HashMap();
		Transaction t = rs.openTransaction(true);
		for (RecordEnum re = rs.openRecordEnum(); re.hasMore();) {
			Record r = re.openNext();
			m.put(r.openFieldAsString("Title"), r);
		}
		t.endRead();
		return m;
	}

	@Test
	public void importTurnsEachEntryIntoOneRecordAndReplacesTheOldOnes() throws Exception {
		File f = File.createTempFile("biblio", ".xml");
		// Three entries cover an extra Pages element, a missing one, and an empty Year.
		TestTransceiver.write(f, "<Export><BiblioTable>"
				+ "<Entry><Title>Sítě</Title><Year>2003</Year><Pages>12</Pages></Entry>"
				+ "<Entry><Title>Grids</Title><Year>2004</Year></Entry>"
				+ "<Entry><Title>Peers</Title><Year></Year></Entry>"
				+ "</BiblioTable></Export>");

		// The same file is imported twice. Finding 3 records afterwards, not 6, shows that the
		// second import replaced the first one's records.
		for (int i = 0; i < 2; i++) {
			dialogs.type(f.getPath());
			glue.onClick("ImportButton");
		}

		Map m = records();
		assertEquals(3, m.size());
		Record r = (Record) m.get("Sítě");
		assertEquals("2003", r.openFieldAsString("Year"));
		// Pages has no field of its own here, so it is read from the record's XmlData element.
		assertEquals("12", r.openFieldAsElement("XmlData").getElementsByTagName("Pages").item(0).getTextContent());
		assertEquals("", ((Record) m.get("Peers")).openFieldAsString("Year"));
		assertTrue(dialogs.messages.contains("Added 3 records"));
		// The table shows the same three rows, so the replacement also reached the view.
		assertEquals(3, ((DataViewer) cc.openComponentByName("Table")).getTableModel().getRowCount());
	}

	@Test
	public void formButtonsFindTheirComponents() throws Exception {
		glue.onClick("AddButton");
		((Edit) cc.openComponentByName("NameEdit")).setText("Handbook");
		glue.onClick("AddPartButton");
		((Edit) cc.openComponentByName("NamePartEdit")).setText("Eva");
		glue.onClick("SavePartButton");
		// the next participant form offers the saved one to clone
		glue.onClick("AddPartButton");
		assertTrue(((ComboBox) cc.openComponentByName("ClonePartCombo")).contains("Eva"));
		// Cancel closes the second participant form without adding anyone. "Ongoing" is then
		// expected as the status, although the test never picks one.
		glue.onClick("CancelPartButton");
		glue.onClick("SaveButton");

		Transaction t = rs.openTransaction(true);
		Record r = rs.openRecordEnumWithNameAndValue("Name", "Handbook").openNext();
		t.endRead();
		assertEquals("Ongoing", r.openFieldAsString("Status"));
	}
}
