package org.ixnorix;

import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Transceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A space "Test space" holding the given tools, for user 1 on a fresh copy of data/, written as
 * the .jts file StartTool's CreateSpace writes and the Transceiver reads at logon.
 */
public class TestSpace {
	/** Logs on as the client does and shows the space, so each tool's glue has had onSetUIProperties. */
	public static Telespace open(String role, String[] tools) throws Exception {
		File dir = TestTransceiver.newDataDir();
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "Test space$jana.jts")), "UTF-8");
		w.write("<Space Name=\"Test space\" FileName=\"Test space$jana.jts\" CreatedBy=\"jana\"><Tools>");
		for (int i = 0; i < tools.length; i++)
			w.write("<Tool Name=\"" + tools[i] + "\" DisplayName=\"" + tools[i] + "\"/>");
		w.write("</Tools><Members><Member ID=\"1.0\" FullName=\"jana\"/></Members></Space>");
		w.close();
		Transceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.uiUsed = true; // as the client logs on: record changes then reach the tables
		Telespace space = t.getTelespace("Test space");
		if (role != null) space.setRole(role);
		space.show();
		return space;
	}
}
