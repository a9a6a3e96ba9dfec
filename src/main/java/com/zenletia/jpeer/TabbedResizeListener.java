/*
 * Component listener that UITelespace attaches to its content panel; on each resize of that panel
 * it sets the frame's tabbed pane to the current width and height of the content pane.
 */
package com.zenletia.jpeer;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class TabbedResizeListener extends ComponentAdapter
{
    private final UITelespace owner;
    
    TabbedResizeListener(UITelespace owner)
    {
        this.owner = owner;
    }

    public void componentResized(ComponentEvent e)
    {
        Dimension ownerSize = owner.getSize();
        Dimension conDim = owner.getContentPane().getSize();
        owner.tabbed.setSize(new Dimension((int)conDim.getWidth(), (int)conDim.getHeight()));
        Dimension parentDim = owner.tabbed.getSize();
    }}
