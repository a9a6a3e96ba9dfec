/*
 * A Dispatch subclass whose hooks (onSetUIProperties, onClick, onNewDelta, syncToMember) are
 * empty. initialize only runs the inherited setup.
 */
package com.zenletia.jamx.glue;

import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.TelespaceMember;

import org.w3c.dom.Element;

public class Tram1Glue extends Dispatch
{
    public void initialize()
    {
      super.initialize();
      // Both branches end the method, so a missing telespace changes nothing here.
      if(getTool().getTelespace()==null)
    {
        return;
    }

    }
	    
    public void onSetUIProperties()
    {
    }

    public void onClick(String command)
    {
    }
    
    public void onNewDelta(Element newDelta) {
    }
    
    protected void syncToMember(String urlString,TelespaceMember contact) {
    }

}
