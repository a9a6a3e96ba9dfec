package com.zenletia.jpeer;

import de.belvotia.util.ElementEnum;
import de.belvotia.util.ElementWrapper;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.w3c.dom.Element;

/**
 * Builds a Swing panel from the layout's table element: TR rows hold TD cells whose text names a
 * component in the tool's container.
 */
public class UILayout
	extends UIComponent
{
	Layout layout;
	JPanel panel;

	public UILayout(Layout layout)
	{
		this.layout = layout;

		panel = getPanel();
		component = panel;
	}

	/**
	 * Replaces panel and component with a newly built one.
	 */
	public void refreshPanel()
	{
		panel = getPanel();
		component = panel;
	}

	// Create a swing panel using its layout
	JPanel getPanel()
	{
		// Create a swing panel
		JPanel panel = new JPanel();

		// Get panel's layout table
		Element table = layout.getTable();

		// Apply a table layout to panel
		TableLayout tableLayout = new TableLayout(layout, table, layout.getTool().getComponentContainer());
		panel.setLayout(tableLayout);

		// Save the component container
		ComponentContainer componentContainer =
			layout.getTool().getComponentContainer();

		// Iterate over each row, and add cells to panel
		ElementWrapper tableWrapper = new ElementWrapper(table);
		ElementEnum rowEnum = tableWrapper.openContentElementEnumByName("TR");

		// Counters
		int rowIndx = -1;
		// Reset for each row; the widest visible row's last column index, colMax, sets the column
		// count given to setTableSize.
		int colIndx = -1;
		int colMax = -1;
		// Rows without HEIGHT count as sizing rows, and fixed heights are summed. Columns are
		// measured the same way, but only from the first visible row.
		int rowCount = 0;
		int tableHeight = 0;
		int colCount = 0;
		int tableWidth = 0;
		Hashtable componentHashtable = new Hashtable();

		while (rowEnum.hasMore())
		{
			// Get the next row
			ElementWrapper rowWrapper = rowEnum.openNextWrapper();

			// Check for a visibility condition
			if (rowWrapper.doesAttributeExist("Name"))
			{
				// A visibilty condition exist, evaluate it
				String name = rowWrapper.openAttribute("Name");
				if (!layout.isVisible(name))
				{
					// Hidden, skip to next row
					continue;
				}
			}
			// Hidden rows are skipped before this, so visible rows get consecutive indexes from 0.
			rowIndx++;

			// Determine whether the row has height, or is non-sizing
			if (rowWrapper.doesAttributeExist("HEIGHT"))
			{
				// Yes, it has a height
				tableHeight += rowWrapper.openAttributeAsInt("HEIGHT");
			}
			else
			{
				// A sizing row
				rowCount++;
			}

			// Iterate over each cell, and add components to panel
			ElementEnum cellEnum = rowWrapper.openContentElementEnumByName("TD");

			colIndx = -1;
			while (cellEnum.hasMore())
			{
				// After a cell with COLSPAN 3 at index 0, colIndx is moved to 2, so the next cell
				// gets index 3.
				colIndx++;

				// Get the next cell
				ElementWrapper cellWrapper = cellEnum.openNextWrapper();

				// Check for column span
				int colspan = 1;

				// In the first row a cell without WIDTH adds its whole span to colCount, while a
				// cell with WIDTH adds its width once.
				if (cellWrapper.doesAttributeExist("COLSPAN"))
					// Get column span
					colspan = cellWrapper.openAttributeAsInt("COLSPAN");

				// Iterate over top row of the table, and determine total sizes
				if (rowIndx == 0)
				{
					// Determine horizontal size
					if (cellWrapper.doesAttributeExist("WIDTH"))
						tableWidth += cellWrapper.openAttributeAsInt("WIDTH");
					else
						colCount += colspan;
				}

				// Get the component for this cell
				if (cellWrapper.getContentCount() > 0)
				{
					// Cell has a component
					String compName = cellWrapper.openContentText(0);

					// Get the component
					Component component = componentContainer.openComponentByName(compName);

					java.awt.Component awtComponent = null;
					// A null component or UI component throws here; the cell is logged and stays
					// empty with no position or span set.
					try
					{
						// Get UI component
						UIComponent ui = component.getUIComponent();
						awtComponent = ui.getComponent();
						component.setTablePosition(rowIndx, colIndx);
						component.setCellHSpan(colspan);
						awtComponent.setName(compName);

						// Add component to panel
						panel.add(awtComponent);

						// Add component to hashtable
						componentHashtable.put(compName, awtComponent);
					}
					catch (NullPointerException e)
					{
						System.err.println("Null component: "+compName);
					}
				}

				//Save some time, skipping over spanned columns (ie, loop the rest of them)
				colIndx += colspan - 1;
			}
			colMax = Math.max(colMax, colIndx);
		}

		// Determine the sizes (special case)
		String widthS = table.getAttribute("Width");
		// DOM getAttribute returns "" for an absent attribute, so the empty check is the one that
		// applies.
		String heightS = table.getAttribute("Height");
		// A table-level Width or Height replaces the summed sizes; parseInt throws on a
		// non-numeric value.
		if ((widthS != null) && !widthS.equals(""))
			tableWidth = Integer.parseInt(widthS);
		if ((heightS != null) && !heightS.equals(""))
			tableHeight = Integer.parseInt(heightS);

		// Configure the table layout for this panel
		tableLayout.setTableSize(colMax+1, rowIndx+1);
		tableLayout.setComponentHashtable(componentHashtable);

		// Calculate the default column widths and heights ( if fixed )
		// (ie. determine how many quanta to use)
		tableLayout.setHeightDistribution(rowCount, tableHeight);
		// Example: rows with HEIGHT 20, none, 30 and none give tableHeight 50 and rowCount 2.
		tableLayout.setWidthDistribution(colCount, tableWidth);

		// Default scroll panel is no scroll panel
		Component scrollComponent = null;


		// If height OR width is set, then add to scroll panel
		if (((widthS != null) && !widthS.equals("")) ||
			((heightS != null) && !heightS.equals("")))
		{
			// A size is set, give the panel that preferred size
			panel.setPreferredSize(new Dimension(tableWidth, tableHeight));

			// Scroll panel needed, get one if its exist, create if not
			scrollComponent = layout.getTool().getComponentContainer().openComponentByName("_ScrollPanel_");
			// An existing "_ScrollPanel_" is reused as it is; a new scroll pane around this panel
			// is built only when none exists.
			if (scrollComponent == null)
			{
				// Create a scroll panel
				JScrollPane scrollPanel = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

				// Set up a component container special component
				// uses the UIComponent for a ui payload
				scrollComponent = new Component("_ScrollPanel_", layout.getTool());
				// A plain UIComponent serves only to carry the scroll pane.
				UIComponent ui = new UIComponent();
				scrollComponent.ui = ui;
				ui.component = scrollPanel;
			}

			// Create a holder panel for the scrollpanel
			JPanel holderpanel = new JPanel();
			holderpanel.setLayout(new BoxLayout(holderpanel, BoxLayout.Y_AXIS));

			// Add the scroll component to the holder panel
			holderpanel.add(scrollComponent.getUIComponent().getComponent());

			// The holder, not panel, is returned and becomes the component.
			return holderpanel;
		}

		// No sizes, return panel without a scroll panel
		return panel;
	}
}
