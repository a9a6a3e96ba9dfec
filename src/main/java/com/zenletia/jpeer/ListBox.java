/*
 * Keeps a sorted or unsorted list of display strings, each mapped to an index value that callers
 * read back. addItem, removeItem and setText keep the list model and the map in step. getText and
 * setText turn the list into one colon-separated string and back, with any colon inside an item
 * escaped as a backslash and colon.
 */
package com.zenletia.jpeer;

import com.zenletia.helper.SortedListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ListBox extends Component implements TextComponent {
	/**
	 * Maps each displayed item to its index. Because the key is the display string, two equal
	 * items share one entry, and the later index wins.
	 */
	protected HashMap map;

	protected SortedListModel items;

	protected boolean sorted;

	protected String sorting;

	public ListBox(String n, Tool t, boolean sorted, String sorting) {
		super(n, t);
		this.sorted = sorted;
		this.sorting = sorting;
		items = new SortedListModel(sorted, sorting);
		map = new HashMap();
	}

	public void addItem(String index, String item) {
		// The one-argument overload first maps the item to itself; the put that follows replaces
		// that with the given index.
		addItem(item);
		map.put(item, index);
	}

	public void addItem(String item) {
		items.addElement(item);
		map.put(item, item);
		if (ui != null)
			ui.refresh();
	}

	public void clear() {
		items.removeAllElements();
		// The UI is not refreshed here; setText refreshes it through the addItem calls that
		// follow.
		map = new HashMap();
	}

	public void addUniqueItem(String item) {
		if (!items.contains(item))
			addItem(item);
	}

	public void removeItem(String item) {
		items.removeElement(item);
		map.remove(item);
		if (ui != null)
			ui.refresh();
	}

	/**
	 * Each item's index (the item itself where none was given), in list order.
	 */
	public Iterator getAllItems() {
		List l = new ArrayList();
		for (int i = 0; i < items.getSize(); i++) {
			l.add(map.get(items.getElementAt(i)));
		}
		return l.iterator();
	}

	// TextComponent implementation: the items as shown, in list order, as setText takes them
	public String getText() {
		List l = new ArrayList();
		for (int i = 0; i < items.getSize(); i++) {
			l.add(items.getElementAt(i).toString());
		}
		return implodeList(l);
	}

	public void setText(String text) {
		clear();
		for (Iterator i = explodeList(text).iterator(); i.hasNext();) {
			addItem(i.next().toString());
		}
	}

	/**
	 * Joins the items with ':' after escaping each ':' inside an item, so ["a:b", "c"] becomes
	 * "a\:b:c". An empty list gives "".
	 */
	public static String implodeList(List l) {
		if (l.size() == 0)
			return "";
		StringBuffer s = new StringBuffer();
		s.append(replace(l.get(0).toString(), ":", "\\:", true));
		int i = 1;
		while (i < l.size()) {
			String e = l.get(i++).toString();
			e = replace(e, ":", "\\:", true);
			s.append(':').append(e);
		}
		return s.toString();
	}

	/**
	 * Replaces the first match of from. When recursive is true, it goes on through the rest of the
	 * string, so every match is replaced and inserted text is never scanned again, e.g. "x:y:z"
	 * becomes "x\:y\:z".
	 */
	protected static String replace(String s, String from, String to,
			boolean recursive) {
		int pos = s.indexOf(from);
		StringBuffer result;
		if (pos != -1) {
			result = new StringBuffer();
			result.append(s.substring(0, pos));
			result.append(to);
			String cont = s.substring(pos + from.length());
			result.append(recursive ? replace(cont, from, to, recursive) : cont);
			return result.toString();
		}
		return s;
	}

	/**
	 * Inverse of implodeList. For "a\:b:c", the colon at index 2 follows a backslash, so the
	 * backslash is dropped to give "a:b:c", and the search resumes from index 2, finding the real
	 * separator at index 3. The result is ["a:b", "c"].
	 */
	public static List explodeList(String s) {
		List result = new ArrayList();
		if (s.equals(""))
			return result;
		int pos = s.indexOf(':');
		while (pos != -1) {
			if (pos != 0 && s.charAt(pos - 1) == '\\') {
				s = s.substring(0, pos - 1) + ':' + s.substring(pos + 1);
				// Searching from pos skips the colon that was just unescaped, which now sits at
				// pos - 1.
				pos = s.indexOf(':', pos);
			} else {
				result.add(s.substring(0, pos));
				s = s.substring(pos + 1);
				pos = s.indexOf(':');
			}
		}
		result.add(s);
		return result;
	}

	public int getSelectionIndex() {
		return ((UIListBox) getUIComponent()).getSelectionIndex();
	}

	public String getSelectionLabel() {
		return ((UIListBox) getUIComponent()).getSelectionText();
	}

	/**
	 * Returns the mapped index of the selected item, falling back to the shown label when the map
	 * has no entry for it.
	 */
	public String getSelectionText() {
		String item = ((UIListBox) getUIComponent()).getSelectionText();
		String index = (String) map.get(item);
		return index != null ? index : item;
	}

	public int getType() {
		return LISTBOX;
	}

	public void createUIComponent() { ui = new UIListBox(this); }
}
