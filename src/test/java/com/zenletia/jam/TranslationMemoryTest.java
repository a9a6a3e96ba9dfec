package com.zenletia.jam;

import static org.junit.Assert.assertEquals;

import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JComboBox;

import org.junit.Test;

/** tme.xml in the working directory, loaded for the language jamconf names, as UITransceiver loads it. */
public class TranslationMemoryTest {

	static void load() throws Exception {
		Writer w = new OutputStreamWriter(new FileOutputStream("tme.xml"), "UTF-8");
		w.write("<TranslationMemory>"
				+ "<Pair Text=\"Test\"><Translation Lang=\"deutsch\" Text=\"Versuchsraum\"/></Pair>"
				+ "<Pair Text=\"Save\"><Translation Lang=\"deutsch\" Context=\"mac\" Text=\"Sichern\"/>"
				+ "<Translation Lang=\"deutsch\" Text=\"Speichern\"/><Translation Lang=\"english\" Text=\"Store\"/></Pair>"
				+ "</TranslationMemory>");
		w.close();
		TranslationMemory.load("deutsch");
	}

	@Test
	public void translationReplacesWindowTitle() throws Exception {
		load();
		File dir = TestTransceiver.newDataDir();
		TestTransceiver.writeSpace(dir, "Test");
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.getTelespace("Test").show();
		assertEquals("Versuchsraum", t.getTelespace("Test").getUITelespace().getTitle());

		// Off this platform the last translation for the language counts; other languages are left out.
		assertEquals("Speichern", TranslationMemory.translate("Save"));
		// Without a translation of the whole text, the first line is translated.
		assertEquals("Speichern\nall", TranslationMemory.translate("Save\nall"));
		assertEquals("Open", TranslationMemory.translate("Open"));
	}

	@Test
	public void comboBoxFindsAnItemByItsUntranslatedText() throws Exception {
		load();
		ComboBox combo = new ComboBox("Combo", new Tool("T", "T", null), false, null);
		JComboBox box = (JComboBox) combo.getUIComponent().getComponent();
		combo.addUniqueItem("Save");
		combo.addUniqueItem("Save");
		assertEquals(1, box.getItemCount());
		assertEquals("Speichern", box.getItemAt(0));
		combo.removeItem("Save");
		assertEquals(0, box.getItemCount());
	}
}
