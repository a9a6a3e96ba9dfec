/*
 * Exercises the Projects tool end to end. A class-wide setup opens the tool once in a test space
 * and keeps its glue and component container in static fields that every test shares. Small
 * helpers read and write edits and count table rows by component name. saveProject fills the
 * project and participant forms through onClick, as button presses would, then reads the saved
 * record back from the RecordSet. Because the tool is shared, projects saved by one test stay in
 * the tables that later tests see.
 */
package cz.zalvobex.glue;

import static org.junit.Assert.assertEquals;

import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.ComponentContainer;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;

import cz.zalvobex.projects.CklProjects;
import cz.zalvobex.projects.Project;
import cz.zalvobex.projects.ProjectParticipant;
import cz.zalvobex.projects.Remark;

import org.ixnorix.TestSpace;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Projects tool in a test space, driven through its glue as its buttons do. */
public class ProjectsTest {
	static Projects glue;
	static ComponentContainer cc;

	@BeforeClass
	public static void openTool() throws Exception {
		// TestSpace.open builds a space holding only this tool, so the tool opened from its
		// container is the one under test.
		Tool tool = TestSpace.open(null, new String[] { "zalvobex.Projects" }).getToolContainer().openTool("zalvobex.Projects");
		Dialogs.start(0);
		// The delegate component's script dispatch is cast to Projects, the glue whose onClick and
		// onChange stand in for the form's buttons and combos.
		glue = (Projects) tool.openDelegateComponent().getScriptDispatch();
		cc = tool.getComponentContainer();
	}

	static void setText(String edit, String text) {
		((Edit) cc.openComponentByName(edit)).setText(text);
	}

	static String text(String edit) {
		return ((Edit) cc.openComponentByName(edit)).getText();
	}

	static int rows(String table) {
		return ((DataViewer) cc.openComponentByName(table)).getTableModel().getRowCount();
	}

	/** Adds a project with its participants and saves it; returns its record. */
	static Record saveProject(String name, String status, String[] participants) {
		// AddButton opens an empty project form before the name is set. Each participant then goes
		// through add, fill and save. participants must not be empty, since participants[0]
		// becomes the manager.
		glue.onClick("AddButton");
		setText("NameEdit", name);
		for (int i = 0; i < participants.length; i++) {
			glue.onClick("AddPartButton");
			setText("NamePartEdit", participants[i]);
			setText("EmailEdit", participants[i] + "@example.org");
			glue.onClick("SavePartButton");
		}
		((ComboBox) cc.openComponentByName("ManagerCombo")).setSelectionText(participants[0]);
		((ComboBox) cc.openComponentByName("StatusCombo")).setSelectionText(status);
		glue.onClick("SaveButton");

		// The saved project is found by its Name in a read transaction, and the first match is
		// taken. Using a distinct name in each test keeps that match unambiguous.
		RecordSetEngine rs = (RecordSetEngine) cc.openComponentByName("RecordSet");
		Transaction t = rs.openTransaction(true);
		RecordEnum re = rs.openRecordEnumWithNameAndValue("Name", name);
		Record project = re.openNext();
		t.endRead();
		return project;
	}

	@Test
	public void projectWithTwoParticipantsIsSavedAndFoundAgain() throws Exception {
		Record project = saveProject("Cloud", "Ongoing", new String[] { "Eva", "Petr" });

		((DataViewer) cc.openComponentByName("Table")).selectSingleRow(project.getRecordID());
		// NameEdit is cleared first, so the assertion after EditButton proves the name was loaded
		// from the selected record and not left over from saveProject.
		setText("NameEdit", "");
		glue.onClick("EditButton");

		assertEquals("Cloud", text("NameEdit"));
		assertEquals("Eva", ((ComboBox) cc.openComponentByName("ManagerCombo")).getSelectionText());
		assertEquals(2, rows("PartTable"));
		// the participant form offers the saved participants for copying
		glue.onClick("AddPartButton");
		((ComboBox) cc.openComponentByName("ClonePartCombo")).setSelectionText("Petr");
		glue.onChange("ClonePartCombo"); // UIComboBox reports only every second item event
		assertEquals("Petr@example.org", text("EmailEdit"));
	}

	@Test
	public void cklProjectsReadsProjectsWithTheirParticipantsAndRemarks() throws Exception {
		Record project = saveProject("Aqua", "Planned", new String[] { "Zora", "Adam" });
		// Remarks get their own record set on the same tool, filled in a write transaction. Each
		// remark copies the project's ProjectKey, which ties it to the project.
		RecordSetEngine remarks = new RecordSetEngine("Remarks", glue.getTool());
		Transaction t = remarks.openTransaction(false);
		for (int i = 1; i <= 2; i++) {
			Record r = new Record();
			r.setFieldAsString("Text", "remark " + i);
			// The Created values are "1.5.2024 10:00:00" and "2.5.2024 10:00:00". The test expects
			// "remark 2", the later one, first from getRemarks.
			r.setFieldAsString("Created", i + ".5.2024 10:00:00");
			r.setFieldAsString("ProjectKey", project.openFieldAsString("ProjectKey"));
			remarks.addRecord(r);
		}
		t.commit();

		CklProjects all = new CklProjects((RecordSetEngine) cc.openComponentByName("RecordSet"),
				(RecordSetEngine) cc.openComponentByName("PartRecordSet"), remarks);
		Project p = all.getProject(project.getRecordID());
		assertEquals("Aqua", p.name);
		// Adam is expected as the first participant, although Zora was added first.
		assertEquals("Adam", ((ProjectParticipant) p.getParticipants().next()).name);
		assertEquals(2, p.part.size());
		assertEquals("remark 2", ((Remark) p.getRemarks().next()).text);
	}

	@Test
	public void statusFilterShowsOnlyThatStatus() throws Exception {
		saveProject("Moon", "Finished", new String[] { "Ivan" });
		// The count taken before filtering includes projects saved by other tests, and switching
		// back to "Any status" must restore exactly that count. The single "Finished" row holds
		// because the other tests save only Ongoing and Planned projects.
		int all = rows("Table");
		ComboBox filter = (ComboBox) cc.openComponentByName("FilterStatusCombo");

		filter.setSelectionText("Finished");
		assertEquals(1, rows("Table"));
		filter.setSelectionText("Any status");
		assertEquals(all, rows("Table"));
	}
}
