package org.ixnorix.glue;

import static org.junit.Assert.assertSame;

import com.zenletia.jpeer.Tool;

import org.ixnorix.TestSpace;
import org.junit.Test;

public class ContactsTest {
	@Test
	public void toolOpensAndItsGlueFindsTheRecordSet() throws Exception {
		Tool tool = TestSpace.open(null, new String[] { "ixnorix.Contacts" }).getToolContainer().openTool("ixnorix.Contacts");
		Contacts glue = (Contacts) tool.openDelegateComponent().getScriptDispatch();
		assertSame(tool.getComponentContainer().openComponentByName("RecordSet"), glue.rs);
	}
}
