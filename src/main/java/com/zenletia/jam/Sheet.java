/*
 * Spreadsheet-like component whose cell values and column widths are stored in a property list
 * named after the sheet, while a UISheet shows them. On setup, initialize copies every stored cell
 * into the UISheet, and setInitDone turns on the saving of column widths. Cell edits come back
 * through sheetChanged. computeValue turns text starting with "=" into the result of an evaluated
 * expression.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.PropertyList;
import com.zenletia.jpeer.Tool;

import de.belvotia.script.Expression;
import de.belvotia.script.ExpressionBuilder;
import de.belvotia.util.TextTokenizer;

import java.io.IOException;
import java.io.StringReader;

public class Sheet extends Component
{
	protected int width;
	protected int height;
	protected PropertyList propertyList;
	protected boolean initDone;

	public Sheet(String name, Tool tool, int width, int height)
	{
		super(name, tool);
		this.width = width; this.height = height;
		initDone = false;
	}

	public int getType() { return SHEET; }

	public void createUIComponent() { ui = new UISheet(this); }

	/**
	 * Gets the number of columns in the table.
	 */
	public int getWidth() { return width; }

	/**
	 * Gets the number of rows in the table.
	 */
	public int getHeight() { return height; }

	/**
	 * Fetched from the tool the first time it is needed, under the key "<name>!Sheet"; for
	 * example, a sheet named "A" uses the list "A!Sheet".
	 */
	protected PropertyList getPropertyList()
	{
		if(propertyList==null)
			propertyList = getTool().getPropertyList(getName()+"!"+"Sheet");
		return propertyList;
	}

	/**
	 * Stores a modified cell value.
	 */
	public void sheetChanged(int row, int column, Object value)
	{
		// Cells are stored under "row!column", so row 2, column 3 becomes "2!3", the same key that
		// initialize reads back.
		getPropertyList().setProperty("" + row + "!" + column, value);
	}

	public void columnChanged(int[] widths)
	{
		for(int i=0; i<widths.length; i++)
		{
			// Widths reported before setInitDone are not stored, so the layout pass during setup
			// does not overwrite saved widths.
			if (initDone)
				getPropertyList().setProperty("RowWidth"+i,
				""+widths[i], false);
		}
	}

	public int getPreferredColumnWidth(int i)
	{
		String s = getPropertyList().openPropertyAsString("RowWidth"+i);
		// Returns -1 when no width is stored; a stored value that is not numeric makes parseInt
		// throw.
		if (s == null) return -1;
		return Integer.parseInt(s);
	}

	public void initialize(UISheet uisheet)
	{
		// Walks the full height by width grid and skips cells with no stored value, so empty cells
		// keep whatever the UISheet already holds.
		for(int i=0; i<getHeight(); i++)
		{
			for(int j=0; j<getWidth(); j++)
			{
				String s = getPropertyList().openPropertyAsString(
				""+i+'!'+j);
				if (s == null) continue;
				uisheet.setValueAt(i, j, s);
			}
		}
	}

	public void setValueAt(int row, int col, Object value)
	{
		// Does nothing until createUIComponent has made the UISheet.
		if (ui != null) ((UISheet)ui).setValueAt(row, col, value);
	}

	public String getValueAt(int row, int col)
	{
		if (ui != null) return ((UISheet)ui).getValueAt(row, col);
		return null;
	}

	public void setInitDone() { initDone = true; }

	public String computeValue(String text)
	{
		// Plain text is returned unchanged. For "=1+2", the tokenizer reads "1+2;", with the
		// statement terminator added.
		if (!text.startsWith("=")) return text;
		try
		{
			TextTokenizer textTokenizer;
			Expression expression;
			textTokenizer = new TextTokenizer(new StringReader(
			text.substring(1)+";") , false, false);
			expression = ExpressionBuilder.newInstance().
			parse(textTokenizer);
			if (expression!=null)
			{
				return expression.evaluate().toString();
			}
			else return "#ERROR";
		}
		catch (NullPointerException e)
		{
			// A null parse result and a NullPointerException both give "#ERROR", while an
			// IOException from reading returns the raw text.
			return "#ERROR";
		}
		catch (IOException e)
		{
			return text;
		}
	}
}
