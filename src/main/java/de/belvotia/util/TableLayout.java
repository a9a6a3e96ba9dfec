/*
 * Positions Swing components on a grid described by an XML element of TR rows holding TD cells,
 * where each cell's text names a component in the ComponentContainer. initialize must run first:
 * it adds each named component to the panel and stores the column and row counts plus the fixed
 * and free sizes. layoutContainer then walks the rows again, takes column widths from the first
 * row and shares leftover space evenly. It counts down ROWSPAN cells per column, so a spanning
 * component gets its bounds only in its last covered row.
 */
package de.belvotia.util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Hashtable;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class TableLayout implements LayoutManager
{
	ComponentContainer cc;
	Element layout;
	/**
	 * These are the grid's column and row counts set by initialize, not pixels; width sizes every
	 * per-column array in layoutContainer.
	 */
	int width, height;
	int freeRows, fixedHeight;
	int freeColumns, fixedWidth;
	Hashtable ht;

	public TableLayout(Element layout, ComponentContainer cc)
	{
		this.layout=layout;
		this.cc=cc;
	}

	void setComponentHashtable(Hashtable ht)
	{
		this.ht=ht;
	}

	void setHeightDistribution(int freeRows, int fixedHeight)
	{
		this.freeRows=freeRows;
		this.fixedHeight=fixedHeight;
	}

	void setWidthDistribution(int freeColumns, int fixedWidth)
	{
		this.freeColumns=freeColumns;
		this.fixedWidth=fixedWidth;		
	}

	void setTableSize(int width, int height)
	{
		this.width=width;
		this.height=height;			
	}

	/**
	 * Components are added in initialize and looked up by name during layout, so these calls have
	 * nothing to record.
	 */
	public void addLayoutComponent(String s, java.awt.Component component) {};
	
	public void removeLayoutComponent(java.awt.Component component) {};
	
	public Dimension preferredLayoutSize(Container container) {
		return new Dimension(600, 400);
	}

	public Dimension minimumLayoutSize(Container container) {
		return new Dimension(600, 400);
	}

	public void layoutContainer(Container container) {
		ElementEnum ee=new ElementWrapper(layout).openContentElementEnumByName("TR");

		int containerWidth=container.getSize().width;
		int containerHeight=container.getSize().height;

		// Space left after fixed sizes is shared evenly, e.g. width 600, fixed 200, two free
		// columns gives 200 each; with no free columns or rows there is nothing to share.
		int avgWidth=freeColumns==0 ? 0 : (containerWidth-fixedWidth)/freeColumns;
		int avgHeight=freeRows==0 ? 0 : (containerHeight-fixedHeight)/freeRows;

		int j;
		int currentY=0;
		// This per-column state lives across rows: rowSpanControl counts the rows a span still
		// covers, and the real arrays hold a component's bounds until they are set.
		int[] rowSpanControl=new int[width];
		int[] realHeight=new int[width];
		int[] realWidth=new int[width];
		int[] realY=new int[width];
		int[] realX=new int[width];
		for (j=0; j<width; j++)
		{
			rowSpanControl[j]=0;
		}
		java.awt.Component[] components=new java.awt.Component[width];
					
		int[] columnWidth=new int[width];

		while (ee.hasMore())
		{
			int k;
			ElementWrapper trew=ee.openNextWrapper();
			int column=0;
			int columns=0;
			int trHeight=0;
			if (trew.doesAttributeExist("HEIGHT"))
				trHeight=trew.openAttributeAsInt("HEIGHT");
			else
				trHeight=avgHeight;

			// the column widths are taken from the first row
			if (currentY==0)
			{
				// A cell without WIDTH takes avgWidth per spanned column, and a WIDTH is split
				// evenly, e.g. WIDTH 300 with COLSPAN 2 gives 150 to each column.
				ElementEnum tdee=trew.openContentElementEnumByName("TD");
				while (tdee.hasMore())
				{
					ElementWrapper tdew=tdee.openNextWrapper();
					int colspan=1;
					if (tdew.doesAttributeExist("COLSPAN"))
						colspan=tdew.openAttributeAsInt("COLSPAN");
					int tdWidth=0;
					if (tdew.doesAttributeExist("WIDTH"))
						tdWidth=tdew.openAttributeAsInt("WIDTH");
					else
						tdWidth=avgWidth*colspan;
					
					for (k=columns; k<columns+colspan; k++)
					{
						columnWidth[k]=(int)(((double)tdWidth)/colspan);
					}
					columns+=colspan;						
				}
			}

			ElementEnum tdee=trew.openContentElementEnumByName("TD");

			int currentX=0;
			int j2=-1;
			// a cell that falls into a column still covered by a row span is kept for the next column
			ElementWrapper pending=null;
			
			// The loop keeps going past the last TD while a cell is deferred or the next column is
			// still covered, so spans from earlier rows are counted down in this row too.
			while (pending!=null || (j2+1<width && rowSpanControl[j2+1]>1) || tdee.hasMore())
			{
				j2++;
				ElementWrapper tdew;
				if (pending!=null) {
					tdew=pending;
					pending=null;
				}
				else if (!tdee.hasMore())
					tdew=null;
				else
					tdew=tdee.openNextWrapper();
				int tdWidth=0;
				int colspan=1;
				if (tdew!=null && tdew.doesAttributeExist("COLSPAN"))
					colspan=tdew.openAttributeAsInt("COLSPAN");
					
				for (k=j2; k<j2+colspan; k++)
				{
					tdWidth+=columnWidth[k];
				}

				// A ROWSPAN 2 cell in rows of height 50 and 30 sets the counter to 2 and gets no
				// bounds; next row the counter drops to 1, its height grows by 30 and setBounds
				// runs, and one row later it reaches 0.
				if (rowSpanControl[j2]>0)
					rowSpanControl[j2]--;
				// While this column is still covered, the row's TD belongs to a later column, so
				// it is held in pending for the next pass.
				if (rowSpanControl[j2]>=1)
				{
					realHeight[j2]+=trHeight;
					pending=tdew;
				}
				if (rowSpanControl[j2]<=1 && (tdew==null || tdew.getContentCount()>0))
				{
					// Only a cell starting in a free column fixes its origin and size, and the
					// pads shrink the box inward from the row height and summed column width.
					if (tdew!=null && rowSpanControl[j2]==0)
					{
						if (tdew.getContentCount()>0)
						{
							String cname=tdew.getElement().getFirstChild().getNodeValue();
							components[j2]=cc.openComponentByName(cname).getUIComponent();
						} else {
							components[j2]=null;
						}

						int leftPad=0;
						int rightPad=0;
						int topPad=0;
						int bottomPad=0;

						if (tdew.doesAttributeExist("LeftPad"))
							leftPad=tdew.openAttributeAsInt("LeftPad");
						if (tdew.doesAttributeExist("RightPad"))
							rightPad=tdew.openAttributeAsInt("RightPad");
						if (tdew.doesAttributeExist("TopPad"))
							topPad=tdew.openAttributeAsInt("TopPad");
						if (tdew.doesAttributeExist("BottomPad"))
							bottomPad=tdew.openAttributeAsInt("BottomPad");
						
						realHeight[j2]=trHeight-topPad-bottomPad;
						realWidth[j2]=tdWidth-leftPad-rightPad;
						realY[j2]=currentY+topPad;
						realX[j2]=currentX+leftPad;
					}

					// ROWSPAN 1 acts like no span: the counter becomes 1, the bounds are set at
					// once and the next row clears it.
					if (tdew!=null && tdew.doesAttributeExist("ROWSPAN") && rowSpanControl[j2]==0)
					{
						rowSpanControl[j2]=tdew.openAttributeAsInt("ROWSPAN");
					}

					if (rowSpanControl[j2]<=1)
						components[j2].setBounds(realX[j2], realY[j2], realWidth[j2], realHeight[j2]);
				} 
				currentX+=tdWidth;
			}
			// trHeight already falls back to avgHeight, so the else branch runs only when the row
			// height came out as 0.
			if (trHeight!=0)
				currentY+=trHeight;
			else
				currentY+=avgHeight;
		}		
	}
	
	/**
	 * This uses its own layout and cc arguments, not the fields; only first-row cells decide the
	 * width split, a WIDTH counting once however many columns it spans.
	 */
	public void initialize(Element layout, JPanel panel, ComponentContainer cc)
	{
		ElementEnum ee=new ElementWrapper(layout).openContentElementEnumByName("TR");
		
		int j=-1;
		int k=-1;
		int fixedHeight=0;
		int freeRows=0;
		int fixedWidth=0;
		int freeColumns=0;
		int columns=0;
		Hashtable ht=new Hashtable();
		
		while (ee.hasMore())
		{
			j++;
			ElementWrapper trew=ee.openNextWrapper();
			if (trew.doesAttributeExist("HEIGHT"))
			{
				fixedHeight+=trew.openAttributeAsInt("HEIGHT");
			} else {
				freeRows++;
			}
			ElementEnum tdee=trew.openContentElementEnumByName("TD");
			k=-1;
			while (tdee.hasMore())
			{
				k++;
				ElementWrapper tdew=tdee.openNextWrapper();
				int colspan=1;
				if (tdew.doesAttributeExist("COLSPAN"))
					colspan=tdew.openAttributeAsInt("COLSPAN");

				if (j==0)
				{					
					if (tdew.doesAttributeExist("WIDTH"))
					{
						fixedWidth+=tdew.openAttributeAsInt("WIDTH");
					} else {
						freeColumns+=colspan;
					}
				}

				// The cell's text names the component, which is given its row, starting column and
				// span, then named, added to the panel and mapped by name.
				if (tdew.getContentCount()>0)
				{
					String cname=tdew.openContentText(0);
					Component c=cc.openComponentByName(cname);
					java.awt.Component com=null;
					try {
						com=c.getUIComponent();
					} catch(NullPointerException npe)
					{
						System.err.println("Null component!");
					}
	
					c.setTablePosition(j, k);
					c.setCellHSpan(colspan);
					
					com.setName(cname);
					panel.add(com);
					ht.put(cname, com);
				}
				// This skips the extra spanned columns, so a COLSPAN 3 cell at column 0 makes the
				// next cell column 3.
				k+=colspan-1;
			}			
			if (k+1>columns)
				columns=k+1;
		}

		// Column count is taken from the widest row, row count from the number of TR elements.
		setTableSize(columns, j+1);
		setComponentHashtable(ht);
		setHeightDistribution(freeRows, fixedHeight);
		setWidthDistribution(freeColumns, fixedWidth);
	}
}
