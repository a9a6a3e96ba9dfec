/*
 * Base for export encoders: its static export only prints a message to stderr and writes nothing.
 */
package net.zenletia.richtext;

import java.io.Writer;

import javax.swing.text.StyledDocument;

public class StyledDocumentExportEncoder {
    /**
     * Write an export document version. 
     */
    public static void export(StyledDocument doc, Writer outputWriter) {
        System.err.println("Calling abstract class"); 
    }
}
