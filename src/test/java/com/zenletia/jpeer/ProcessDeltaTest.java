package com.zenletia.jpeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A received delta edits the engine it names, as Delta.getXMLElement writes it: ChangeType 0 adds, 2 replaces, 1 removes. */
public class ProcessDeltaTest {
	static String delta(String receiver, int changeType, String text) {
		return "<Delta SenderID=\"2.0\" ReceiverID=\"" + receiver + "\" Telespace=\"Shared\" Tool=\"test.Notes\" Component=\"Data\" ChangeType=\""
				+ changeType + "\" Record=\"5.0\">" + (changeType == 1 ? "<Temp/>" : "<Record ID=\"5.0\"><Field Name=\"Text\">" + text + "</Field></Record>") + "</Delta>";
	}

	@Test
	public void aDeltaAddsReplacesAndRemovesTheRecordItNamesForItsReceiverOnly() throws Exception {
		Transceiver t = TestPeer.start(0, TestPeer.freePort(), "");
		RecordSetEngine e = TestPeer.notes(t);
		Double id = new Double(5);

		assertFalse(t.processDelta(delta("3.0", 0, "a")));
		assertFalse(e.hasRecord(id));
		assertTrue(t.processDelta(delta("1.0", 0, "a")));
		assertEquals("a", e.openRecord(id).openFieldAsString("Text"));
		assertTrue(t.processDelta(delta("1.0", 2, "b")));
		assertEquals("b", e.openRecord(id).openFieldAsString("Text"));
		assertTrue(t.processDelta(delta("1.0", 1, null)));
		assertFalse(e.hasRecord(id));
	}
}
