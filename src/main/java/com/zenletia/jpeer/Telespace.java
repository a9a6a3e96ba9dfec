/*
 * Represents one shared space: it owns the tools placed in it, the member list read from its info
 * element, an optional window and a map of named attributes. Deltas posted by its tools are
 * stamped with the space's name and sent through the transceiver, either to one receiver or copied
 * to every member but the local one. Role changes and exit are passed to each tool's script
 * dispatch. Transactions are handed out one at a time, and a new one is created only after the
 * previous one reports stopped.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TranslationMemory;
import com.zenletia.jami.Attributable;

import java.util.Date;
import java.util.HashMap;

import javax.swing.JMenuBar;

import org.w3c.dom.Element;

/**
 * Jpeer Telespace class
 */
public class Telespace implements Attributable {
	
	String name;
	ToolContainer tc;
	PropertyList propertyList;
	Transaction transaction = null;
	/**
	 * Set once at construction by generateID.
	 */
	Double telespaceID;
	Transceiver transceiver;
	/**
	 * Created by the first show call; setTransparency, getTransparency and setTitle need it to
	 * exist.
	 */
	UITelespace ui = null;
	TelespaceMembers members = null;
	/**
	 * Kept so that a window created later by show receives it.
	 */
	public JMenuBar menuBar;
	protected String fileName;
	protected String role;
	public ShortInfo shortInfo;
	protected boolean isStartSpace = false;
	protected HashMap attributes;
		
	public void setStartSpace(boolean startSpace) {
		isStartSpace = startSpace;
	}
	
	public boolean isStartTelespace() {
		return isStartSpace;
	}
	
	/**
	 * Sets menu bar for the Telespace
	 * @param menuBar - menu for the Telespace specified from JPeer
	 */	
	public void setMenuBar(JMenuBar menuBar) {
		this.menuBar = menuBar;
		if (ui != null) {
			ui.setJMenuBar(menuBar);
		}
	}

	public String getRole() {
		return role != null ? role : "Reader";
	}
	
	/**
	 * Stores the role and tells each tool that has a script delegate; checking for the delegate
	 * may first run the tool's deferred setup.
	 */
	public void setRole(String role) {
		this.role = role;
		ToolEnum te = getToolContainer().openToolEnum();
		while (te.hasMore()) {
			Tool tool = te.openNext();
			if (tool.doesDelegateComponentExist()) {
				Dispatch d = tool.openDelegateComponent().getScriptDispatch();
				d.onRoleChanged(role);
			}
		}
	}
	
	/**
	 * FileName and the Members list are read from info.
	 */
	public Telespace(String telespaceName, Transceiver transceiver, Element info) {
		fileName = info.getAttribute("FileName");
		name = telespaceName;
		tc = new ToolContainer();
		telespaceID = generateID();
		this.transceiver = transceiver;
		members = new TelespaceMembers(info);
	}

	public String getFileName() {
		return fileName;
	}

	public Double getID() {
		return telespaceID;
	}
	public Transaction getCurrentTransaction() {
		return transaction;
	}
	
	public void show() {
		show(true);
	}
	
	/**
	 * The first call builds the window with the requested visibility; later calls only show or
	 * hide it, and raise it to the front when shown.
	 */
	public void show(boolean bShow) {
		if (ui == null) {
			ui = new UITelespace(this, bShow, menuBar);
		} else {
			ui.setVisible(bShow);
			if (bShow) {
				ui.toFront();
			}
		}
	}
    
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return name;
	}
	
	public void setDisplayName(String newName) {
		name = newName;
	}

	public PropertyList openPropertyListEngine() {
		return propertyList;
	}

	public PropertyList getPropertyListEngine() {
		return propertyList;
	}

	/**
	 * While an earlier transaction is still running, its message is logged once and the calling
	 * thread loops until it reports stopped; only then is a new one made with the space's name.
	 */
	public Transaction openTransaction(boolean readOnly) {
		if ((transaction != null) && !transaction.isStopped()) {
			System.err.println("Waiting for transaction: " + transaction.getMessage());
		}
		while ((transaction != null) && !transaction.isStopped()) {
			;
		}
		transaction = new Transaction(readOnly, true, name);
		return transaction;
	}

	public Transaction newReadOnlyTransaction() {
		return openTransaction(true);
	}

	public Transaction newReadWriteTransaction() {
		return openTransaction(false);
	}

	public ToolContainer getToolContainer() {
		return tc;
	}

	public void sendExitSignal() {
		ToolEnum te = getToolContainer().openToolEnum();

		while (te.hasMore()) {
			Tool tool = te.openNext();
			if (tool.isInitialized() && tool.doesDelegateComponentExist()) {
				ScriptHost delegateComponent = tool.openDelegateComponent();
				Dispatch scriptDispatch = delegateComponent.getScriptDispatch();
				scriptDispatch.onExit();
			}
		}
	} 

	public TelespaceMembers openTelespaceMembers() {
		return members;
	}

	public TelespaceMembers getTelespaceMembers() {
		return openTelespaceMembers();
	}

	public void postDelta(Delta delta) {
		postDelta(delta, false);
	}

	/**
	 * A delta without an engine goes to its recipient. With an engine and no restriction, a
	 * separate copy goes to each member except the one whose ID matches the transceiver's local
	 * member; a restriction sends the single delta only to that receiver.
	 */
	public void postDelta(Delta delta, boolean bSynch) {
		delta.setTelespaceName(getDisplayName());
		
		if (delta.engine == null) {
			delta.setReceiver(delta.recipient);
			transceiver.postDelta(delta, bSynch);
		} else {
			if (delta.getRestriction() == null) {
				TelespaceMemberEnum memberEnum = openTelespaceMembers().createEnum();
				while (memberEnum.hasMore()) {
					TelespaceMember member = memberEnum.openNext();
					if (member.getID().equals(transceiver.getTelespaceMember().getID()))
						continue;
					Delta delta2 = delta.copy();
					delta2.setReceiver(member);
					transceiver.postDelta(delta2, bSynch);
				}
			} else {
				delta.setReceiver(delta.getRestriction());
				transceiver.postDelta(delta, bSynch);
			}
		}
	}

	/**
	 * Joins the year, month and day values from the Date getters with a random value below 1000,
	 * without separators, and parses the resulting text as a Double.
	 */
	public static Double generateID() {
		Date date = new Date();
		StringBuffer sb = new StringBuffer();
		sb.append(date.getYear());
		sb.append(date.getMonth());
		sb.append(date.getDate());
		sb.append(Math.random()*1000);
		return new Double(sb.toString());
	}

	public UITelespace getUITelespace() {
		return ui;
	}

	public Transceiver getTransceiver() {
		return transceiver;
	}

	public void setTransparency(double alpha) {
		getUITelespace().setTransparency(alpha);
	}

	public float getTransparency() {
		return getUITelespace().getTransparency();
	}

	public void addTool(Tool tool) {
		addTool(tool, true);
	}

	/**
	 * The tool always joins the container; it is added to the window only when asked and when a
	 * window exists.
	 */
	public void addTool(Tool tool, boolean addToUI) {
		tc.addTool(tool);
		if (addToUI && (getUITelespace() != null)) {
			getUITelespace().addTool(tool);
		}
	}

	/**
	 * Removes the tool only from the window; the container still holds it.
	 */
	public void removeTool(String alias) {
		if (getUITelespace() != null)
			getUITelespace().removeTool(alias);
	}
	
	/**
	 * The map is created on the first set, so reads before that return null or false.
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

	/**
	 * A name stored with a null value reports false.
	 */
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
	
	/**
	 * The title is the space name, a colon and the translation of textID; a null textID leaves the
	 * title unchanged.
	 */
	public void setTitle(String textID) {
		if (textID != null) {
			getUITelespace().setTitle(getName() + ": " + TranslationMemory.translate(textID));
		}
	}

}
