/*
 * Sends instant messages to one chosen telespace member and shows the ones received. At setup the
 * combo box lists every member's full name, and a table maps each name to its member. Button looks
 * up the selected name and posts that member an InstantMessage delta carrying the sender's name
 * and the body text. An incoming InstantMessage appears in a message box, and any other element is
 * shown as its text form.
 */
package com.zenletia.jpeer.glue;

import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import de.belvotia.util.ElementWrapper;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.TelespaceMemberEnum;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class Messaging extends Dispatch {         
    Edit body;
    ComboBox combo;
    Static statusStatic;
    /**
     * Keyed by full name, so when two members share a name only the later one is kept, and both
     * combo entries send to it.
     */
    Hashtable ids;
    
    public void onSetUIProperties() {
        statusStatic = (Static) getTool().getComponentContainer().openComponentByName("StatusStatic");
        body = (Edit) getTool().getComponentContainer().openComponentByName("Body");
        combo = (ComboBox) getTool().getComponentContainer().openComponentByName("Combo");
        TelespaceMemberEnum en = getTool().getTelespace().openTelespaceMembers().createEnum();
        ids = new Hashtable();
        while (en.hasMore()) {
            TelespaceMember m = en.openNext();
            String fn = m.getContact().openVCard().openIdentification().openFullName();
            combo.addItem(fn);
            ids.put(fn, m);
        }
    }

    public void onClick(String componentName) {
        if (componentName.equals("Button")) {
            String item = combo.getSelectionText();
            // A null selection means no entry is chosen, so a warning is shown and nothing is
            // sent.
            if (item == null) {
                Application.messageBox("No contact selected", "Warning", Application.OK, Application.WARNING);
                return;
            }    
            TelespaceMember m = (TelespaceMember) ids.get(item);
            Element e = StorageManager.createTemporaryElement("InstantMessage", null); 
            e.setAttribute("From", getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().openVCard().openIdentification().openFullName());
            ElementWrapper wrapper = new ElementWrapper(e);
            // The body becomes the element's content, which onNewDelta reads back as the value of
            // the first child.
            wrapper.appendContent(body.getText());
            Delta d = new Delta(m, e);
            getTool().postDelta(d);
            statusStatic.setText("Message has been sent to " + item);
            body.setText("");
        }
    }



    public void onNewDelta(Element e) {
        if (e.getNodeName().equals("InstantMessage")) {
            String from = e.getAttribute("From");
            String msg = "- no text -";
            // With no first child, the placeholder text is shown instead.
            if (e.getFirstChild() != null)
                msg = e.getFirstChild().getNodeValue();
            Application.messageBox(msg, "New instant message from " + from, Application.OK, Application.INFORMATION);
        }
        else {
            Application.messageBox(new ElementWrapper(e).toString(), "Got", Application.OK, Application.INFORMATION);
        }        
    }


}
