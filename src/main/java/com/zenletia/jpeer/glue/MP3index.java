/*
 * On the Add button, lets the user pick an MP3 file through a file dialog and shows the chosen
 * path in an information box. A null result shows nothing.
 */
package com.zenletia.jpeer.glue;

import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.RecordSetEngine;

public class MP3index extends Dispatch {        
    RecordSetEngine rs;
    String fullName;
    
    public void onSetUIProperties() {
        rs = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("RecordSet");
    }

    public void onClick(String componentName) {
        if (componentName.equals("Add")) {
            String fileName = Application.openFileDialog("Select a MP3 file", null, null, new String[] {"mp3"});
            if (fileName != null) {
                Application.messageBox(fileName, "Selected", Application.OK, Application.INFORMATION);
            }    
        }    
    }

 
     
}
