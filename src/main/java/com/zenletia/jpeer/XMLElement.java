/*
 * Pairs a DOM element with the database it came from and renders the element as text by streaming
 * it through a piped writer and reader into a buffer.
 */
package com.zenletia.jpeer;

import com.zenletia.helper.ElementToWriter;

import java.io.PipedReader;
import java.io.PipedWriter;

import org.w3c.dom.Element;

/**
* Decorator class for DOM Element
**/

public class XMLElement {    
    XMLDatabase database;
    Element element;

    public XMLElement(Element aElement, XMLDatabase aDatabase) {
        element = aElement;
        database = aDatabase;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            PipedWriter dataWriter = new PipedWriter();
            PipedReader dataReader = new PipedReader(dataWriter);
            ElementToWriter.transfer(element, dataWriter); 
            int aChar;
            // PipedReader reports end of stream only after the writer side is closed. On any
            // exception the text read so far is returned.
            while ((aChar = dataReader.read()) != -1)
                stringBuffer.append((char) aChar);
            dataReader.close();    
        } catch (Exception e) {
            // return whatever has been read so far
        }    
        return stringBuffer.toString();
    }
    

}
