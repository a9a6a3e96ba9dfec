/*
 * Handles events for a tool with a label, an image and a list box. A click is first reported to
 * the parent dispatch when there is one. A tool with no telespace then just adds "okay" to the
 * list. Inside a telespace, the component named Button opens a separate standalone window that
 * shares this dispatch and the telespace transceiver.
 */
package com.zenletia.jpeer.glue;

import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Image;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Window;

public class AquaAnja extends Dispatch {        
    Static staticLabel;
    Image img;
    ListBox list;
    
    public void onSetUIProperties() {
        staticLabel = (Static) getTool().getComponentContainer().openComponentByName("Static");
        img = (Image) getTool().getComponentContainer().openComponentByName("Image");
        list = (ListBox) getTool().getComponentContainer().openComponentByName("List");
    }

    int shown = 0;
    
    public void onChildEvent(String aToolName, Tool aTool) {
        System.out.println("Parent dispatch invoked for " + aToolName);
    }    
    
    public void terminate() {
        // Exits the process only when the tool is neither in a telespace nor a child of another
        // dispatch.
        if ((getTool().getTelespace() == null) && (getParentDispatch() == null)) {
            System.out.println("Terminating");
            System.exit(0);        
        } 
    }
    
    public void onClick(String componentName) {

        if (getParentDispatch() != null) 
            getParentDispatch().onChildEvent(componentName, getTool());
        
        if (getTool().getTelespace() == null) {
            list.addItem("okay");
            return;
        }    
        
        if (componentName.equals("Button")) {
            new Window("Anja", "Standalone Anja", this, getTool().getTelespace().getTransceiver(), 0, 0);
            return;
        }
            
    }

     
}
