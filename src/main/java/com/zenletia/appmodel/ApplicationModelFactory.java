package com.zenletia.appmodel;

import com.zenletia.appmodel.doc.Column;
import com.zenletia.appmodel.doc.Field;
import com.zenletia.appmodel.doc.Form;
import com.zenletia.appmodel.doc.View;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds application models from the designer's record sets.
 */
public class ApplicationModelFactory {

	public static ApplicationModelFactory newInstance() {
		return new ApplicationModelFactory();
	}

	/**
	 * Reads the forms and views of one tool, with their fields and columns, into a
	 * DocApplicationModel. The records are matched the way the designer writes them: ToolID,
	 * FormID and ViewID hold IDs in Double.toString form ("12.0"). Forms and views are sorted by
	 * Name, fields and columns by Order, as the designer's viewers show them.
	 */
	public ApplicationModel newDocumentModel(Double toolID, RecordSetEngine formsEngine, RecordSetEngine fieldsEngine,
			RecordSetEngine viewsEngine, RecordSetEngine columnsEngine) {
		String tool = toolID.toString();

		List forms = new ArrayList();
		RecordEnum e = formsEngine.openRecordEnumWithNameAndValueSortBy("ToolID", tool, "Name");
		while (e.hasMore()) {
			Record r = e.openNext();
			List fields = new ArrayList();
			RecordEnum e2 = fieldsEngine.openRecordEnumWithNameAndValueSortBy(names("ToolID", "FormID"),
					names(tool, r.getRecordID().toString()), "Order");
			while (e2.hasMore()) {
				fields.add(new Field(e2.openNext()));
			}
			forms.add(new Form(r, fields));
		}

		List views = new ArrayList();
		e = viewsEngine.openRecordEnumWithNameAndValueSortBy("ToolID", tool, "Name");
		while (e.hasMore()) {
			Record r = e.openNext();
			List columns = new ArrayList();
			RecordEnum e2 = columnsEngine.openRecordEnumWithNameAndValueSortBy(names("ToolID", "ViewID"),
					names(tool, r.getRecordID().toString()), "Order");
			while (e2.hasMore()) {
				columns.add(new Column(e2.openNext()));
			}
			views.add(new View(r, columns));
		}

		return new DocApplicationModel(forms, views);
	}

	protected static List names(String a, String b) {
		List l = new ArrayList();
		l.add(a);
		l.add(b);
		return l;
	}
}
