/*
 * Binds a table layout to the tool's named text components and moves values between them and a
 * Record. The fields map pairs each component id with a record field name. initFields copies
 * record values into the components, updateFields copies them back, and clearFields empties them.
 * A separate map keeps the visibility flags set per id.
 */
package com.zenletia.jpeer;

import com.zenletia.jamx.RichEdit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class Layout extends Component {
	Element table;

	boolean bDefault;

	/**
	 * Keys are component ids and values are record field names; it may be null, and then every
	 * field operation does nothing.
	 */
	protected HashMap fields; // <String Id,String Field>

	public Layout(String name, Tool t, Element table, boolean isDefault, HashMap fields) {
		super(name, t);
		this.table = table;
		bDefault = isDefault;
		this.fields = fields;
	}

	public boolean isDefault() {
		return bDefault;
	}

	public Element getTable() {
		return table;
	}

	public int getType() {
		return LAYOUT;
	}

	public void createUIComponent() { ui = new UILayout(this); }

	public void clearFields() {
		if (fields == null)
			return;
		Iterator i = fields.keySet().iterator();
		while (i.hasNext()) {
			String id = (String) i.next();
			// The component found by id must be a TextComponent or the cast throws; a missing
			// component is reported and skipped, so the remaining fields are still cleared.
			TextComponent singleLine = (TextComponent) getTool().getComponentContainer().openComponentByName(id);
			if (singleLine == null) {
				System.err.println("Cannot clear field '"+id+"'");
				continue;
			}
			String text = "";
			// A combo box is reset to its default value rather than to empty text.
			if (singleLine instanceof ComboBox) {
				ComboBox comboBox = (ComboBox) singleLine;
				text = comboBox.getDefaultValue();
			}
			singleLine.setText(text);
		}
	}

	public void initFields(Record r) {
		if (fields == null)
			return;
		Iterator i = fields.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String id = (String) e.getKey();
			String field = (String) e.getValue();
			TextComponent c = (TextComponent) getTool().getComponentContainer().openComponentByName(id); 
			if (c != null) {
				if (c instanceof RichEdit) {
					RichEdit richEdit = (RichEdit) c;
					// A RichEdit first takes the field as a DOM Element. If that read throws
					// NullPointerException, the field is read again as plain text.
					try {
						// try to open as an Element
						Element element = r.openFieldAsElement(field);
						richEdit.setElement(element);
					} catch (NullPointerException ex) {
						// if fails, use an ordinary string
						String s = r.openFieldAsString(field);
						richEdit.setText(s);
					}
				} else {
					String text = r.openFieldAsString(field);
					// The value is added to the combo's list before setText so that the shown text
					// is also one of its items, without adding duplicates.
					if (c instanceof ComboBox) {
						((ComboBox) c).addUniqueItem(text);
					}
					c.setText(text);
				}
			}
		}
	}

	public void updateFields(Record r) {
		if (fields == null)
			return;
		Iterator i = fields.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String id = (String) e.getKey();
			String fld = (String) e.getValue();
			TextComponent c = (TextComponent) getTool().getComponentContainer().openComponentByName(id);
			if (c != null) {
				if (c instanceof RichEdit) {
					RichEdit richEdit = (RichEdit) c;
					// A failure to store rich text is only logged, and the loop carries on with
					// the remaining fields.
					try {
						r.setFieldAsElement(fld, richEdit.getElement());
					} catch (IOException e1) {
						Misc.error("Cannot set rich text");
					}
				} else {
					r.setFieldAsString(fld, c.getText());
				}
			}
		}
	}

	/**
	 * Holds only the ids whose visibility was set explicitly; any other id counts as visible.
	 */
	protected HashMap hidden = new HashMap();

	public void setVisible(String id, boolean b) {
		hidden.put(id, new Boolean(b));
	}

	public boolean isVisible(String id) {
		Boolean b = (Boolean) hidden.get(id);
		if (b == null)
			return true;
		return b.booleanValue();
	}
}
