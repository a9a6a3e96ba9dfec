/*
 * Parses an XML file of view elements at construction into a map from view name to ViewInfo that
 * getViewInfo serves. Each view gets a list of Column objects from its column elements, with
 * options and sources read only for combo and multiList columns, and takes its metatag set id and
 * controller class from the first metatagset and controller elements. Parse, file and number
 * errors pass to the caller and stop the whole mapping.
 */
package com.zenletia.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ViewMapping {
  protected HashMap views = new HashMap();

  public ViewMapping(String fileName) throws ParserConfigurationException, IOException, SAXException {
    InputStream fis = new FileInputStream(fileName);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.parse(fis);
    fis.close();

    NodeList nlView = doc.getElementsByTagName("view");
    for (int i = 0; i < nlView.getLength(); i++) {
      Element elView = (Element) nlView.item(i);
      String name = elView.getAttribute("name");
      String label = elView.getAttribute("label");
      String readMode = elView.getAttribute("readMode");

      // This search reaches all descendant column elements of the view, not only direct children.
      NodeList nlColumn = elView.getElementsByTagName("column");
      List columns = new ArrayList();
      for (int j = 0; j < nlColumn.getLength(); j++) {
        Element elColumn = (Element) nlColumn.item(j);
        String column = elColumn.getAttribute("name");
        String colLabel = elColumn.getAttribute("label");
        String type = elColumn.getAttribute("type");
        String metatag = elColumn.getAttribute("metatag");
        String inView = elColumn.getAttribute("inView");
        String def = elColumn.getAttribute("default");
        String postFilter = elColumn.getAttribute("postFilter");

        // The metatag attribute must be a plain integer, or Column's constructor throws
        // NumberFormatException and the whole mapping fails.
        Column c = new Column(column, type, colLabel, metatag);
        // A column is in view unless inView is exactly "0"; "1", "false" or an absent attribute
        // all keep it visible.
        if (inView != null) {
          if (inView.equals("0")) {
            c.setInView(false);
          }
        }
        if (def != null) {
          c.setDefault(def);
        }
        if (postFilter != null) {
          c.setPostFilter(postFilter);
        }
        columns.add(c);

        // Only these two types collect option and source children; for other types such children
        // are ignored and both lists stay null.
        if (type.equals("combo") || type.equals("multiList")) {
          NodeList nlOption = elColumn.getElementsByTagName("option");
          for (int k = 0; k < nlOption.getLength(); k++) {
            Element elOption = (Element) nlOption.item(k);
            // Options keep their value and label as given and are added in file order, duplicates
            // included.
            c.addOption(elOption.getAttribute("value"), elOption.getAttribute("label"));
          }
          NodeList nlSource = elColumn.getElementsByTagName("source");
          for (int k = 0; k < nlSource.getLength(); k++) {
            Element elSource = (Element) nlSource.item(k);
            // Each source's metatagset must be an integer, as Source parses it at once.
            c.addSource(elSource.getAttribute("metatagset"), elSource.getAttribute("expression"));
          }
        }
      }
      // Each view needs metatagset and controller elements; without one, item(0) is null and
      // getAttribute throws NullPointerException.
      String metatagset = ((Element) elView.getElementsByTagName("metatagset").item(0)).getAttribute("id");
      String controller = ((Element) elView.getElementsByTagName("controller").item(0)).getAttribute("class");

      ViewInfo vi = new ViewInfo(name, columns, metatagset, controller);
      vi.setLabel(label);
      vi.setReadMode(readMode);
      // A repeated view name replaces the earlier ViewInfo, so the last one in the file wins.
      views.put(name, vi);
    }
  }

  public ViewInfo getViewInfo(String name) {
    return (ViewInfo) views.get(name);
  }
  
  /**
   * Public fields hold name, type, label and the parsed metatag; options and sources stay null
   * until the first addOption or addSource, so readers must check for null.
   */
  public static class Column {
  	public String name, type, label;
  	public int metatag;
  	public Collection options, sources;
  	
  	protected boolean inView = true;
  	/**
  	 * Starts empty and then holds the default value given in the file.
  	 */
  	protected String _default = "";
  	protected String postFilter;
  	
  	public Column(String name, String type, String label, String metatag) {
  		this.name = name;
  		this.type = type;
  		this.label = label;
  		this.metatag = Integer.parseInt(metatag);
  	}
  	
  	public void setPostFilter(String postFilter) {
  		this.postFilter = postFilter;
  	}
  	
  	public String getPostFilter() {
  		return postFilter;
  	}
  	
  	public void setDefault(String value) {
  		_default = value;
  	}
  	
  	public String getDefault() {
  		return _default;
  	}
  	
  	public void setInView(boolean flag) {
  		this.inView = flag;
  	}
  	
  	public boolean isInView() {
  		return inView;
  	}
  	
  	public void addOption(String value, String label) {
  		if (options == null) {
  			options = new ArrayList();
  		}
  		options.add(new Option(value, label));
  	}
  	
  	public void addSource(String metatagset, String expr) {
  		if (sources == null) {
  			sources = new ArrayList();
  		}
  		sources.add(new Source(metatagset, expr));
  	}
  }
  
  public static class Option {
  	public Option(String value, String label) {
  		this.value = value;
  		this.label = label;
  	}
  	
  	public String value, label;
  }
  
  /**
   * Pairs a metatag set id, parsed to int on construction, with an expression string.
   */
  public static class Source {
  	public Source(String metatagset, String expr) {
  		this.metatagset = Integer.parseInt(metatagset);
  		this.expr = expr;
  	}
  	
  	public int metatagset;
  	public String expr;
  }
}
