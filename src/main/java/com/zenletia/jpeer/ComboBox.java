/*
 * A combo box whose items are shown translated: each added item is translated, kept in a sorted
 * list model, and mapped back to its untranslated text in imap. Reading the selection turns the
 * UI's displayed text back into the original through imap, and setting it translates first, so
 * callers work with untranslated strings throughout. The UI peer is a UIComboBox created lazily
 * through getUIComponent.
 */
package com.zenletia.jpeer;

import com.zenletia.helper.SortedListModel;
import com.zenletia.jam.TranslationMemory;

import java.util.HashMap;

/**
 *
 * Combo box class.
 *
 */
public class ComboBox extends Component implements TextComponent  {
	protected SortedListModel items;
	/**
	 * Maps translated text to the original item; if two items translate to the same text, the
	 * later one wins.
	 */
	protected HashMap imap = new HashMap();
	protected String defaultValue = "";
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ComboBox(String name, Tool tool, boolean userOrder, String order) {
		super(name, tool);
		items = new SortedListModel(userOrder, order);
	}
	
	public void addItem(String item) {
		addItem(item, true);
	}

	/**
	 * With update false the UI is not refreshed, so a caller adding many items can refresh once at
	 * the end.
	 */
	public void addItem(String item, boolean update) {
		String translation = TranslationMemory.translate(item);
		imap.put(translation, item);
		items.addElement(translation);
		if(update && ui != null)
			ui.refresh();
	}

	public void removeSelectedItem() {
		// getSelectionText returns the original text, so it is translated again to match what the
		// model stores.
		String sel = TranslationMemory.translate(getSelectionText());
		items.remove(sel);
		setSelectionText(null);
	}

	public void removeItem(String item) {
		removeItem(item, true);
	}

	public void removeItem(String item, boolean update) {
		// Removes the item's translation, as addItem stores it, and always clears the selection;
		// imap entries are kept.
		if(item != null)
			item = TranslationMemory.translate(item);
		items.remove(item);
		setSelectionText(null);
		if(update && ui != null)
			ui.refresh();
	}
	
	/**
	 * Compares by translated text, so two originals with the same translation count as duplicates.
	 */
	public void addUniqueItem(String item) {
		if(!contains(item))
			addItem(item);
	}
	
	public boolean contains(String item) {
		item = TranslationMemory.translate(item);
		return items.contains(item);
	}

	/**
	 * Clears the list model only; imap keeps its entries.
	 */
	public void reset() {
		items.removeAllElements();
		if(ui != null)
			ui.refresh();
	}

	public String getSelectionText() {
		String val = ((UIComboBox)getUIComponent()).getSelectionText();
		// Null if nothing is selected or the shown text was never added through addItem.
		return (String)imap.get(val);
	}

	public void setSelectionText(String selection) {
		// null clears the selection and has no translation.
		if(selection != null)
			selection = TranslationMemory.translate(selection);
		((UIComboBox)getUIComponent()).setSelectionText(selection);
	}

	public String getText() {
		return getSelectionText();
	}

	public void setText(String text) {
		setSelectionText(text);
	}

	public int getType() {
		return COMBOBOX;
	}

	public void createUIComponent() {
		ui = new UIComboBox(this);
	}

	public void onChange(String comboBox) {
		if(getTool().doesDelegateComponentExist())
			getTool().openDelegateComponent().getScriptDispatch().onChange(comboBox);
	}
	
	/**
	 * Replaces all items; each addItem call refreshes the UI if it exists.
	 */
	public void setValues(String[] values) {
		reset();
		for(int i=0;i<values.length;i++) {
			addItem(values[i]);
		}
	}
}
