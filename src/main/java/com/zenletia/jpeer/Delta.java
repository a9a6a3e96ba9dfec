/*
 * Represents one change to a record so it can be sent to a telespace member and stored. A delta is
 * either tied to a RecordSetEngine record or is a special delta that carries a raw DOM Element and
 * has no engine. getXMLElement and getRecord write the same named fields, and the Record
 * constructor reads them back. That constructor leaves engine null, so initEngine must run
 * afterwards to look the engine up again from the telespace, tool and component names.
 * DeltaComparator orders deltas by creation time.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ixnorix.DatumTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class represent some change to specified record
 */
public class Delta
{
    /**
     * Null marks a special delta, and both serializers branch on it: engine deltas write record
     * data, special deltas write element.
     */
    RecordSetEngine engine;
    Double recordID;
    Double deltaRecordID;
    Double componentID;
    Double toolID;
    Double telespaceID;
    Double receiverID;
    Double memberID;
    String componentName;
    String toolName;
    String telespaceName;
    String receiver;
    String sender;
    /**
     * Defaults to the moment the delta is built; the Record constructor replaces it with the
     * stored time when one exists.
     */
    DatumTime created = new DatumTime();
    /**
     * Change kind; only 0 and 2 make the serializers embed the current record content.
     */
    int type;
    Element element;
    TelespaceMember recipient;
    protected TelespaceMember restriction;
    protected int port;
    protected int size;

    public TelespaceMember getRecipient() {
        return recipient;
    }

    public Double getDeltaRecordID() {
        return deltaRecordID;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getReceiver() {
        return receiver;
    }

    public Double getReceiverID() {
        return receiverID;
    }

    /**
     * Shallow copy: created, element, engine and the member references are shared with the
     * original, so changing the DOM element through one delta affects the other.
     */
    public Delta copy() {

        Delta delta = new Delta();
        delta.engine = engine;
        delta.recordID = recordID;
        delta.deltaRecordID = deltaRecordID;
        delta.componentID = componentID;
        delta.toolID = toolID;
        delta.telespaceID = telespaceID;
        delta.receiverID = receiverID;
        delta.memberID = memberID;
        delta.componentName = componentName;
        delta.toolName = toolName;
        delta.telespaceName = telespaceName;
        delta.receiver = receiver;
        delta.sender = sender;
        delta.created = created;
        delta.type = type;
        delta.element = element;
        delta.recipient = recipient;
        delta.restriction = restriction;
        delta.port = port;
        delta.size = size;
        return delta;
    }

    public Delta() {
    }

    /**
     * Engine delta; the component name comes from the engine so initEngine can find the same
     * component again after a reload.
     */
    public Delta(RecordSetEngine e, Double rID, int t) {
        type = t;
        engine = e;
        recordID = rID;
        componentName = e.openName();
    }

    public void setRestriction(TelespaceMember r) {
        restriction = r;
    }

    public TelespaceMember getRestriction() {
        return restriction;
    }

    /**
     * Special delta: with engine null, the serializers write the Special marker and this element
     * instead of record data.
     */
    public Delta(TelespaceMember r, Element e) {
        engine = null;
        recipient = r;
        element = e;
    }

    public void setMemberID(Double id) {
        memberID = id;
    }

    /**
     * Construct Delta from Record content.
     */
    public Delta(Record r) {
        // Each field is read only when present, so a missing numeric field stays null (or 0 for
        // type, port and size). HostPort and Size go through Integer.parseInt, so a non-numeric
        // value throws NumberFormatException out of the constructor.
        deltaRecordID = r.getRecordID();
        if (r.hasField("Record"))
            recordID = r.openFieldAsDouble("Record");
        if (r.hasField("ReceiverID"))
            receiverID = r.openFieldAsDouble("ReceiverID");
        if (r.hasField("ChangeType"))
            type = r.openFieldAsLong("ChangeType").intValue();
        if (r.hasField("Component"))
            componentName =
                    r.openFieldAsString("Component");
        if (r.hasField("Tool"))
            toolName =
                    r.openFieldAsString("Tool");
        if (r.hasField("Telespace"))
            telespaceName =
                    r.openFieldAsString("Telespace");
        if (r.hasField("ReceiverName"))
            receiver =
                    r.openFieldAsString("ReceiverName");
        if (r.hasField("Member"))
            sender = r.openFieldAsString("Member");
        if (r.hasField("SenderID"))
            memberID = r.openFieldAsDouble("SenderID");
        // Without a stored Created value the delta counts as new, which moves it to the end of a
        // DeltaComparator ordering.
        if (r.hasField("Created"))
            created = new DatumTime(
                    r.openFieldAsString("Created"));
        else
            created = new DatumTime();
        if (r.hasField("HostPort"))
            port = Integer.parseInt(r.openFieldAsString("HostPort"));
        if (r.hasField("Size"))
            size = Integer.parseInt(r.openFieldAsString("Size"));
        if (r.hasField("SpecialElement")) {
            element = r.openFieldAsElement("SpecialElement");
        }
    }

    /**
     * Serializes Delta object as XML element. Requires a Document to create
     * the XML element. If the document is null a new one is created.
     *
     * @param doc root document for XML file
     * @return XML element. Return null if object is broken and should be
     * removed
     */
    public Element getXMLElement(Document doc) {
        try {
            if (doc == null) {
                DocumentBuilderFactory docFactory =
                        DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder =
                        docFactory.newDocumentBuilder();
                doc = docBuilder.newDocument();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        ElementWrapper root =
                new ElementWrapper(doc.createElement("Delta"));
        // HostPort is written for both kinds of delta, with 0 when setPort was never called.
        root.setAttribute("HostPort", port + "");
        if (engine != null) {
            root.setAttribute("Record", getRecordID().toString());
            root.setAttribute("Created", created.toString());
            root.setAttribute("Component", getComponentName());
            root.setAttributeAsLong("ChangeType", type);
            // Types 0 and 2 embed a serialized copy of the record as it is now, not as it was when
            // the delta was made; if the record no longer exists, no content is added.
            if (type == 0 ||
                    type == 2) {
                Record r = getEngine().openRecord(getRecordID());
                try {
                    if (r != null) {
                        Element e;
                        e = r.getXMLElement(doc);
                        if (e == null)
                            System.err.println("Delta content is null");
                        root.appendContentElement(e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while serializing the record returns null, which the contract
                    // above says marks the delta as broken.
                    return null;
                }
            } else {
                // Other change types get an empty Temp element, so every engine delta has a
                // content element.
                Element e = root.getElement().getOwnerDocument().createElement("Temp");
                root.appendContentElement(e);
            }
        } else {
            root.setAttribute("Special", "1");
            if (element != null) {
                // importNode makes a deep copy of the element in doc, because the stored element
                // may belong to another document.
                root.appendContentElement((Element) doc.importNode(element, true));
            } else {
                System.err.println("Element is null!");
            }
        }
        root.setAttribute("Tool", getToolName());
        root.setAttribute("Telespace", getTelespaceName());
        root.setAttribute("ReceiverName", receiver);
        // A delta with no receiver ID cannot be addressed, so it is logged and dropped by
        // returning null. receiverID is then set to -1, so a later call passes this check and
        // writes -1.
        if (receiverID == null) {
            receiverID = new Double(-1);
            Misc.error("Delta lost (ID of receiver is null) !!!!!!!!!!!!!!!!!!!");
            Misc.trace("Telespace: " + getTelespaceName());
            Misc.trace("Tool: " + getToolName());
            Misc.trace("Receiver: " + receiver);
            return null;
        }
        try {
            root.setAttribute("ReceiverID", receiverID.toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
            Misc.trace("Telespace: " + getTelespaceName());
            Misc.trace("Tool: " + getToolName());
            Misc.trace("Receiver: " + receiver + "/" + receiverID);
        }
        // Sender name and ID are optional; the Record constructor leaves them null when they are
        // absent.
        if (sender != null)
            root.setAttribute("Member", sender);
        if (memberID != null)
            root.setAttribute("SenderID", memberID.toString());
        return root.getElement();
    }

    /**
     * Builds the stored form that the Record constructor reads back. Record content is stored
     * under Content and the special element under SpecialElement. A NullPointerException from a
     * null receiverID or memberID stops the filling at that point, but the partly filled record is
     * still returned. For example, a null memberID leaves out only SenderID.
     */
    public Record getRecord() {
        Record r = new Record();
        try {
            if (engine != null) {
                r.setFieldAsString("Created", created.toString());
                r.setFieldAsDouble("Record", getRecordID());
                r.setFieldAsString("Component", getComponentName());
                r.setFieldAsLong("ChangeType", new Long(type));
                if (type == 0 || type == 2) {
                    try {
                        // Uses a fresh document from Misc, since there is no caller document here.
                        Element e =
                                getEngine().openRecord(getRecordID()).getXMLElement(Misc.newDocument());
                        r.setFieldAsElement("Content", e);
                    } catch (IOException ex) {
                        System.err.println(ex.toString());
                    } catch (NullPointerException nx) {
                    }
                }
            } else {
                r.setFieldAsString("Special", "1");
                try {
                    r.setFieldAsElement("SpecialElement", element);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            r.setFieldAsString("HostPort", String.valueOf(port));
            r.setFieldAsString("Tool", getToolName());
            r.setFieldAsString("Telespace", getTelespaceName());
            r.setFieldAsString("ReceiverName", receiver);
            r.setFieldAsString("ReceiverID", receiverID.toString());
            if (sender != null)
                r.setFieldAsString("Member", sender);
            r.setFieldAsString("SenderID", memberID.toString());
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
        return r;
    }

    /**
     * Set receiver of this Delta.
     */
    public void setReceiver(TelespaceMember r) {
        // Keeps the display name, numeric ID and member object together, so both serializers and
        // getRecipient report the same receiver.
        receiver = r.getContact().openVCard().openIdentification().openFullName();
        receiverID = r.getID();
        recipient = r;
    }

    public RecordSetEngine getEngine() {
        return engine;
    }

    public Double getRecordID() {
        return recordID;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getToolName() {
        return toolName;
    }

    public String getTelespaceName() {
        return telespaceName;
    }

    public void setToolName(String name) {
        toolName = name;
    }

    public void setTelespaceName(String name) {
        telespaceName = name;
    }

    /**
     * Only engine deltas (element null) need lookup: telespace by name, then tool, then component
     * by name, cast to RecordSetEngine. The result is true whichever way the lookup ends, so
     * callers can tell a failed lookup only by engine still being null.
     */
    boolean initEngine(Transceiver t) {
        if (element == null) {
            Telespace s = t.getProtectedTelespace(telespaceName);
            if (s == null) {
                System.err.println("Space " + telespaceName + " is null");
                return true;
            } else {
                Tool tl = s.getToolContainer().openTool(toolName);
                if (tl == null) {
                    System.err.println("Tool " + toolName + " is null");
                    return true;
                } else {
                    engine = (RecordSetEngine) tl.getComponentContainer().openComponentByName(
                            componentName);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Raw Comparator: both arguments are cast to Delta, so mixing in other objects throws
     * ClassCastException.
     */
    public static class DeltaComparator
            implements Comparator {
        public DeltaComparator() {
        }

        /**
         * Orders by creation time. Two deltas created at the same time are ordered by identity, so
         * a sorted set keeps both and still finds each; only a delta compared with itself is equal.
         */
        public int compare(Object obj1, Object obj2) {
            Delta e1 = (Delta) obj1;
            Delta e2 = (Delta) obj2;
            // Compares creation times; equal times fall through to the identity tie-break below.
            int res = e1.created.compareTo(e2.created);
            if (res == 0 && e1 != e2)
                return System.identityHashCode(e1) < System.identityHashCode(e2) ? -1 : 1;
            else return res;
        }
    }


    /**
     * Adds one delta and removes it again. Delta does not override equals, so remove matches by
     * identity, and the program prints 1 then 0.
     */
    public static void main(String[] args) {
        Delta d = new Delta();
        ArrayList l = new ArrayList();

        l.add(d);
        System.out.println(l.size());
        l.remove(d);
        System.out.println(l.size());

    }
}
