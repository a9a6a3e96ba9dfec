package com.zenletia.jpeer;

import de.belvotia.util.ElementEnum;
import de.belvotia.util.ElementWrapper;

import com.zenletia.jamx.VirtualFieldFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixnorix.DatumTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Record is exchanged between an application and its RecordSetEngine.
 *
 * A record manages a set of data fields. These data fields are accessed by a field name and
 * are stored as strings. There are corresponding field get and set methods for other types.
 *
 * Records are created with no data fields. Data fields may be added by setField and setFieldAsXXX.
 */
public class Record {

  /**
   * Maximum length of a field value stored directly; longer values become virtual fields.
   */
  public final static int MAX_FIELD_LENGTH = 100;

  /**
   * Record field values by name.
   */
  protected HashMap fields = new HashMap();

  /**
   * Fields which have been modified
   */
  protected Collection modified = new HashSet();

  /**
   * The engine managing that record.
   */
  protected RecordSetEngine engine;

  /**
   * The record's id.
   */
  protected String id;

  /**
   * lazy field values
   */
  protected boolean lazy = false;
  /**
   * Names of fields already fetched from the engine in lazy mode. A new set is created each time
   * setLazy(true) is called.
   */
  protected Collection loaded;

  public Record(RecordSetEngine engine) {
    this.engine = engine;
  }

  public void setLazy(boolean lazy) {
    this.lazy = lazy;
    if (lazy) loaded = new HashSet();
  }

  public void setField(String fieldName, Object value) {
    setField(fieldName,value,true);
  }

  /**
   * Sets a data field.
   */
  public void setField(String fieldName, Object value, boolean calculateSize) {
    // A null value throws here; setFieldAsString turns null into "" first.
    String s = value.toString();

    // Values of up to 100 characters are kept as strings. Longer ones become virtual fields, so
    // getField may return a non-String, and openFieldAsString relies on toString.
    if (s.length() <= Record.MAX_FIELD_LENGTH)
      fields.put(fieldName, s);
    else {
      fields.put(fieldName, VirtualFieldFactory.getInstance().newVirtualField(fieldName, s));
    }

    // Only calls with calculateSize true are listed as modified. The two-argument setField always
    // passes true.
    if (calculateSize) modified.add(fieldName);

    // A locally set field counts as loaded, so a later getField never overwrites it with the
    // engine value.
    if (lazy) loaded.add(fieldName);
  }


  public Object getField(String fieldName) {

    // In lazy mode each field is fetched from the engine once and then cached, even when the
    // engine returns null.
    if (lazy && (! loaded.contains(fieldName))) {
      // load lazy field value from engine
      Object value = engine.getFieldValue(this,fieldName);
      loaded.add(fieldName);
      fields.put(fieldName,value);
      return value;
    }

    return fields.get(fieldName);
  }

  /**
   * Sets an alternative record id. Care must be taken to avoid record id conflicts on your own !
   */
  public void setRecordID(String id) {
    this.id = id;
  }


  public Iterator getFieldNames() {
    // In lazy mode the names come from the engine, so they can include fields that getField has
    // not loaded yet.
    if (! lazy) return fields.keySet().iterator();
    else {
      // field names come from engine
      return engine.getFieldNames(this);
    }
  }

  public Iterator getModifiedFieldNames() {
    return modified.iterator();
  }


  public RecordSetEngine getEngine() {
    return engine;
  }


  protected boolean closed = false;

  protected int size;

  /**
   * A record made this way has no engine, so isRead returns false until setEngine is called.
   */
  public Record() {
    super();
  }



  public void setEngine(RecordSetEngine engine) {
    this.engine = engine;
  }

  /**
   * Rebuilds a record from the XML rendered out by getXMLElement(..).
   */
  public Record(Element element) {
    ElementWrapper el = new ElementWrapper(element);
    setRecordID(el.openAttribute("ID"));
    ElementEnum en = el.openContentElementEnumByName("Field");
    // size counts only the characters of values read here; the other constructors leave it at 0.
    size = 0;
    while (en.hasMore()) {
      ElementWrapper field = en.openNextWrapper();
      // A Field element with no content gives the value "".
      String value = field.getContentCount()==0 ? "" :
                     field.openContentText(0);
      setFieldAsString(field.openAttribute("Name"),value);
      size += value.length();
    }

  }


  /**
   * Returns the total length of the field values read by the XML constructor.
   */
  public int getSize() {
    return size;
  }


  /**
   * The copy carries field values as strings but not the record ID, and every copied field is
   * marked modified. In lazy mode the names and values are fetched from the engine.
   */
  public Object clone() {
    Record result = new Record(getEngine());
    // copy all fields (shallow)
    Iterator e = getFieldNames();
    while (e.hasNext()) {
      String name = (String) e.next();
      result.setFieldAsString(name, openFieldAsString(name));
    }
    return result;
  }


  public Record(Double recordID) {
    super();
    setRecordID(recordID.toString());
  }

  public Double getRecordID() {
    // The id must parse as a double; otherwise this throws.
    return new Double(id);
  }
  public boolean hasField(String name) {
    return fields.containsKey(name);
  }
  /**
   * Returns the record's author.
   */
  public Double getAuthor() {
    // hasField checks only local values, so in lazy mode a field not yet loaded counts as absent.
    if (hasField("_Author_"))
      return openFieldAsDouble("_Author_");
    else
      return null;
  }
  /**
   * Returns the record's creation date an time.
   */
  public DatumTime getCreated() {
    if (hasField("_Created_"))
      return new DatumTime(openFieldAsString("_Created_"));
    else
      return null;
  }
  public void setFieldAsString(String field, String value) {
    // A null value is stored as "", so it reads back the same as an empty one.
    if (value==null) value="";
    setField(field,value);
  }
  public void setFieldAsDouble(String field, Double value) {
    setFieldAsString(field,value.toString());
  }

  /**
   * Returns the field as Double, or 0 if it cannot be parsed.
   */
                         
  public Double openFieldAsDouble(String field) {
    try {
      return new Double(openFieldAsString(field)); }
    catch (Exception e) {                         
      // A missing field reads as "", so it also gives 0.
      return new Double(0); }
  }

  public String openFieldAsString(String field) {
    // "_Read_" is not stored; it is computed from isRead and is empty when the record has been
    // read.
    if (field.equals("_Read_")) {
      return (isRead())?"":"\u272d";
    }

    Object obj = getField(field);
    if (obj == null) obj = "";
    return obj.toString();
  }




  /**
   * Stores the stream contents as a string of two letters per byte.
   */


  public void setFieldAsBinary(String field, InputStream value) throws IOException {
    setFieldAsString(field,streamToString(value));
  }

  /**
   * To complement openFieldAsString(String) an analogous method to retrieve small binary field values
   * from corresponding record.
   */

  public InputStream openFieldAsBinary(String field) throws IOException {
    return stringToStream(openFieldAsString(field));
  }



  /**
   * Static help function: to translate an input stream into a human readable string
   */
  public static String streamToString(InputStream is) throws IOException {
    StringBuffer sb = new StringBuffer();
    DataInputStream in = new DataInputStream(new BufferedInputStream(is));
    try {
      for (;;) {
        byte b = in.readByte();
        // Each byte becomes two letters 'A'..'P', high nibble first. For example, 0x3C gives "DM"
        // and -1 gives "PP".
        char c1 = (char)((b >> 4) & 0xf);
        c1 = (char)(c1 + 'A');
        sb.append(c1);
        char c2 = (char)(((b) & 0xf));
        c2 = (char)(c2 + 'A');
        sb.append(c2);
      }
    }
    catch (EOFException e) {
      return sb.toString();
    }
  }

  /**
   * Static help function: to translate a byte array into a human readable string
   */
  public static String arrayToString(byte[] v) throws IOException {
    return streamToString(new ByteArrayInputStream(v));
  }

  /**
   * Static help function: to translate a human readable string into a byte array
   */
  public static byte[] stringToArray(String s) throws IOException {
    // An odd trailing character is dropped. Characters outside 'A'..'P' are masked to 4 bits
    // instead of rejected. For example, "DM" gives 0x3C.
    byte[] result = new byte[s.length()/2];
    for (int i=0; i < s.length()/2; i++) {
      result[i] = (byte)(
        (((s.charAt(i*2)-'A') & 0xf) << 4) |
        ((s.charAt(i*2+1)-'A')& 0xf));
    }
    return result;
  }

  /**
   * Static help function: to translate a human readable string into an input stream
   */
  public static InputStream stringToStream(String s) throws IOException {
    return
      new BufferedInputStream(
        new ByteArrayInputStream(stringToArray(s)));
  }


  public void setFieldAsElement(String field,Element el) throws IOException {
    // the StringWriter has no limits...
    StringWriter o = new StringWriter();
    Misc.transform2(el,o);
    o.close();
    setFieldAsString(field,o.toString());
  }

  public Long openFieldAsLong(String field) {
    // Unlike openFieldAsDouble, an empty or non-numeric field throws NumberFormatException here.
    return new Long(openFieldAsString(field));                                
  }
  public void setFieldAsLong(String field,Long value) {
    setFieldAsString(field, value.toString());
  }

  public Element openFieldAsElement(String field) {
    String data = openFieldAsString(field);
    return Misc.parseDocument(new StringReader(data)).getDocumentElement();
  }

  /**
   * Serializes record to XML.
   */
  public Element getXMLElement(Document doc) {

    // create result element
    Element el = doc.createElement("Record");
    // The record must have an ID; getRecordID throws otherwise.
    el.setAttribute("ID", getRecordID().toString());

    // create and append $Field elements
    for (Iterator e = getFieldNames(); e.hasNext();) {
      String name = (String) e.next();
      ElementWrapper field = new ElementWrapper(new ElementWrapper(el).createElement("Field",new ElementWrapper(el)));
      field.setAttribute("Name", name);
      field.appendContent(openFieldAsString(name));
    }

    return el;
  }


  /**
   * Closing a record calls cleanUp ...
   */
  public void close() {
    cleanUp();
    closed = true;
  }

  /**
   * Does nothing; hook for subclasses.
   */
  protected void cleanUp() {
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Checks if this record is was marked as read.
   * Uses a local property keyed by engine name, record ID and member ID.
   */
  public boolean isRead() {
    try {
      // Without an engine or tool, the record counts as unread.
      if (getEngine() == null
        || getEngine().getTool() == null) return false;

      TelespaceMember peer = getEngine().getTool().getTelespace().getTransceiver().getTelespaceMember();

      String propName = "_Read_" + peer.getID();

      // Modifier check: return true if modifer is current user
      if (hasField("_Modifier_") && openFieldAsDouble("_Modifier_").equals(peer.getID()))
        return true;

      // Local read flag
      RecordSetEngine engine = getEngine();

      if (engine == null || engine.getTool() == null) {
        Misc.error("Engine or tool is null");
        return true;
      }

      PropertyList l = engine.getTool().getPropertyList();
      // The key is built from the engine name, record ID and member ID. For example, engine
      // "Notes" and record 5 start the key with "_Notes$5.0$". Only the value "1" means read.
      String local = l.openPropertyAsString(
              '_'+engine.getName()+'$'+getRecordID()+'$'+peer.getID()+'_');
      return local!=null && local.equals("1");

    }
    catch (NullPointerException e) {
      e.printStackTrace();
      return true;
    }
  }

  /**
   * Sets the local read flag of this record.
   */
  public void markRead(boolean readFlag) {

    // When the flag already matches, nothing is written, so no property-list transaction is
    // opened.
    if (readFlag == isRead()) return;

    try {

      TelespaceMember peer = getEngine().getTool().getTelespace().getTransceiver().getTelespaceMember();

      RecordSetEngine engine = getEngine();
      if (engine != null && engine.getTool() != null) {
        PropertyList l = engine.getTool().getPropertyList();
        // isRead treats "1" as read and anything else as unread.
        l.setProperty('_'+engine.getName()+'$'+getRecordID()+'$'+peer.getID()+'_', readFlag ? "1" : "0");
      }

    }
    catch (NullPointerException e) {
      // ignore: no engine or so to mark
      System.err.println("Cannot mark read");
    }
  }


  /**
   * Convenient functions to simplify heavy nesting using Elements/Element/...
   */
  public void setFieldAsRecord(String field,Record rec) {
    try {
      // On failure the stack trace is printed and the field is left unchanged.
      setFieldAsElement(field,rec.getXMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  public Record openFieldAsRecord(String field) {
    Element el = openFieldAsElement(field);
    return new Record(el);
  }

  /**
   * Saves an entire engine (its records) in a record field.
   */
  public void setFieldAsRecordSet(String field,RecordSetEngine engine) {
    // The whole enumeration runs inside one read transaction. Every record must have an ID,
    // because getXMLElement writes it.
    Transaction tr = engine.openTransaction(true);
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element el = doc.createElement("Records");
      RecordEnum en = engine.openRecordEnum();
      while (en.hasMore()) {
        el.appendChild(en.openNext().getXMLElement(doc));
      }
      setFieldAsElement(field,el);
      tr.endRead();
    }
    catch (Exception e) { tr.abort(); e.printStackTrace();}
  }

  /**
   *  Mounts a virtual engine on a record field.
   */
  public RecordSetEngine openFieldAsRecordSet(String field) {
    RecordSetEngine result = new RecordSetEngineLight();
    Element el = openFieldAsElement(field);
    NodeList children = el.getElementsByTagName("Record");
    for (int i=0;i<children.getLength();i++) {
      Element e = (Element)children.item(i);
      // addRecord on the light engine assigns each record a new ID, so the IDs stored in the XML
      // are replaced.
      result.addRecord(new Record(e));
    }
    return result;
  }


  /**
   * List implementation :  List list must contain Strings only at the moment.
   */
  public void setFieldAsList(String field,List list) {
    try {
      Iterator e = list.iterator();
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element el = doc.createElement("List");
      while (e.hasNext()) {
        // A non-String element fails this cast; the error is printed and the field is left
        // unchanged.
        String value = (String)e.next();
        Element child = doc.createElement("Element");
        el.appendChild(child);
        child.appendChild(doc.createTextNode(value));
      }
      setFieldAsElement(field,el);
    }
    catch (Exception e) { e.printStackTrace(); }
  }


  /**
   * List implementation :  List list must contain Strings only at the moment.
   */
  public List openFieldAsList(String field) {
    Element el = openFieldAsElement(field);
    NodeList children = el.getElementsByTagName("Element");
    List list = new ArrayList();
    for (int i=0;i<children.getLength();i++) {
      Element child = (Element)children.item(i);
      // an empty string is stored as an element without text
      list.add(child.getFirstChild() == null ? "" : child.getFirstChild().getNodeValue());
    }
    return list;
  }


}
