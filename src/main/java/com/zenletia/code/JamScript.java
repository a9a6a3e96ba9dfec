package com.zenletia.code;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JamScript extends Script {
  public JamScript(Element e) {
    super(e);

    // Reads only the first Commands element. Command elements at any depth below it are taken in
    // document order.
    Element elem = (Element) e.getElementsByTagName("Commands").item(0);
    NodeList nl = elem.getElementsByTagName("Command");
    for (int i = 0; i < nl.getLength(); i++) {
      Command c = Command.newInstance((Element) nl.item(i));
      // An unknown command name gives null and is left out.
      if (c != null)
        commands.add(c);
    }
  }
}
