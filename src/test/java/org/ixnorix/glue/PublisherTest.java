/*
 * Tests the Publisher tool end to end inside a test space opened with the "Member" role. A
 * class-level setup opens the tool once and keeps its glue, component container, record set, table
 * viewer and dialogs helper in static fields that every test shares. Tests press buttons and
 * report changes by calling the glue's onClick, onChange and onPopupClick with component names,
 * then check records read back from the record set, button enabled states, exported files or the
 * popup menu. Because the record set is shared, articles saved by one test stay visible to the
 * others, and assertions on counts and order allow for that.
 */
package org.ixnorix.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenletia.jamx.RichEdit;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.ComponentContainer;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TextComponent;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.ixnorix.Article;
import org.ixnorix.ArticleContainer;
import org.ixnorix.TestSpace;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Publisher tool in a test space, driven through its glue as its buttons do. */
public class PublisherTest {
	static Telespace space;
	static Publisher glue;
	static ComponentContainer cc;
	static RecordSetEngine rs;
	static DataViewer table;
	static Dialogs dialogs;

	@BeforeClass
	public static void openTool() throws Exception {
		space = TestSpace.open("Member", new String[] { "ixnorix.Publisher" });
		Tool tool = space.getToolContainer().openTool("ixnorix.Publisher");
		dialogs = Dialogs.start(0);
		glue = (Publisher) tool.openDelegateComponent().getScriptDispatch();
		cc = tool.getComponentContainer();
		rs = (RecordSetEngine) cc.openComponentByName("RecordSet");
		table = (DataViewer) cc.openComponentByName("Table");
	}

	/** Saves an article through the form; returns its record. */
	static Record save(String title, String category, String text) {
		// A null validFrom leaves the ValidFromEdit field untouched.
		return save(title, category, text, null);
	}

	static Record save(String title, String category, String text, String validFrom) {
		glue.onClick("AddButton");
		// The form fields are filled only after AddButton is clicked, and SaveButton is clicked
		// only after all of them are set.
		if (validFrom != null) ((TextComponent) cc.openComponentByName("ValidFromEdit")).setText(validFrom);
		((Edit) cc.openComponentByName("TitleEdit")).setText(title);
		((Edit) cc.openComponentByName("CategoryEdit")).setText(category);
		((Edit) cc.openComponentByName("TextEdit")).setText(text);
		glue.onClick("SaveButton");
		// The record is read inside a read transaction (true), which endRead closes. The lookup by
		// title returns the first match the enumeration yields, so titles should be unique across
		// tests.
		Transaction t = rs.openTransaction(true);
		Record r = rs.openRecordEnumWithNameAndValue("Title", title).openNext();
		t.endRead();
		return r;
	}

	static boolean enabled(String button) {
		// Reads the enabled flag from the Swing component under the button, which is the state the
		// glue sets.
		return ((Button) cc.openComponentByName(button)).getUIComponent().getComponent().isEnabled();
	}

	@Test
	public void exportsTheArticlesRichTextAsHtml() throws Exception {
		glue.onClick("AddButton");
		((Edit) cc.openComponentByName("TitleEdit")).setText("Snow");
		RichEdit text = (RichEdit) cc.openComponentByName("TextEdit");
		text.setText("Fresh snow in Špindl");
		// The RichEdit's UI component is a scroll pane, and its viewport view is the text pane
		// that holds the selection and caret.
		JTextPane pane = (JTextPane) ((JScrollPane) text.getUIComponent().getComponent()).getViewport().getView();
		pane.selectAll();
		// Bold is applied to the whole text because everything was selected first. The caret then
		// moves to the end so the picture goes in after the text.
		text.setBold(true);
		pane.setCaretPosition(pane.getDocument().getLength());
		File gif = File.createTempFile("picture", ".gif");
		// Writes a 6×4 RGB image as a GIF so that a real picture file exists to insert.
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "gif", gif);
		dialogs.type(gif.getPath());
		text.insertImage();
		glue.onClick("SaveButton");
		Transaction t = rs.openTransaction(true);
		Record r = rs.openRecordEnumWithNameAndValue("Title", "Snow").openNext();
		t.endRead();
		// The editor is cleared before export, so the bold text in the HTML must come from the
		// saved record rather than from the open form.
		text.setText("");

		File html = File.createTempFile("article", ".html");
		table.selectSingleRow(r.getRecordID());
		dialogs.type(html.getPath());
		glue.onClick("ExportRTButton");

		String out = new String(Files.readAllBytes(html.toPath()), "UTF-8");
		assertTrue(out, out.indexOf("<b>Fresh snow in Špindl</b>") >= 0);
		// the picture goes beside the page, which names it without a folder
		File picture = new File((String) text.getPictures().get(0));
		assertEquals(html.getParentFile(), picture.getParentFile());
		assertTrue(out, out.indexOf("src='" + picture.getName() + "'") >= 0);
	}

	@Test
	public void memberMayDeleteOnlyOwnArticlesAndReaderNothing() throws Exception {
		Record own = save("Mine", "news", "a");
		// A write transaction (false), which commit closes, adds this record directly through the
		// record set instead of the form. It gets its own _Author_ value.
		Transaction t = rs.openTransaction(false);
		Record other = new Record();
		other.setFieldAsString("Title", "Theirs");
		other.setFieldAsString("Category", "news");
		other.setFieldAsString("_Author_", "2");
		rs.addRecord(other);
		t.commit();

		table.selectSingleRow(other.getRecordID());
		// Each programmatic row selection is followed by onChange("Table") so the glue reacts as
		// it would to a user's selection.
		glue.onChange("Table");
		assertFalse(enabled("DeleteButton"));
		table.selectSingleRow(own.getRecordID());
		glue.onChange("Table");
		assertTrue(enabled("DeleteButton"));

		space.setRole("Reader");
		assertFalse(enabled("SaveButton"));
		assertFalse(enabled("AddButton"));
		// The role is restored because the space is static and later tests save through the form.
		space.setRole("Member");
		assertTrue(enabled("SaveButton"));
	}

	@Test
	public void articleContainerReadsSavedArticlesNewestFirst() throws Exception {
		// The far-future validity dates let the test expect these two at the head of the
		// newest-first list even with other tests' articles in the shared record set.
		save("Jaro", "news", "d", "1.3.2098");
		save("Zima", "news", "e", "1.1.2099");
		Iterator i = new ArticleContainer(rs).getIterator();
		Article first = (Article) i.next();
		assertEquals("Zima", first.getTitle());
		assertEquals("1.1.2099", first.getValidFrom().toString());
		assertEquals("Jaro", ((Article) i.next()).getTitle());
	}

	@Test
	public void articleContainerStoresTheFlagsAndKeepsOnlyWhatTheStoreTook() throws Exception {
		ArticleContainer c = new ArticleContainer(rs, true);
		Article a = new Article("Flags", "news", "i", "t", "1.1.2030", "1.1.2031", null);
		a.setApproved(true);
		a.setWebServices(true);
		c.add(a);
		Article read = new ArticleContainer(rs).getEntry(a.getID());
		assertTrue(read.isApproved());
		assertTrue(read.isWebServices());

		// articles that cannot be saved (no intro): the old one stays, a new one is not added
		c.add(new Article("Flags 2", "news", null, "t", "1.1.2030", "1.1.2031", a.getID()));
		c.add(new Article("Lost", "news", null, "t", "1.1.2030", "1.1.2031", null));
		// A fresh container reading the record set must list the same titles as c. This shows c
		// kept neither the rejected update nor the rejected new article.
		assertEquals(titles(new ArticleContainer(rs)), titles(c));
	}

	static java.util.List titles(ArticleContainer c) {
		java.util.List l = new java.util.ArrayList();
		for (Iterator i = c.getIterator(); i.hasNext();)
			l.add(((Article) i.next()).getTitle());
		return l;
	}

	@Test
	public void filterComboShowsOneCategory() throws Exception {
		save("Lift", "ski", "b");
		save("Elections", "politics", "c");
		ComboBox filter = (ComboBox) cc.openComponentByName("FilterCombo");
		filter.setSelectionText("politics");
		glue.onChange("FilterCombo");
		// Exactly one row is expected because only this test saves a "politics" article.
		assertEquals(1, table.getTableModel().getRowCount());
		filter.setSelectionText("- All categories -");
		glue.onChange("FilterCombo");
		// At least two rows are expected, since articles from other tests may also be listed.
		assertTrue(table.getTableModel().getRowCount() >= 2);
	}

	@Test
	public void rightClickOnTableShowsEditDeleteMenu() throws Exception {
		glue.onClick("CancelButton");
		// invokeAndWait runs the popup on the event thread and returns only after it has been
		// shown, so the selected menu path can be read right after.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				glue.onPopupClick("Table", table, 5, 5);
			}
		});
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		assertTrue(path.length > 0);
		// The first element of the selected path is the popup itself; its first two items are
		// checked by position.
		JPopupMenu menu = (JPopupMenu) path[0];
		assertEquals("Edit", ((javax.swing.JMenuItem) menu.getComponent(0)).getText());
		assertEquals("Delete", ((javax.swing.JMenuItem) menu.getComponent(1)).getText());
	}
}
