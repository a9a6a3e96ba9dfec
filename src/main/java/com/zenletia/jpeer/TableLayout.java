/*
 * Places a container's components in a grid described by an XML TABLE element whose TR and TD
 * children name them. The setters supply the shared-space counts, fixed sizes, column count and
 * name-to-component table that layoutContainer reads, so they are called before it runs.
 * layoutContainer walks the visible rows from top to bottom, takes column widths from the first
 * one, and sets each component's bounds, holding ROWSPAN cells back until their last row.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementEnum;
import de.belvotia.util.ElementWrapper;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Hashtable;

import org.w3c.dom.Element;

/*
<TABLE>
	<TR HEIGHT="">
		<TD COLSPAN="" LeftPad="" RightPad="" TopPad="" BottomPad="" WIDTH="">
			<#Text>ComponentName</#Text>
		</TD>
		<TD COLSPAN="" LeftPad="" RightPad="" TopPad="" BottomPad="" WIDTH="">
			<#Text>ComponentName</#Text>
		</TD>
	</TR>
	...
</TABLE>
*/

class TableLayout implements LayoutManager {
	ComponentContainer cc;
	Element layout;

	/**
	 * Decides whether a TR with a Name attribute is shown; hidden rows take no space.
	 */
	Layout parentLayout;
	/**
	 * Rows and columns that share evenly whatever space fixedHeight and fixedWidth leave.
	 */
	int freeRows, freeColumns;
	int fixedHeight, fixedWidth;
	/**
	 * Maps the names written inside TD elements to the AWT components that get bounds.
	 */
	Hashtable ht;
	/**
	 * width is the column count and sizes every per-column array in layoutContainer.
	 */
	int width, height;

	TableLayout(Layout layout, Element element, ComponentContainer cc) {
		parentLayout = layout;
		this.layout = element;
		this.cc = cc;
	}

	void setHeightDistribution(int freeRows, int fixedHeight) {
		this.freeRows = freeRows;
		this.fixedHeight = fixedHeight;
	}

	void setWidthDistribution(int freeColumns, int fixedWidth) {
		this.freeColumns = freeColumns;
		this.fixedWidth = fixedWidth;
	}

	void setComponentHashtable(Hashtable ht) {
		this.ht = ht;
	}

	void setTableSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Components come from ht by name, so adding and removing them here does nothing.
	 */
	public void addLayoutComponent(String str, java.awt.Component c) {
	}

	public void removeLayoutComponent(java.awt.Component c) {
	}

	public Dimension preferredLayoutSize(Container container) {
		return new Dimension(600, 400);
	}

	public Dimension minimumLayoutSize(Container container) {
		return new Dimension(600, 400);
	}

	public void layoutContainer(Container container) {
		ElementEnum ee = (new ElementWrapper(layout)).openContentElementEnumByName("TR");
		int totalWith = container.getSize().width;
		int totalHeight = container.getSize().height;
		// Integer division rounds down. For example, 600 wide with fixedWidth 200 and 2 free
		// columns gives 200 per column. With no free columns or rows there is nothing to share.
		int freeColumnWidth = (freeColumns == 0) ? 0 : (totalWith - fixedWidth)/freeColumns;
		int freeRowHeight = (freeRows == 0) ? 0 : (totalHeight - fixedHeight)/freeRows;
		int y = 0;
		// Per column, lefts counts the rows still covered by a ROWSPAN cell, while heights,
		// widths, xs and ys hold that cell's bounds until they are applied.
		int lefts[] = new int[width];
		int heights[] = new int[width];
		int widths[] = new int[width];
		int ys[] = new int[width];
		int xs[] = new int[width];

		for (int i = 0; i < width; i++)
			lefts[i] = 0;

		int x = 0;
		int rowIndex = -1;
		java.awt.Component components[] = new java.awt.Component[width];
		int columnWidths[] = new int[width];

		while (ee.hasMore()) {
			ElementWrapper tr = ee.openNextWrapper();
			String name;

			// A hidden named row is skipped before rowIndex or y change, so the next visible row
			// takes its place.
			if (tr.doesAttributeExist("Name")) {
				name = tr.openAttribute("Name");
				if (!parentLayout.isVisible(name)) {
					continue;
				}
			}
			rowIndex++;
			int col = 0;
			int currentColumn = -1;
			int currentRowHeight;

			if (tr.doesAttributeExist("HEIGHT")) {
				currentRowHeight = tr.openAttributeAsInt("HEIGHT");
			} else {
				currentRowHeight = freeRowHeight;
			}
			if (y == 0) {
				// traverse only once at first row
				ElementEnum ee2 = tr.openContentElementEnumByName("TD");

				while (ee2.hasMore()) {
					ElementWrapper td = ee2.openNextWrapper();
					int colspan = 1;

					if (td.doesAttributeExist("COLSPAN")) {
						colspan = td.openAttributeAsInt("COLSPAN");
					}

					int cellWidth;

					if (td.doesAttributeExist("WIDTH")) {
						cellWidth = td.openAttributeAsInt("WIDTH");
					} else {
						cellWidth = freeColumnWidth*colspan;
					}
					// Width is split evenly over the spanned columns, rounding down: WIDTH 301
					// with COLSPAN 2 gives each column 150.
					for (int i = col; i < col + colspan; i++) {
						columnWidths[i] = cellWidth/colspan;
					}
					col += colspan;
				}
			}

			ElementEnum ee2 = tr.openContentElementEnumByName("TD");
			ElementWrapper td = null;

			// Holds a TD that was read at a column still covered by a span, so it is used at the
			// next column instead.
			ElementWrapper nextTD = null;

			while ((nextTD != null) || 
				((currentColumn + 1 < width) && (lefts[currentColumn + 1] > 1)) || ee2.hasMore()) {
				currentColumn++;
				if (currentColumn >= width)
					break;
				if (!ee2.hasMore()) {
					if (currentColumn < width) {
						td = nextTD;
						nextTD = null;
					} else {
						td = null;
					}
				} else {
					if (nextTD == null) {
						td = ee2.openNextWrapper();
					} else {
						td = nextTD;
						nextTD = null;
					}
				}

				int cellWidth = 0;
				int colspan = 1;

				if (td != null) {
					if (td.doesAttributeExist("COLSPAN")) {
						colspan = td.openAttributeAsInt("COLSPAN");
					}
				}

				// Sums the spanned columns: widths 200 and 100 with COLSPAN 2 make a 300-wide
				// cell.
				for (int i = currentColumn; i < currentColumn + colspan; i++) {
					cellWidth += columnWidths[i];
				}
				// Each row a span enters counts it down by one; if rows remain, this row's height
				// joins the span and the TD just read is kept for the next column.
				if (lefts[currentColumn] > 0) {
					lefts[currentColumn]--;
				}
				if (lefts[currentColumn] >= 1) {
					heights[currentColumn] += currentRowHeight;
					nextTD = td;
				}
				if ((lefts[currentColumn] <= 1) && ((td == null) || (td.getContentCount() > 0))) {
					if ((td != null) && (lefts[currentColumn] == 0)) {
						if (td.getContentCount() > 0) {
							name = td.getElement().getFirstChild().getNodeValue();
							cc.openComponentByName(name);
							components[currentColumn] = (java.awt.Component)ht.get(name);
						} else {
							components[currentColumn] = null;
						}

						int leftPad = 0, rightPad = 0, topPad = 0, bottomPad = 0;

						if (td.doesAttributeExist("LeftPad")) {
							leftPad = td.openAttributeAsInt("LeftPad");
						}
						if (td.doesAttributeExist("RightPad")) {
							rightPad = td.openAttributeAsInt("RightPad");
						}
						if (td.doesAttributeExist("TopPad")) {
							topPad = td.openAttributeAsInt("TopPad");
						}
						if (td.doesAttributeExist("BottomPad")) {
							bottomPad = td.openAttributeAsInt("BottomPad");
						}

						// Pads shrink the cell: a 50-high row with TopPad 5 and BottomPad 5 gives
						// a 40-high component placed 5 below the row top.
						heights[currentColumn] = currentRowHeight - topPad - bottomPad;
						widths[currentColumn] = cellWidth - leftPad - rightPad;

						ys[currentColumn] = y + topPad;
						xs[currentColumn] = x + leftPad;

					}

					if ((td != null) && td.doesAttributeExist("ROWSPAN")) {
						if (lefts[currentColumn] == 0) {
							lefts[currentColumn] = td.openAttributeAsInt("ROWSPAN");
						}
					}

					// Bounds are applied once lefts is at most 1: at once for a one-row cell, and
					// on the last row for a span. ROWSPAN 2 over rows of 30 and 40 ends 70 high,
					// less the pads.
					if (lefts[currentColumn] <= 1) {
						components[currentColumn].setBounds(xs[currentColumn], ys[currentColumn], widths[currentColumn], heights[currentColumn]);
					}
				}
				x += cellWidth;
			}
			// A height of 0 falls back to the shared row height so that later rows still move
			// down.
			y += (currentRowHeight != 0)?currentRowHeight:freeRowHeight;
			x = 0;
		}
	}
}
