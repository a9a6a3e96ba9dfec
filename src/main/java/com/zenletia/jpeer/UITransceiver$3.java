package com.zenletia.jpeer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class UITransceiver$3 extends ComponentAdapter
{
  private final UITransceiver uiTransceiver;

  UITransceiver$3(UITransceiver uiTransceiver)
  {
    this.uiTransceiver = uiTransceiver;
  }

  public void componentResized(ComponentEvent componenteevent)
  {
    Container contentpane = uiTransceiver.frame.getContentPane();
    // Nothing happens while the content pane holds one component. Otherwise only the pane's size
    // is printed, and the panel sizes read are not used.
    if(contentpane.getComponentCount() == 1)
    {
    } else
    {
      Dimension dimension = contentpane.getSize();
      System.out.println("Top: " + dimension.getWidth() + " " + dimension.getHeight());
      Dimension dimension1 = uiTransceiver.leftPanel.getSize(null);
      Dimension dimension2 = new Dimension((int)dimension.getWidth(), (int)dimension.getHeight());
      dimension1 = uiTransceiver.rightPanel.getSize(null);
    }
  }

}
