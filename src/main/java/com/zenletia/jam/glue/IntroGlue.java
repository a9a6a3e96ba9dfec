/*
 * Fills two static labels in the intro tool with VersionInfo text when its UI is set up, and
 * ignores clicks.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.Transceiver;
import com.zenletia.jpeer.VersionInfo;

public class IntroGlue extends Dispatch {
    
    protected Transceiver transceiver;
    
    public void onSetUIProperties() {
        
        Static about1 = (Static) getTool().getComponentContainer().
            openComponentByName("Static1");
        about1.setText(VersionInfo.INTRO_INFO);
        
        Static about2 = (Static) getTool().getComponentContainer().
            openComponentByName("Static2");
        about2.setText(VersionInfo.BUILD_INFO);
    }

    public void onClick(String componentName) {}      
}
