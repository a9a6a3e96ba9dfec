/*
 * Builds a grouping tree from a DataViewer's table model, where each depth lists the distinct
 * values of one named column among rows that match the values chosen above it. fetchDataViewer
 * maps column names to indexes, resets the root to "All" and starts addChildren. addChildren
 * recurses one column per depth and shares the choice array as the current path. The remaining
 * methods forward to the UITreeList made by createUIComponent and do nothing before it exists.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TableConstraints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

import org.ixnorix.CEStringComparator;

public class TreeList extends Component {
	/**
	 * Maps each viewer column name to its Integer column index; it is rebuilt on every fetch.
	 */
	protected HashMap fetchedColumnNames;
	protected String treeColumnNames[];
	protected DataViewer fetchedViewer;

	public TreeList(String name, Tool tool) {
		super(name, tool);
	}

	public void fetchDataViewer(DataViewer dataviewer, ArrayList properties) {
		fetchDataViewer(dataviewer, properties, false);
	}

	public void fetchDataViewer(DataViewer dataviewer, ArrayList properties,
			boolean visibility) {
		String[] names;

		names = new String[properties.size()];
		for (int j = 0; j < properties.size(); j++) {
			names[j] = (String) properties.get(j);
		}
		fetchDataViewer(dataviewer, names, visibility);
	}

	public void fetchDataViewer(DataViewer dataviewer, String properties[]) {
		fetchDataViewer(dataviewer, properties, false);
	}

	public void fetchDataViewer(DataViewer dataviewer, String properties[],
			boolean newExpanded) {
		if (newExpanded) {
			((UITreeList) getUIComponent()).resetTree();
		}

		fetchedViewer = dataviewer;
		treeColumnNames = properties;

		AbstractTableModel model = dataviewer.getTableModel();

		fetchedColumnNames = new HashMap();

		for (int j = 0; j < model.getColumnCount(); j++) {
			fetchedColumnNames.put(dataviewer.names.elementAt(j), new Integer(
					j));
		}

		UITreeList.Node root = getRoot();
		root.clear();

		String allstr = "All";
		root.setName(allstr);
		String choice[] = new String[model.getColumnCount()];
		for (int j = 0; j < model.getColumnCount(); j++) {
			choice[j] = null;
		}
		addChildren(dataviewer, properties, fetchedColumnNames, model, root, 0,
				choice, allstr, null);
	}

	public void notifyChange(Object constraint[]) {
		if (fetchedViewer != null)
			fetchedViewer.setTreeConstraints(constraint);
	}

	/**
	 * Joins the path's toString values with ':', so {All, A, B} gives "All:A:B"; path must be
	 * non-empty, since path[0] is always read.
	 */
	public static String implodePath(Object[] path) {
		StringBuffer str = new StringBuffer().append(path[0].toString());
		for (int i = 1; i < path.length; i++)
			str.append(':').append(path[i].toString());
		return str.toString();
	}

	protected void addChildren(DataViewer dv, String names[], HashMap map,
			AbstractTableModel model, UITreeList.Node parentNode, int depth,
			String choice[], String parentName, TableConstraints con) {
		// depth is also the index into names. Out-of-range depths add nothing.
		if (depth < 0 || depth >= names.length)
			return;

		// A property name missing from the viewer's columns reports an error and adds no children
		// at this level.
		Integer index = (Integer) map.get(names[depth]);
		if (index == null) {
			Misc.error("Column " + names[depth] + " not found");
			return;
		}

		int column = index.intValue();

		// The sorted set drops duplicate values, so each distinct value becomes one child, ordered
		// by the comparator.
		SortedSet values = new java.util.TreeSet(new CEStringComparator(null,
				6));

		// собираемся добавить детей в ноду parentNode
		for (int i = 0; i < model.getRowCount(); i++) {
			// A row is skipped if any column fixed by an ancestor holds a different value; with
			// choice = {null, "X"}, only rows whose column 1 reads "X" are kept.
			boolean cont = false;
			for (int j = 0; j < model.getColumnCount(); j++)
				if (choice[j] != null
						&& !model.getValueAt(i, j).toString().equals(choice[j])) {
					cont = true;
					break;
				}
			if (cont)
				continue;

			// добавляем все не повторяясь, в алфавитном порядке
			values.add(model.getValueAt(i, column).toString());
		}

		Iterator iter = values.iterator();
		String val = null;
		// пошли по этим детям с целью получить их дочерние папки дочерних
		// папок...
		while (iter.hasNext()) {

			val = (String) iter.next();

			// Fixes this column to val while the child's subtree is built, so deeper levels see
			// only matching rows.
			choice[column] = val;

			// добавляем ребенка и вызываем обработку
			UITreeList.Node child = parentNode.addChild(val);

			if (depth + 1 < names.length)
				addChildren(dv, names, map, model, child, depth + 1, choice,
						parentName + ":" + val,
						con);

			// Clears the column again so the next sibling and the caller see the filter as it was.
			choice[column] = null;
		}
	}

	public UITreeList.Node getRoot() {
		return ui != null ? ((UITreeList) ui).getRoot() : null;
	}

	public void setRootVisible(boolean yes) {
		if (ui != null)
			((UITreeList) ui).setRootVisible(yes);
	}

	public void setSelectionRow(int i) {
		if (ui != null)
			((UITreeList) ui).setSelectionRow(i);
	}

	public void expandRow(int i) {
		if (ui != null)
			((UITreeList) ui).expandRow(i);
	}

	public int getType() {
		return TREELIST;
	}

	public void createUIComponent() {
		ui = new UITreeList(this);
	}

}
