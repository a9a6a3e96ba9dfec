/*
 * Looks up the RecordSet component by name when UI properties are set and keeps it in rs; clicks
 * cause no action.
 */
package org.ixnorix.glue;

import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.RecordSetEngine;

public class Contacts extends Dispatch {

	RecordSetEngine rs;

	public void onSetUIProperties() {
		rs = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("RecordSet");
	}

	public void onClick(String name) {
		if (name.equals("")) {}
	}

}
