/*
 * Checks that clicking a Button whose template carries JamScript Code runs those commands before
 * the ScriptHost glue hears the click. The test writes a tool template and a telespace into a
 * fresh data directory, logs on, shows the telespace and fills SourceEdit. It then clicks
 * NextButton on the Swing event thread while System.out is captured, and checks the layout switch,
 * the layout the glue saw, the copied value and the printed text.
 */
package com.zenletia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComponentContainer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** JamScript in a Button's Code, run by a click in a tool of a shown telespace. */
public class JamScriptTest {

	/** Notes the layout the tool shows when the glue hears of the click. */
	public static class Glue extends Dispatch {
		/**
		 * Static so that the test method can read the value after the click.
		 */
		static String layoutAtClick;

		public void onClick(String name) {
			layoutAtClick = getTool().getCurrentLayout().getName();
		}
	}

	/**
	 * The final assertion requires that Beep, the Print without text and the Print of Today write
	 * nothing before the Version line, and that the Print with Text writes "copied" right after
	 * it.
	 */
	static final String TOOL = "<Tool Name=\"test.Script\" ListName=\"Script\"><ToolTemplate><ComponentGroup>"
			+ "<Component Name=\"Glue\" Type=\"ScriptHost\"><PropertyList>"
			+ "<Property Name=\"Class\" Value=\"com.zenletia.code.JamScriptTest$Glue\"/></PropertyList></Component>"
			+ "<Component Name=\"SourceEdit\" Type=\"Edit\"/><Component Name=\"TargetEdit\" Type=\"Edit\"/>"
			+ "<Component Name=\"NextButton\" Type=\"Button\"><PropertyList><Property Name=\"Label\" Value=\"Next\"/></PropertyList>"
			+ "<Code Language=\"JamScript\"><Commands>"
			+ "<Command Name=\"Beep\"/>"
			+ "<Command Name=\"Print\"/>"
			+ "<Command Name=\"SetLayout\" Layout=\"SecondLayout\"/>"
			+ "<Command Name=\"Print\"><Function Name=\"Today\"/></Command>"
			+ "<Command Name=\"Print\"><Function Name=\"Version\"/></Command>"
			+ "<Command Name=\"Print\" Text=\"copied\"/>"
			+ "<Command Name=\"SetComponentValue\" Source=\"SourceEdit\" Target=\"TargetEdit\"/>"
			+ "</Commands></Code></Component>"
			+ "<Component Name=\"Layout\" Type=\"Layout\" Default=\"1\"><PropertyList><Property Name=\"Layout\">"
			+ "<PropertyValue><TABLE><TR><TD>SourceEdit</TD></TR><TR HEIGHT=\"25\"><TD>NextButton</TD></TR></TABLE>"
			+ "</PropertyValue></Property></PropertyList></Component>"
			+ "<Component Name=\"SecondLayout\" Type=\"Layout\"><PropertyList><Property Name=\"Layout\">"
			+ "<PropertyValue><TABLE><TR><TD>TargetEdit</TD></TR></TABLE>"
			+ "</PropertyValue></Property></PropertyList></Component>"
			+ "</ComponentGroup></ToolTemplate></Tool>";

	@Test
	public void buttonCodeRunsBeforeTheGlueAndSkipsUnknownNamesAndEmptyPrints() throws Exception {
		File dir = TestTransceiver.newDataDir();
		TestTransceiver.write(new File(dir, "Script.jtp"), TOOL);
		TestTransceiver.writeSpace(dir, "Test", "test.Script");
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.getTelespace("Test").show();
		final Tool tool = t.getTelespace("Test").getToolContainer().openTool("test.Script");
		final ComponentContainer cc = tool.getComponentContainer();
		// Before the click the layout marked Default="1" is the one shown.
		assertEquals("Layout", tool.getLayoutComponent().getName());
		((Edit) cc.openComponentByName("SourceEdit")).setText("Brno");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each printed line reach out at once; the finally block restores the real
		// stdout even if the click throws.
		System.setOut(new PrintStream(out, true));
		try {
			// invokeAndWait blocks until the click and its handlers have finished on the event
			// thread, so the checks below see their effects.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((Button) cc.openComponentByName("NextButton")).doClick();
				}
			});
		} finally {
			System.setOut(stdout);
		}
		assertEquals("SecondLayout", tool.getCurrentLayout().getName());
		// The glue saw SecondLayout, so the SetLayout command ran before the glue's onClick.
		assertEquals("SecondLayout", Glue.layoutAtClick);
		assertEquals("Brno", ((Edit) cc.openComponentByName("TargetEdit")).getText());
		// The captured output is passed as the message, so a failure shows what was printed.
		assertTrue(out.toString(), out.toString().startsWith(new VersionFunction().toString() + "\ncopied\n"));
	}
}
