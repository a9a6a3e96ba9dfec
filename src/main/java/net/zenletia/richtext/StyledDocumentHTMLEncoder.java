/*
 * Converts a StyledDocument to HTML in two passes. It first encodes the document with
 * StyledDocumentEncoder.getElement, then reads that XML into a tree of Span objects: one root span
 * for the whole text, one child per paragraph with alignment tags, and under each paragraph one
 * child per styled run with font, colour and emphasis tags. Span.write walks the tree in order,
 * printing the escaped text between and inside spans with each span's tags around its range.
 * Pictures are either written as files to a given directory or returned in the list, numbered by a
 * static counter.
 */
package net.zenletia.richtext;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.Telespace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StyledDocumentHTMLEncoder extends StyledDocumentExportEncoder {
    protected OutputStream stream;
    /**
     * Numbers pictures when no directory is given; it is static and nothing here resets it, so
     * numbers keep rising across exports within one run.
     */
    protected static int picNo = 1;
    public static HashMap imageFiles;

    public StyledDocumentHTMLEncoder(OutputStream s) {
        stream = s;    
    }

    /**
     * Wraps the Writer in a PrintWriter and exports with a null prefix.
     */
    public static List export(StyledDocument doc, Writer target, String dir) throws IOException, BadLocationException {
        return export(doc, new PrintWriter(target), dir);
    }

    /**
     * With a null prefix and no directory, image sources come out as null:1, null:2 and so on,
     * since the prefix is concatenated as it is.
     */
    public static List export(StyledDocument doc, PrintWriter writer, String dir) throws IOException, BadLocationException {
        return export(doc, writer, dir, null);
    }

    /**
     * Exports this StyledDocument into HTML written to a Writer. An error, e.g. a picture that
     * cannot be written to dir, is thrown to the caller.
     */
    public static List export(StyledDocument doc, 
                              PrintWriter writer,
                              String dir, String prefix) throws IOException, BadLocationException {
        // Holds one Object pair of picture number and encoded data per picture when dir is null,
        // otherwise the full path of each written file.
        List list = new ArrayList();
        try {
            String text = doc.getText(doc.getStartPosition().getOffset(), doc.getLength());
            // The root span covers the whole text with no tags, and paragraphs become its
            // children.
            Span span = new Span(0, text.length(), null, null);

            // The first Element in the encoded tree is the root section, and its Elements child
            // holds the paragraphs.
            Element root = ((Element)StyledDocumentEncoder.getElement(doc).getElementsByTagName("Element").item(0));
            Element parentElements = (Element)root.getElementsByTagName("Elements").item(0);
            Element element;

            NodeList nodeList = parentElements.getElementsByTagName("Element");

            for (int i = 0; i < nodeList.getLength(); i++) {
                element = (Element)nodeList.item(i);
                // getElementsByTagName also returns the runs inside paragraphs, so only direct
                // children are treated as paragraphs.
                if (element.getParentNode() != parentElements) {
                    continue;
                }
                int start = Integer.parseInt(element.getAttribute("Start"));
                int end = Integer.parseInt(element.getAttribute("End"));
                // A paragraph one character long holds only its newline, so it gets no span, and
                // the root span prints that newline as <br> in the gap between its neighbours.
                if (start + 1 == end) {
                    continue;
                }

                Element attributes = (Element)element.getElementsByTagName("Attributes").item(0);
                NodeList attributesList = attributes.getElementsByTagName("Attribute");

                Span parSpan = null;
            
                // Alignment 1 and 2 are the StyleConstants values for centre and right; left and
                // justified add no tags, so such a paragraph span stays plain.
                for (int j = 0; j < attributesList.getLength(); j++) {
                    Element attrElement = (Element)attributesList.item(j);
                    String name = attrElement.getAttribute("Name");
                    if (name.equals("Alignment")) {
                        String alignment = attrElement.getAttribute("Value");
                        String afterStart = null;
                        if (alignment.equals("1")) { // center
                            alignment = "center";
                            afterStart = "/center";
                        }
                        if (alignment.equals("2")) { // right aligned
                            alignment = "span style='float: right; text-align: right;'";
                            afterStart = "/span";
                        }
                        if (afterStart != null) {
                            // For example, a centred paragraph from 0 to 12 writes <center> before
                            // its text and </center> after it.
                            parSpan = new Span(start, end,
                                               "<" + alignment + ">",
                                               "<" + afterStart + ">");
                        }
                    }
                }

                if (parSpan == null) {
                    parSpan = new Span(start, end, null, null);
                }
                // Paragraphs arrive in ascending offset order, which Span.write needs in order to
                // print the gaps between them.
                span.addChild(parSpan);

                // A paragraph without an Elements child has no runs, and its text is printed plain
                // inside the paragraph span.
                Element child = (Element)element.getElementsByTagName("Elements").item(0);
                if (child == null) {
                    continue;
                }
                // Runs are leaves, so every Element found here is a direct child of this
                // paragraph.
                NodeList nodeList2 = child.getElementsByTagName("Element");
                for (int j = 0; j < nodeList2.getLength(); j++) {
                    Element contElement = (Element)nodeList2.item(j);
                    int contStart = Integer.parseInt(contElement.getAttribute("Start"));
                    int contEnd = Integer.parseInt(contElement.getAttribute("End"));
                
                    Element contAttributes = (Element)contElement.getElementsByTagName("Attributes").item(0);
                    NodeList attrList = contAttributes.getElementsByTagName("Attribute");
                    for (int k = 0; k < attrList.getLength(); k++) {
                        Element attrElement = (Element)attrList.item(k);
                        String name = attrElement.getAttribute("Name");
                        if (name.equals("icon")) {
                            // Without a directory, the picture is referenced as prefix:number, and
                            // its still-encoded data goes back to the caller under that same
                            // number.
                            if (dir == null) {
                                // no directory provided so reference the picture by number and return its data in the list
                                String data = attrElement.getAttribute("Value");
                                Object[] pair = new Object[2];
                                pair[0] = new Integer(picNo++);
                                pair[1] = data;
                                list.add(pair);
                                // A picture span has no end tag, and the run's own character is
                                // still printed after the img tag.
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       "<img src='" + prefix + ":" + pair[0] + "'>",
                                                       null));
                            } else { 
                                // write picture to directory "dir" and reference it with src attribute
                                String data = attrElement.getAttribute("Value");
                                // The Value string is turned back into bytes through
                                // Record.stringToStream and copied byte by byte into the new file;
                                // a failed write throws IOException to the caller.
                                InputStream stream = new BufferedInputStream(Record.stringToStream(data));

                                // use a generated file name
                                String fileName = Telespace.generateID() + ".jpg";
                                String fullFileName = dir + "/" + fileName;

                                OutputStream out = 
                                    new BufferedOutputStream(new FileOutputStream(fullFileName));
                                int b;
                                while ((b = stream.read()) != -1) {
                                    out.write(b);
                                }
                                stream.close();
                                out.close();
                                list.add(fullFileName);

                                // The written file is loaded again to read its natural size, which
                                // ratio then scales: ratio 0.5 on a 400 by 300 picture gives width
                                // 200 and height 150.
                                ImageIcon icon = new ImageIcon(fullFileName);

                                double ratio = Double.parseDouble(attrElement.getAttribute("Ratio"));
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       "<img width='" + // scale picture based on ratio
                                                       (int)(ratio*icon.getIconWidth()) +
                                                       "' height='" +
                                                       (int)(ratio*icon.getIconHeight()) +
                                                       "' src='" + fileName + "'>",
                                                       null)); // no end tag for picture
                            }
                        }
                        else if (name.equals("family")) {
                            String family = attrElement.getAttribute("Value");
                            // Tags are added only for runs at least two characters long that end
                            // within the text; the last run ends one past the text, on Swing's
                            // trailing newline, so it gets none.
                            if (contStart + 1 < contEnd && contEnd <= text.length()) {                    
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       "<font face=\"" + attributeToHtml(family) + "\">", "</font>"));
                            }
                        }
                        else if (name.equals("size")) {
                            // The size value goes into font-size unchanged, with no unit added.
                            String size = attrElement.getAttribute("Value");
                            if (contStart + 1 < contEnd && contEnd <= text.length())
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       "<span style='font-size: " + size + "'>", "</span>"));
                        }
                        else if (name.equals("foreground")) {
                        
                            String blue = attrElement.getAttribute("Blue");
                            String green = attrElement.getAttribute("Green");
                            String red = attrElement.getAttribute("Red");
                            if (contStart + 1 < contEnd && contEnd <= text.length())
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       "<span style='color: rgb(" + red + "," + green + "," + blue + ")'>",
                                                       "</span>"));
                        }
                        else if (name.equals("bold")) {
                            // A false flag adds no span, so unstyled text gets no empty tag pair.
                            String bold = (attrElement.getAttribute("Value").equals("true") ? "<b>" : null);
                            if (bold != null && contStart + 1 < contEnd && contEnd <= text.length())
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       bold, "</b>"));
                        }
                        else if (name.equals("italic")) {
                            String italic = (attrElement.getAttribute("Value").equals("true") ? "<i>" : null);
                            if (italic != null && contStart + 1 < contEnd && contEnd <= text.length())
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       italic, "</i>"));
                        }
                        else if (name.equals("underline")) {
                            String underline = (attrElement.getAttribute("Value").equals("true") ? "<u>" : null);
                            if (underline != null && contStart + 1 < contEnd && contEnd <= text.length())
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       underline, "</u>"));
                        }
                        else if (name.equals("strikethrough")) {
                            String strikethrough = (attrElement.getAttribute("Value").equals("true") ? "<s>" : null);
                            if (strikethrough != null && contStart + 1 < contEnd && contEnd <= text.length())
                                parSpan.addChild(new Span(contStart,
                                                       contEnd,
                                                       strikethrough, "</s>"));
                        }
                    }
                }
            }
        
            // write HTML text
            span.write(text, writer);
        }
        catch (IOException e) {
            System.err.println("IO error while exporting");
            throw e;
        } catch (BadLocationException e) {
            System.err.println("Bad location error while exporting");
            throw e;
        }
        return list;
    }

    /**
     * Escapes the five characters that can break a quoted HTML attribute; it is used for the font
     * face, which sits inside double quotes.
     */
    private static String attributeToHtml(String value) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '&') {
                result.append("&amp;");
            } else if (c == '<') {
                result.append("&lt;");
            } else if (c == '>') {
                result.append("&gt;");
            } else if (c == '"') {
                result.append("&quot;");
            } else if (c == '\'') {
                result.append("&#39;");
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * A range of the text with optional tags around it; its children must lie inside it, in
     * ascending order and without overlap, or substring in write throws.
     */
    static class Span {
        protected int start;
        protected int end;
        protected String startTag;
        protected String endTag;
        protected ArrayList children;
        /**
         * The child added most recently; addChild merges a new span into it when both cover the
         * same range.
         */
        protected Span lastAdded = null;

        public Span(int start, int end, String startTag, String endTag) {
            this.start = start;
            this.end = end;
            this.startTag = startTag;
            this.endTag = endTag;
            children = new ArrayList();
        }

        public void addChild(Span span) {
            // Merging keeps the tags nested: adding <b> and then <i> on 3 to 8 gives start tags
            // <b><i> and end tags </i></b>. Only the last child is compared, so a span for the
            // same range added after a different one becomes a separate child.
            if (lastAdded != null && lastAdded.start == span.start && lastAdded.end == span.end) {
                if (lastAdded.startTag == null) {
                    lastAdded.startTag = span.startTag;
                } else {
                    if (span.startTag != null)
                        lastAdded.startTag = lastAdded.startTag + span.startTag;
                }
                if (lastAdded.endTag == null) {
                    lastAdded.endTag = span.endTag;
                } else {
                    if (span.endTag != null)
                        lastAdded.endTag = span.endTag + lastAdded.endTag;
                }
            }
            else {
                children.add(span);
                lastAdded = span;
            }
        }

        /**
         * Prints the start tag, then for each child the text from the previous position up to the
         * child's start followed by the child itself, then the rest up to end and the end tag. It
         * returns end so the parent resumes there: a paragraph from 0 to 10 with a child from 2 to
         * 5 prints text 0 to 2, the child, then text 5 to 10.
         */
        public int write(String text, PrintWriter writer) {
            if (startTag != null) {
                writer.print(startTag);
            }
            Iterator iterator = children.iterator();
            int oldPos = start;
            while (iterator.hasNext()) {
                Span span = (Span)iterator.next();
                writer.print(plainToHtml(text.substring(oldPos, span.start)));
                oldPos = span.write(text, writer);
            }
            // The last paragraph ends one past the text, on Swing's trailing newline, so end is
            // clamped, and the clamped value is kept in the field.
            if (end > text.length()) {
                end = text.length();
            }
            writer.print(plainToHtml(text.substring(oldPos, end)));
            if (endTag != null) {
                writer.print(endTag);
            }
            return end;
        }

        /**
         * Escapes text content and turns each newline into <br>; quotes are left as they are here,
         * because this text does not go inside attributes.
         */
        public String plainToHtml(String text) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    result.append("<br>");
                } else if (c == '&') {
                    result.append("&amp;");
                } else if (c == '<') {
                    result.append("&lt;");
                } else if (c == '>') {
                    result.append("&gt;");
                } else {
                    result.append(c);
                }
            }
            return result.toString();
        }
    }
}
