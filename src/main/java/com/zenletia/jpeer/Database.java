/*
 * Keeps named XMLDocuments in a Hashtable and stores them all in one file. The constructor either
 * writes a new file at once or parses the existing one, wrapping each Document element; save
 * rewrites the whole file as a Documents root holding each document's serialised root element,
 * encoded as UTF-8. One Transaction is current at a time: openTransaction waits until the previous
 * one is stopped, commitTransaction saves only for a read-write transaction, and both commit and
 * abort clear the slot.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementEnum;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Database {
    Hashtable documents;
    String name;

    public Database() {
    }

    /**
     * The current transaction; null once committed or aborted.
     */
    Transaction transaction = null;

    public Database(String name, boolean isCreated) {
        this.name = name;
        documents = new Hashtable();

        if (isCreated) {
            // A new database is saved right away, so the file starts as an empty Documents
            // element.
            save();
        }
        else
            try {
                Document rootDocument = Misc.parseDocument(new FileInputStream(name));

                // Document elements are taken at any depth; a repeated Name keeps the last one in
                // the map.
                ElementEnum elEnum = new ElementEnum(rootDocument.getElementsByTagName("Document"));

                while (elEnum.hasMore()) {
                    Element el = elEnum.openNext();

                    XMLDocument document = new XMLDocument(el.getAttribute("Name"), this, el);

                    documents.put(el.getAttribute("Name"), document);
                }
            } catch (IOException ioe) {
                // Only the message is printed; the database stays usable with no documents.
                System.err.println("Cannot open database " + name);
            }
    }

    public boolean documentExists(String name) {
        return documents.containsKey(name);
    }

    // Enumerate document names
    public BSTREnum openDocumentNameEnum() {
        return new BSTREnum(documents.keys());
    }

    public AbstractDocument openDocument(String name) {
        return (AbstractDocument)documents.get(name);
    }

    public XMLDocument openXMLDocument(String name) {
        return (XMLDocument)openDocument(name);
    }

    // Remove a document from the database
    public void deleteDocument(String name) {
        documents.remove(name);
    }

    public XMLDocument createXMLDocument(String name, String content) {
        XMLDocument document = new XMLDocument(name, this, content);

        documents.put(name, document);
        return document;
    }

    public Transaction openTransaction(boolean forceReadOnly, boolean allowReadOnly) {
        // Spins with no sleep until the previous transaction reports isStopped; a null slot passes
        // at once.
        while (transaction != null && !transaction.isStopped())
            ;

        transaction = new Transaction(this, forceReadOnly, allowReadOnly);

        return transaction;
    }

    public Transaction newReadOnlyTransaction() {
        return openTransaction(true, true);
    }

    public Transaction newReadWriteTransaction() {
        return openTransaction(true, false);
    }

    public void abortTransaction() {
        transaction = null;
    }

    public void commitTransaction() {
        // Needs an open transaction; calling it with none throws NullPointerException.
        if (!transaction.isReadOnly())
            save();

        transaction = null;
    }

    public void save() {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("<Documents>");

            // Documents are written in Hashtable enumeration order, not in the order they were
            // added.
            for (Enumeration e = documents.keys(); e.hasMoreElements(); ) {
                String docName = (String)e.nextElement();
                // Every stored document is cast to XMLDocument here.
                XMLDocument document = (XMLDocument)documents.get(docName);
                System.err.println("Saving document: "+docName);
                StringWriter docStringWriter = new StringWriter();

                Misc.transform2(document.openRootElement(), docStringWriter);
                docStringWriter.close();
                String docString = docStringWriter.toString();
                sb.append(docString);
            }
            sb.append("</Documents>");
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(name), "UTF8"));
            pw.print(sb.toString());
            pw.close();
        } catch (Exception e) {
            // Any failure, including an IOException on the file, is printed and not rethrown.
            e.printStackTrace();
            System.err.println("Could not save database " + name);
        }
    }
}
