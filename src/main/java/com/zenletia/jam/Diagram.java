/*
 * Diagram component that delegates painting to an AbstractDiagramModel and forwards drawing and
 * image display to its UIDiagram peer.
 */
package com.zenletia.jam;

import com.zenletia.jam.diagram.AbstractDiagramModel;
import com.zenletia.jpeer.ByteInputStream;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Tool;

import java.io.File;
import java.io.FileInputStream;

public class Diagram extends Component {
    protected AbstractDiagramModel model;

    public Diagram(String name, Tool tool) {
        super(name, tool);
    }

    /**
     * A model must be set with setModel before painting.
     */
    protected void paint() {
        model.paint(this);
    }

    public void setModel(AbstractDiagramModel model) {
        this.model = model;
    }

    /**
     * Requires the UI component to be a UIDiagram, as created by createUIComponent.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        ((UIDiagram) getUIComponent()).drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x1, int y1, int x2, int y2) {
        ((UIDiagram) getUIComponent()).drawRect(x1, y1, x2, y2);
    }

    /**
     * Reads the whole file into memory and displays it. A missing or empty file has length zero
     * and shows nothing, and read errors only print a message.
     */
    public void displayFromFile(String name) {
        File file = new File(name);
        int len = (int) file.length();
        if (len != 0) {
            byte data[] = new byte[len];
            try {
                FileInputStream fis = new FileInputStream(name);
                fis.read(data, 0, len);
                fis.close();
                ((UIDiagram)ui).display(data);
            } catch(Exception e) {
                System.err.println("Error when trying to load an image: " +
                        name);
            }
        }
    }

    /**
     * Closes the stream after reading it fully, before the data is displayed.
     */
    public void displayFromStream(ByteInputStream bis) {
        byte data[] = bis.readArray();
        bis.close();
        ((UIDiagram)ui).display(data);
    }

    public void reset() {
        ((UIDiagram)ui).reset();
    }

    public int getType() {
        return 9;
    }

    public void createUIComponent() {
        ui = new UIDiagram(this);
    }
}
