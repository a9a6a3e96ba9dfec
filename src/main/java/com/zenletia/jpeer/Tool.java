/*
 * Represents one tool inside a space: it holds its components, script delegate, window, current
 * layout and a map of attributes. Setup from the init element is deferred: the first call to
 * doesDelegateComponentExist, openDelegateComponent, getComponentContainer or postDelta hands the
 * tool and that element to the space's transceiver, once. Deltas the tool posts carry its alias
 * and go through the space. Layouts are components found by name; switching to one refreshes its
 * panel and places it in the tool's UI.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.PersistentLog;
import com.zenletia.jami.Attributable;

import java.util.HashMap;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * The <CODE>Tool</CODE> class - Jpeer Tool class
 */
public class Tool implements PersistentLog, TransceiverObject, Attributable {
	
	ScriptHost delegate = null;
	ComponentContainer cc;
	/**
	 * getName returns the alias, not these; name keeps the display name given at construction,
	 * while displayName can change.
	 */
	String name,
		   displayName;  // Displayed tool name
	Telespace telespace;
	Double toolID;      
	UITool ui;
	Dispatch parentDispatch = null;
	public ShortInfo shortInfo;
	Tool currentTool;

	protected String alias;
	/**
	 * Held only until the first checkInit passes it on, and then cleared.
	 */
	protected Element initElement;
	protected boolean initialized = false;
	protected Menu menu;
	protected Window window;
	protected HashMap attributes;
	protected Layout currentLayout;

	public Window getWindow() {
		return window;
	}
	
	public void setWindow(Window window) {
		this.window = window;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public Menu getMenu() {
		return menu;
	}

	public PropertyList getPropertyList() {
		return new PropertyList(this);
	}

	public PropertyList getPropertyList(String dispatchName) {
		return new PropertyList(this, dispatchName);
	}

	public void setInitElement(Element initElement) {
		this.initElement = initElement;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void writeToLog(String message) {
		System.err.println("Log: " + message);
	}

   public Tool getCurrentTool() {
		return currentTool;
	}

	public Tool(String displayName, String alias, Telespace telespace) {
		this(displayName, alias, telespace, null);
	}
		
	public Tool(String displayName, String alias, Telespace telespace, Window window) {
		setWindow(window);
		this.displayName = displayName;
		this.name = displayName;
		this.alias = alias;
		cc = new ComponentContainer();
		this.telespace = telespace;
		this.toolID = Telespace.generateID();
	}
        
    void setUITool(UITool uiTool) {
		ui = uiTool;
    }

	public UITool getUITool() {
		return ui;
	}
	
	public Double getID() {
		return toolID;
	}
	
	public void setDisplayName(String newName) {
        displayName = newName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public boolean doesDelegateComponentExist() {
		checkInit();
		return (delegate != null);
	}

	public ScriptHost openDelegateComponent() {
		checkInit();
		return delegate;
	}
	
	public void setDelegateComponent(ScriptHost delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * ToolContainer keys tools by this alias.
	 */
	public String getName() {
		return alias;
	}
	
	public String getRealName() {
		return name;
	}
	
	public void addComponent(Component component) {
		cc.add(component);
	}
	
	public ComponentContainer getComponentContainer() {
		checkInit();
		return cc;
	}

	/**
	 * Builds one delta per member, skipping the member whose ID matches the transceiver's local
	 * member, and posts each through postDelta.
	 */
	public void postDeltaToAll(Element data) {
		Transceiver transceiver = getTelespace().getTransceiver();
		TelespaceMember tmThis = transceiver.getTelespaceMember();

		TelespaceMemberEnum memberEnum = getTelespace().openTelespaceMembers().createEnum();
		while (memberEnum.hasMore()) {
			TelespaceMember tm = memberEnum.openNext();
			if (tm.getID().equals(tmThis.getID()))
				continue;
			Delta delta = new Delta(tm, data);
			postDelta(delta);
		}

	}

	public void postDelta(Delta delta) {
		postDelta(delta, false);
	}
	
	/**
	 * A record ID of exactly -1 drops the delta. Otherwise it is stamped with the alias and
	 * forwarded to the space; a tool without a space posts nothing.
	 */
	public void postDelta(Delta delta, boolean bSynch) {
		checkInit();
		if ((delta.recordID != null) && (delta.recordID.doubleValue() == -1))
			return;

		delta.setToolName(getName());

		if (telespace != null) {
			telespace.postDelta(delta, bSynch);
		}
	}
	
	public Layout getLayoutComponent() {

		ComponentEnum cEnum = getComponentContainer().openComponentEnum();
		Layout layout;
		
		while (cEnum.hasMore()) {
			Component c = cEnum.openNext();
			// Returns the first layout component that is marked default, or null. The search
			// initializes the tool.
			if (c.getType() == Component.LAYOUT) {
				layout = (Layout)c;
				if (layout.isDefault()) {
					return layout;
				}
			}
		}
		return null;
	}

	public Telespace getTelespace() {
		return telespace;
	}
        
    public void setLayout(String name) {
        setLayout(name, null, false);
    }

	public Layout setLayout(String name, boolean clearFields) {
        return setLayout(name, null, clearFields);
	}

	public Layout setLayout(String name, Record r) {
		return setLayout(name, r, false);
	}

	/**
	 * Logs and returns null when no component has that name. Fields are filled from r first and
	 * then cleared if asked, so clearFields wins over r. The ui set through setUITool must exist,
	 * and a name that belongs to a component which is not a layout fails the cast.
	 */
	public Layout setLayout(String name, Record r, boolean clearFields) {
        Layout newLayout = (Layout)(cc.openComponentByName(name));
        if (newLayout == null) {
			System.err.println("Layout '" + name + "' not found");
			return null;
		}
		if (r != null)
			newLayout.initFields(r);
        if (clearFields) {
			newLayout.clearFields();
		}
		((UILayout)(newLayout.getUIComponent())).refreshPanel();
		JPanel panel = (JPanel)((newLayout.getUIComponent().getComponent()));
		ui.setLayout(panel);
        currentLayout = newLayout;
        return newLayout;
	}

	public Layout getCurrentLayout() {
        return currentLayout;
	}

	public void setParentDispatch(Dispatch aDispatch) {
		parentDispatch = aDispatch;
		if (doesDelegateComponentExist()) {
			ScriptHost subTool = openDelegateComponent();
			subTool.getScriptDispatch().setParentDispatch(parentDispatch);
		}
	}

	/**
	 * Synchronized so concurrent callers start setup only once; initialized is set before the
	 * transceiver call, so calls back into this tool during setup do not start it again. A tool
	 * without a space never starts setup.
	 */
	protected synchronized void checkInit() {
		if (!initialized && (getTelespace() != null)) {
			initialized = true;
			getTelespace().getTransceiver().initToolImmediately(this, initElement);
			initElement = null;
		}
	}

	/**
	 * Falls back to the window's transceiver when there is no space, which then needs a window to
	 * be set.
	 */
	public Transceiver getTransceiver() {
		Telespace telespace = getTelespace();
		return (telespace != null) ? telespace.getTransceiver(): getWindow().getTransceiver();		
	}
	
	/**
	 * The map is created on the first set; a name mapped to null reports false from hasAttribute.
	 */
	public void setAttribute(String name, Object obj) {
		if (attributes == null) {
			attributes = new HashMap();
		}
		attributes.put(name, obj);
	}

	public Object getAttribute(String name) {
		if (attributes != null) {
			return attributes.get(name);
		}
		return null;
	}

	public boolean hasAttribute(String name) {
		if ((attributes != null) && (attributes.get(name) != null)) {
			return true;
		}
		return false;
	}

	public void removeAttribute(String name) {
		if (attributes != null) {
			attributes.remove(name);
		}
	}

}
