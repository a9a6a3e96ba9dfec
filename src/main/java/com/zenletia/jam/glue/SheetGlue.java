package com.zenletia.jam.glue;

import com.zenletia.jam.Sheet;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;

public class SheetGlue extends Dispatch
{
	protected Sheet sheet;
	protected Edit cellEdit;
	/**
	 * Row and column stay -1 until the first cell selection after initialization.
	 */
	protected int row = -1;
	protected int column = -1;
	protected boolean initDone = false;
	
	public void onSetUIProperties()
	{
		sheet = (Sheet) getTool().getComponentContainer().openComponentByName("Sheet");
		cellEdit = (Edit) getTool().getComponentContainer().openComponentByName("CellEdit");
		
		// Some initialization
		
		sheet.setInitDone();
		
		// Mark initialization as done:
		
		initDone = true;
	}
	
	public void onSheetCellSelection(String name, int row, int column)
	{
		// Selections raised before onSetUIProperties finishes are ignored.
		if(initDone)
		{
			this.row = row;
			this.column = column;
			
			cellEdit.setText(sheet.getValueAt(row, column));
		}
	}
	
	/**
	 * Enter in the cell edit writes its text back to the selected cell, which stores it.
	 */
	public void onReturn(String name)
	{
		if(name.equals("CellEdit") && row != -1)
		{
			sheet.setValueAt(row, column, cellEdit.getText());
			sheet.sheetChanged(row, column, cellEdit.getText());
		}
	}
	
	public void onPropertyChanged(String name, String property, Object value)
	{
		//--- You can get cell property change events here ---
		
		if(name.equals("Sheet!Sheet"))
		{
			// property has the form "row!column"; "3!5" gives row 3, column 5. A non-numeric part
			// throws NumberFormatException.
			int position = property.indexOf('!');
			
			if(position != -1)
			{
				// Divide row and column values from the property string:

				int row = Integer.parseInt(property.substring(0, position));
				int column = Integer.parseInt(property.substring(position + 1));
				
				if(sheet != null)
					sheet.setValueAt(row, column, value);
			}			
		}
	}
}
