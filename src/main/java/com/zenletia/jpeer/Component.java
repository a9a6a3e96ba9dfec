/*
 * Base for the UI-backed components of a tool: it holds the name, owning tool, a generated ID and
 * a table layout position, and creates its UI peer lazily through getUIComponent, which calls the
 * overridable createUIComponent. Deltas posted by a component are passed on to its tool.
 * Subclasses report their kind through getType using the constants here, and their server-side
 * rendering through getServerCode.
 */
package com.zenletia.jpeer;

/**
 *
 * Abstract abstraction of a component.
 *
 */
public class Component {
	PropertyList propertyList;
	String name;
	Tool tool;
	Double componentID;
	public UIComponent ui = null;
	int posx, posy;
	/**
	 * Number of table columns the component spans; 1 by default.
	 */
	int hspan = 1;
	
	public final static int RECORDSETENGINE = 1;
	public final static int STATIC = 2;
	public final static int BUTTON = 3;
	public final static int EDIT = 4;
	public final static int LAYOUT = 5;
	public final static int SCRIPTHOST = 6;
	public final static int DATAVIEWER = 7;
	public final static int DATAMODELGLUE = 8;
	public final static int IMAGE = 9;
	public final static int COMBOBOX = 10;
	public final static int LISTBOX = 11;
	public final static int PASSWORD = 12;
	public final static int TREELIST = 13;
	public final static int PROGRESS_BAR = 14;
	public final static int SLIDER = 15;
	public final static int DIAGRAM = 16;
	public final static int DATECONTROL = 17;
	public final static int SHEET = 18;
	public final static int TEXTLIST = 19;
	public final static int TIMECONTROL = 20;
	public final static int RICHTEXT_V2 = 21;
	
	public Component(String name, Tool tool) {
		this.name = name;
		this.tool = tool;
		// Each instance gets a fresh ID from Telespace when it is constructed.
		componentID = Telespace.generateID();
	}
	
	public void setVisible(boolean state) {
		getUIComponent().setVisible(state);
	}

	void setTablePosition(int x, int y) {
		posx = x;
		posy = y;
	}
	
	void setCellHSpan(int x) {
		hspan = x;
	}
	
	int getTableXPosition() {
		return posx;
	}

	int getTableYPosition() {
		return posy;
	}
	
	int getCellHSpan() {
		return hspan;
	}
	
	public Double getID() {
		return componentID;
	}
	
	public void initialize(PropertyList propertyList) {
		this.propertyList = propertyList;
	}

	public void terminate() {
	}
	
	public void onLoad() {
	}
	
	public Tool getTool() {
		return tool;
	}
	
	public String openName()  {
		return getName();
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Sets the restriction on the delta itself before the tool receives it.
	 */
	public void postDelta(Delta delta, TelespaceMember restriction) {
		delta.setRestriction(restriction);
		postDelta(delta);
	}

	public void postDelta(Delta delta) {
		tool.postDelta(delta);
	}

	/**
	 * If createUIComponent is not overridden, ui stays null and null is returned.
	 */
	public UIComponent getUIComponent() { // override in derived classes
		if(ui == null) {
			createUIComponent();
		}
		return ui;
	}
	
	public void createUIComponent() { // override in derived classes
		Misc.trace("##### abstract UI component created #####");
	}

	public int getType() {
		// 0 means no specific kind; subclasses return one of the constants above.
		return 0;
	}
	
	/**
	 * Default rendering is the name in brackets, e.g. "[ok]" for a component named ok.
	 */
	public String getServerCode() {
		StringBuffer ret = new StringBuffer();
		return ret.append('[').append(getName()).append(']').toString();
	}

	/**
	 * Builds telespace/tool/component, e.g. "Start space/jpeer.StartTool/DeltasStatic"; without a
	 * telespace the first part and its slash are left out.
	 */
	public String getFullName() {
		StringBuffer ret = new StringBuffer();
		if(getTool().getTelespace() != null)
			ret.append(getTool().getTelespace().getName()).append('/');
		ret.append(getTool().getName()).append('/');
		return ret.append(getName()).toString();
	}
}
