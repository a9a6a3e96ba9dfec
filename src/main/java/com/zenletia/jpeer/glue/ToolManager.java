/*
 * Manages a shared space's members, tools, roles and tool data. The Dispatch reacts to UI clicks
 * and to incoming element deltas from other members. initialize fills lookup maps from the space's
 * members and the accounts database. onSetUIProperties binds the UI components, fills the lists
 * and settles the local member's role from the AccessControl record set. onClick then reads those
 * maps and lists, and onNewDelta applies remote changes. Most edits follow one pattern: read the
 * space's XML file, change its DOM, write it back, then update in-memory containers and post
 * deltas to the other members.
 */
package com.zenletia.jpeer.glue;

import com.zenletia.auth.Identification;
import com.zenletia.jam.TranslationMemory;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.BSTREnum;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.ComponentEnum;
import com.zenletia.jpeer.Contact;
import com.zenletia.jpeer.Database;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Dispatch;
import de.belvotia.util.ElementWrapper;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Password;
import com.zenletia.jpeer.PropertyList;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.TelespaceMemberEnum;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.ToolEnum;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.VCard;
import com.zenletia.jpeer.XMLDocument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance serves one tool inside one space. initialize must run before onSetUIProperties and
 * before onClick, because the handlers look members up in the maps built there.
 */
public class ToolManager extends Dispatch {
	RecordSetEngine recordSet; 
	/**
	 * The record set bound to the "AccessControl" component. Each record pairs a MemberID with a
	 * Role string; several records may exist for one member, and setRoles and onRecordSetChanged
	 * reduce them to one.
	 */
	RecordSetEngine aclEngine; 
	/**
	 * memberList and aclList hold full names of current members. otherMembers holds account names
	 * not in this space. toolList holds tool names with translated labels. otherTools holds the
	 * templates found in .jtp files.
	 */
	ListBox memberList,
			  toolList,
			  otherMembers, 
			  otherTools,
			  aclList;
	/**
	 * The role buttons are grouped with managerButton. getRoles selects one of them to show a
	 * member's role, and setRoles reads which one is checked to store a role.
	 */
	Button	  managerButton,
			  editorButton,
			  memberButton,
			  readerButton,
			  creatorButton;
	/**
	 * members maps full name to TelespaceMember, membersIds maps ID to member, and idMap maps full
	 * name to ID. others and othersIds both map an account's full name to its Double ID from
	 * accounts.jpd.
	 */
	HashMap   members,
			  others,
			  membersIds,
			  idMap,
			  othersIds;
	ComboBox  sourceTool, 
			  targetTool;
	/**
	 * targetTools maps display name to a tool in this space. sourceTools maps "space:displayName"
	 * to a tool in another space; LoadDataButton reads both.
	 */
	HashMap   targetTools,
			  sourceTools;
	/**
	 * Set to true once an InvitationAccepted delta for this space has been handled.
	 */
	boolean spaceUpdate = false;
	/**
	 * Root of the space file as last parsed by the InvitedMember branch of onNewDelta.
	 */
	protected Element gRoot;
	
	/**
	 * Rebuilds every lookup map on each call. Without a space it returns after creating them, so
	 * later lookups yield null rather than failing on a missing map.
	 */
	public void initialize()
	{
		super.initialize();
		members = new HashMap();
		membersIds = new HashMap();
		others = new HashMap();
		idMap = new HashMap();
		othersIds = new HashMap();
		toolElements = new HashMap();
		if (getTool().getTelespace() == null)
			return;
		TelespaceMemberEnum tme = getTool().getTelespace().openTelespaceMembers().createEnum();
		while (tme.hasMore())
		{
			TelespaceMember tm = tme.openNext();
			// Maps keyed by full name keep only the last member with a given name. membersIds is
			// keyed by ID, so it keeps every member.
			String fn = tm.getContact().openVCard().openIdentification().openFullName();
			members.put(fn, tm);
			membersIds.put(tm.getID(), tm);
			idMap.put(fn, tm.getID());
		}
		// Reads accounts in a read transaction, ended with endRead. Any exception aborts it and is
		// printed, and the accounts already read stay in the maps.
		Database accDB = StorageManager.openDatabase("accounts.jpd"); 
		Transaction at = accDB.openTransaction(true, true);
		try
		{
			XMLDocument accsd = accDB.openXMLDocument("Accounts");
			// Takes the first Accounts element and each Account inside it. The ID attribute is
			// parsed as a Double, so a non-numeric ID throws and stops the loop at that account.
			Element acce = (Element) (accsd.openRootElement().getElementsByTagName("Accounts").item(0));
			NodeList accs = acce.getElementsByTagName("Account");
			for(int i = 0; i < accs.getLength(); i++)
			{
				Element elem = (Element) accs.item(i);
				others.put(elem.getAttribute("FullName"), new Double(elem.getAttribute("ID")));
				othersIds.put(elem.getAttribute("FullName"), new Double(elem.getAttribute("ID")));
			}
			at.endRead();
		}
		catch (Exception e)
		{
			at.abort();
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds the combos, fills them, and determines the local role from the ACL records. It then
	 * binds the lists and buttons, fills them, and disables the manager-only buttons for other
	 * roles.
	 */
	public void onSetUIProperties()
	{
		sourceTool = (ComboBox)getTool().getComponentContainer().openComponentByName("SourceToolCombo");
		targetTool = (ComboBox)getTool().getComponentContainer().openComponentByName("TargetToolCombo"); 
		sourceTools = new HashMap();
		targetTools = new HashMap();
		if (getTool().getTelespace() == null)
			return;
		ToolEnum te = getTool().getTelespace().getToolContainer().openToolEnum();
		while (te.hasMore())
		{
			Tool t = te.openNext();
			// The tool manager itself is matched by its internal name and kept out of both copy
			// lists.
			if (!t.getName().equals("jpeer.ToolManager"))
			{
				targetTool.addItem(t.getDisplayName());
				targetTools.put(t.getDisplayName(), t);
			}
		}
		// Tools of other spaces are keyed as space name, colon, display name, e.g. "Sales:Notes".
		// The same display name in two spaces therefore stays distinct in sourceTools.
		BSTREnum spaces = getTool().getTelespace().getTransceiver().getSpaceEnum();
		while(spaces.hasMore())
		{
			Telespace space = getTool().getTelespace().getTransceiver().getTelespace(spaces.openNext());
			ToolEnum spaceTools = space.getToolContainer().openToolEnum();
			if (space.getName().equals(getTool().getTelespace().getName()))
				continue;
			while(spaceTools.hasMore())
			{
				Tool t = spaceTools.openNext();
				if (!t.getName().equals("jpeer.ToolManager"))
				{
					sourceTool.addItem(space.getName() + ":" + t.getDisplayName());
					sourceTools.put(space.getName() + ":" + t.getDisplayName(), t);
				}
			}
		}
		// Role lookup runs in a transaction opened with false, the mode used elsewhere for
		// writing, because the empty-set branch adds a record.
		aclEngine = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("AccessControl");
		boolean acl = false;
		Double myid = getTool().getTelespace().getTransceiver().getTelespaceMember().getID();
		Transaction at1 = aclEngine.openTransaction(false);
		try
		{
			RecordEnum r = aclEngine.openRecordEnum();
			if (r.hasMore())
			{
				// With several records for the local ID, a role is kept only when it does not
				// outrank the one held. Records Reader then Editor:
				// compareRoles("Reader","Editor") is -1, so role stays Reader. setRole is called
				// for each match, so the last call carries the lowest-weight role.
				String myRole = null;
				while (r.hasMore())
				{
					Record rec = r.openNext(); 
					if (rec == null)
						break;
					Double id = rec.openFieldAsDouble("MemberID");
					if (id != null && id.equals(myid))
					{
						acl = true;
						String role = rec.openFieldAsString("Role");
						if (myRole != null && compareRoles(myRole, role) < 0)
							role = myRole;
						else
							myRole = role;
						getTool().getTelespace().setRole(role);
					}
				}
			}
			else // Checking if not invited
			{
				Record rec = aclEngine.createRecord();
				rec.setFieldAsDouble("MemberID", myid);
				// The space file is data path plus the space's file name, read as UTF-8. The same
				// read appears in several handlers below.
				Reader temp = new InputStreamReader(new FileInputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName()), "UTF8");
				Element enode = XMLDocument.createElementFromReader(temp);
				temp.close(); 
				if (enode.getElementsByTagName("InvitedBy").getLength() == 0)
				{
					rec.setFieldAsString("Role", "Manager");
					getTool().getTelespace().setRole("Manager");
				}
				else
				{
					rec.setFieldAsString("Role", "Reader");
					getTool().getTelespace().setRole("Reader");
				}
				aclEngine.addRecord(rec);
				acl = true;
			}
			// Both branches commit. Any exception, including a failed read of the space file,
			// aborts the transaction, and the role then stays whatever the space already had.
			at1.commit();
		}
		catch (Exception e)
		{
			at1.abort();
			e.printStackTrace();
		}
		managerButton = (Button)getTool().getComponentContainer().openComponentByName("ManagerButton");
		editorButton = (Button)getTool().getComponentContainer().openComponentByName("EditorButton");
		memberButton = (Button)getTool().getComponentContainer().openComponentByName("MemberButton");
		readerButton = (Button)getTool().getComponentContainer().openComponentByName("ReaderButton");
		creatorButton = (Button)getTool().getComponentContainer().openComponentByName("CreatorButton");
		managerButton.group(editorButton);
		managerButton.group(memberButton);
		managerButton.group(readerButton);
		managerButton.group(creatorButton);
		if (creatorButton != null)
			creatorButton.setEnabled(false);
		recordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("RecordSet");
		otherMembers = (ListBox)getTool().getComponentContainer().openComponentByName("OtherMembersList");
		memberList = (ListBox)getTool().getComponentContainer().openComponentByName("MemberList");
		toolList = (ListBox)getTool().getComponentContainer().openComponentByName("ToolList");
		otherTools = (ListBox)getTool().getComponentContainer().openComponentByName("OtherToolsList");
		aclList = (ListBox)getTool().getComponentContainer().openComponentByName("ACLList");
		if (getTool().getTelespace() == null)
			return;
		TelespaceMemberEnum tme = getTool().getTelespace().openTelespaceMembers().createEnum();
		while (tme.hasMore())
		{ 
			TelespaceMember tm = tme.openNext();
			String fn = tm.getContact().openVCard().openIdentification().openFullName();
			memberList.addItem(fn);
			aclList.addItem(fn);
		}
		te = getTool().getTelespace().getToolContainer().openToolEnum();
		while (te.hasMore())
		{
			Tool t = te.openNext();
			String name = t.getName();
			if (!name.equals("jpeer.ToolManager"))
				toolList.addItem(name, TranslationMemory.translate(t.getDisplayName()));
		}
		
		Iterator it = others.keySet().iterator(); //список всех, кого нет в данном пространстве
		String key;
		while (it.hasNext())
		{
			key = (String)it.next();
			// Presence in the space is tested by full name only, so an account whose name matches
			// a member is hidden even if its ID differs.
			if (members.get(key) == null)
				otherMembers.addItem(key);
		}
		
		// Tools to add
		File[] files = new File(StorageManager.getDataPath()).listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (!files[i].isFile())
				continue;
			String fn = files[i].getAbsolutePath();
			// A path is kept only when indexOf finds ".jtp" exactly four characters before its
			// end. Paths shorter than five characters are skipped first.
			if (fn.length() < 5 || !(fn.indexOf(".jtp") == fn.length() - 4))
				continue;
			try {
				// Each template file must contain a ToolTemplate element; Hidden="1" keeps it out
				// of the list. The element is cached by the root's Name for AddToolButton.
				// ListName falls back to Name when empty. A file that fails to parse is printed
				// and skipped.
				Element elem = XMLDocument.createElementFromReader(new FileReader(fn));
				Element tt = (Element)elem.getElementsByTagName("ToolTemplate").item(0);
				if (tt.hasAttribute("Hidden") && tt.getAttribute("Hidden").equals("1"))
					continue;
				toolElements.put(elem.getAttribute("Name"), tt);
				String tname = elem.getAttribute("Name");
				String ptname = elem.getAttribute("ListName");
				if (ptname == null || ptname.equals(""))
					ptname = tname;
				realToolNames.put(ptname, tname);
				otherTools.addItem(tname, ptname);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only a Manager may sync, edit the ACL or import data. onRecordSetChanged toggles the
		// same three buttons later when the local role changes.
		if (!getTool().getTelespace().getRole().equals("Manager"))
		{
			Button sb = (Button)getTool().getComponentContainer().openComponentByName("SyncButton");
			Button acb = (Button)getTool().getComponentContainer().openComponentByName("ACLButton");
			Button idb = (Button)getTool().getComponentContainer().openComponentByName("ImportDataButton");
			sb.setEnabled(false);
			acb.setEnabled(false);
			idb.setEnabled(false);
		}
		Button cab = (Button)getTool().getComponentContainer().openComponentByName("SendAcceptationButton");
		cab.setVisible(false);
	}
	
	/**
	 * True while getRoles selects role buttons. Role-button actions that arrive meanwhile skip
	 * setRoles, so displaying a role never writes it back.
	 */
	protected boolean gettingRole = false;
	/**
	 * Matches the action name against a series of ifs. Only some branches return, but the names
	 * differ, so at most one branch does work per click.
	 */
	public void onClick(String action)
	{
		if (action.equals("ImportXMLDataButton"))
		{
			// The root's Name attribute picks the tool in this space. Each Records element names
			// an engine by EngineName and is imported in its own write transaction. A failure
			// aborts only that engine, the loop moves on, and the final message appears either
			// way.
			String fn = Application.openFileDialog("Import from XML", null, null, null);
			if (fn != null)
			{
				try {
					InputStream in = new BufferedInputStream(new FileInputStream(fn));
					Document doc = Misc.parseDocument(in);
					in.close();
					String toolName = doc.getDocumentElement().getAttribute("Name");
					Tool tool = getTool().getTelespace().getToolContainer().openTool(toolName);
					if (tool == null)
					{
						Application.messageBox("Tool not found.", "Importing tool data", Application.OK, Application.ERROR);
						return;
					}
					NodeList l = doc.getElementsByTagName("Records");
					for (int i = 0; i < l.getLength(); i++)
					{
						Element e = (Element)l.item(i);
						String name = e.getAttribute("EngineName");
						RecordSetEngine rse = (RecordSetEngine)tool.getComponentContainer().openComponentByName(name);
						Transaction reTrans = rse.openTransaction(false);
						try {
							rse.importFromElement(e);
							Misc.trace("Importing record set engine: " + tool.getName() + "/" + rse.getName());
							reTrans.commit();
						} catch(Exception ex) {
							reTrans.abort();
							Misc.error("Could not import data");
						}
					}
					Application.messageBox("Content imported", "Importing tool data", Application.OK, Application.INFORMATION);
				} catch (IOException e) {
					e.printStackTrace();
					Application.messageBox("Cannot open file.", "Importing tool data", Application.OK, Application.ERROR);
				}
			}
			return;
		}
		
		if (action.equals("ExportXMLDataButton"))
		{
			// Writes a ToolData root named after the selected tool, holding one exported element
			// per RecordSetEngine of that tool. Misc.transform serialises the document to the
			// chosen path.
			String toolName = toolList.getSelectionText();
			if (toolName == null)
			{
				Application.messageBox("Choose a tool.", "Exporting tool data", Application.OK, Application.ERROR);
				return;
			}
			String fn = Application.saveFileDialog("Export as XML", null, null, null);
			if (fn == null)
				return;
			Tool tool = getTool().getTelespace().getToolContainer().openTool(toolName);
			if (tool == null)
			{
				Application.messageBox("Tool not found.", "Exporting tool data", Application.OK, Application.ERROR);
				return;
			}
			Document doc = Misc.newDocument();
			Element root = doc.createElement("ToolData");
			root.setAttribute("Name", tool.getName());
			doc.appendChild(root);
			ComponentEnum ce = tool.getComponentContainer().openComponentEnum();
			while (ce.hasMore())
			{
				Component cmp = ce.openNext();
				if (cmp instanceof RecordSetEngine)
				{
					Misc.trace("Exporting record set engine: " + getTool().getName() + "/" + cmp.getName());
					root.appendChild(((RecordSetEngine)cmp).exportToElement(doc, null));
				}
			}
			try {
				OutputStream out = new BufferedOutputStream(new FileOutputStream(fn));
				Misc.transform(doc, out);
				out.close();
				Application.messageBox("Content exported", "Exporting tool data", Application.OK, Application.INFORMATION);
			} catch (IOException e) {
				e.printStackTrace();
				Application.messageBox("Cannot write to file.", "Exporting tool data", Application.OK, Application.ERROR);
			}
			return;
		}
		
		if (action.equals("PropertyListButton"))
		{
			// Counter kept in the tool's property list: a missing value counts as "0". A stored
			// "4" is traced, parsed and saved back as 5. A non-numeric value throws from parseInt.
			PropertyList list = getTool().getPropertyList();
			String str = list.openPropertyAsString("TestProperty");
			if (str == null)
				str = "0";
			Misc.trace("Property: " + str);
			int exam = Integer.parseInt(str);
			list.setProperty("TestProperty", new Integer(exam + 1));
			Misc.trace("Property set");
			return;
		}
		
		if (action.equals("ManagerButton") ||
			action.equals("EditorButton") ||
			action.equals("MemberButton") ||
			action.equals("ReaderButton"))
		{
			// Writes the checked role for the member last picked in ACLList, held in chosen. The
			// Reader label is reset because getRoles relabels it "Unknown" for members without a
			// record.
			if (!gettingRole)
			{
				readerButton.setLabel("Reader");
				setRoles(chosen);
			}
		}
		
		if (action.equals("LoadDataButton"))
		{
			// Copies records from each RecordSetEngine of the source tool into the engine of the
			// same name in the target tool. Engines with no counterpart are skipped. Each pair
			// uses a read and a write transaction, and a failure aborts both and continues with
			// the next engine.
			Tool sTool = (Tool)sourceTools.get(sourceTool.getSelectionText());
			Tool tTool = (Tool)targetTools.get(targetTool.getSelectionText());
			if (sTool == null || tTool == null)
				return;
			ComponentEnum ce = sTool.getComponentContainer().openComponentEnum();
			while (ce.hasMore())
			{
				Component cmp = ce.openNext();
				if (cmp instanceof RecordSetEngine)
				{
					RecordSetEngine source = (RecordSetEngine)cmp, target = (RecordSetEngine)tTool.getComponentContainer().openComponentByName(cmp.getName());
					if (target == null)
						continue;
					Transaction st = source.openTransaction(true), tt = target.openTransaction(false);
					try {
						target.addMultipleRecords(source.openRecordEnum());
						st.endRead();
						tt.commit();
					} catch (Exception e) {
						st.abort();
						tt.abort();
						e.printStackTrace();
						continue;
					}
				}
			}
		}
		
		if (action.equals("ImportDataButton"))
		{
			getTool().setLayout("ImportDataLayout");
		}
		
		if (action.equals("ACLList"))
		{
			// Stores the picked name in chosen and shows that member's role on the buttons.
			chosen = aclList.getSelectionText();
			getRoles(chosen);
		}
		
		if (action.startsWith("MainButton") || action.equals("CancelACLButton"))
		{
			getTool().setLayout("Layout");
		}
		
		if (action.equals("SyncButton"))
		{
			getTool().setLayout("Layout2");
		}
		
		if (action.equals("ACLButton"))
		{
			getTool().setLayout("Layout3");
		}
		
		if (action.equals("RemoveToolButton"))
		{
			// Removes the selected tool. After confirmation, the first Tool element whose Alias,
			// or Name when Alias is empty, equals the selected name is deleted from the space
			// file. The file is rewritten before the tool is dropped anywhere in memory.
			String tn = toolList.getSelectionText();
			if (tn == null)
			{
				Application.messageBox("Choose a tool.", "Adding tool", Application.OK, Application.ERROR);
				return;
			}
			if (Application.messageBox("Are you sure you want to remove the tool? This operation cannot be undone.", "Removing tool", Application.YESNO, Application.QUESTION) == Application.YES)
			{
				try {
					Reader temp = new InputStreamReader(new FileInputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName()), "UTF8");
					Element enode = XMLDocument.createElementFromReader(temp);
					temp.close();
					Element tools = (Element)enode.getElementsByTagName("Tools").item(0);
					NodeList tool = tools.getElementsByTagName("Tool");
					for (int i = 0; i < tool.getLength(); i++)
					{
						Element dom = (Element)tool.item(i);
						String alias = dom.getAttribute("Alias");
						if (alias.equals(""))
							alias = dom.getAttribute("Name");
						if (alias.equals(tn))
						{
							dom.getParentNode().removeChild(dom);
							break;
						}
					}
					java.io.OutputStream out = new java.io.FileOutputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName());
					Misc.transform(enode, out);
					out.close();
					// Tells the other members first, then removes the tool from the space by its
					// label and from the container by its name, and finally from the list. An
					// IOException above skips all four steps.
					removeTool(tn, toolList.getSelectionLabel());
					getTool().getTelespace().removeTool(toolList.getSelectionLabel());
					getTool().getTelespace().getToolContainer().remove(tn);
					toolList.removeItem(toolList.getSelectionLabel());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (action.equals("AddToolButton"))
		{
			// tn is the template name picked in otherTools, and alias starts equal to it. If any
			// Tool element already uses that Name, alias becomes tn plus a generated ID, so a
			// second "Notes" instance gets a distinct alias.
			String tn = otherTools.getSelectionText(), alias = tn;
			if (tn == null)
			{
				Misc.trace(tn);
				Application.messageBox("Choose a tool.", "Adding tool", Application.OK, Application.ERROR);
				return;
			}
			String dn = Application.inputBox("Tool display name:", "Adding tool", "");
			// A cancelled or empty display name stops here, before the space file is touched.
			if (dn == null || dn.equals(""))
				return;
			try {
				Reader temp = new InputStreamReader(new FileInputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName()), "UTF8");
				Element enode = XMLDocument.createElementFromReader(temp);
				temp.close();
				Element tools = (Element)enode.getElementsByTagName("Tools").item(0);
				NodeList tool = tools.getElementsByTagName("Tool");
				for (int i = 0; i < tool.getLength(); i++)
					if (((Element)tool.item(i)).getAttribute("Name").equals(tn))
					{
						alias = tn + Telespace.generateID();
						break;
					}
				// The new Tool element carries Name, DisplayName and Alias, matching what the
				// AddedTool branch of onNewDelta writes on receivers.
				Element toolElem = tools.getOwnerDocument().createElement("Tool");
				toolElem.setAttribute("Name", tn);
				toolElem.setAttribute("DisplayName", dn);
				toolElem.setAttribute("Alias", alias);
				tools.appendChild(toolElem);
				java.io.OutputStream out = new java.io.FileOutputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName());
				Misc.transform(enode, out);
				out.close();
				TelespaceMember me = getTool().getTelespace().getTransceiver().getTelespaceMember();
				TelespaceMemberEnum tme = getTool().getTelespace().openTelespaceMembers().createEnum();
				while (tme.hasMore())
				{
					TelespaceMember member = tme.openNext();
					if (member.getID().equals(me.getID()))
						continue;
					// Each other member gets an AddedTool element with Alert set. The sender's
					// name and ID let the receiver send back a SyncGetRequest for this alias to
					// fetch the tool's data.
					Element elem = StorageManager.createTemporaryElement("AddedTool", null);
					elem.setAttribute("MySender", me.getContact().openVCard().getIdentification().getFullName());
					elem.setAttribute("MySenderID", me.getID().toString());
					elem.setAttribute("Alert", "1");
					elem.setAttribute("Telespace", getTool().getTelespace().getName());
					elem.setAttribute("ToolName", tn);
					elem.setAttribute("DisplayName", dn);
					elem.setAttribute("Alias", alias);
					Delta d = new Delta(member, elem);
					getTool().postDelta(d);
				}
				// The local instance takes its init element from the template cached by
				// onSetUIProperties. It is added to the list by alias, and its delegate gets
				// onSetUIProperties so its UI is set up at once.
				Tool t = new Tool(tn, alias, getTool().getTelespace());
				t.setInitElement((Element)toolElements.get(tn));
				t.setDisplayName(dn);
				getTool().getTelespace().addTool(t);
				toolList.addItem(alias, TranslationMemory.translate(dn));
				if (t.doesDelegateComponentExist())
					t.openDelegateComponent().getScriptDispatch().onSetUIProperties();
			} catch (Exception e) {
				e.printStackTrace();
				Application.messageBox("The tool could not be added.", "Adding tool error", Application.OK, Application.ERROR);
			}
		}
		
		if (action.equals("InviteFileButton"))
		{
			// Writes a SpaceInvitation element to the chosen XML path. It holds the space name,
			// the abbreviated name of the local identity's delegate, a CC value computed by
			// Password.etps from those two strings, and the local member ID.
			String fn = Application.saveFileDialog("Invitation file", null, null, new String[] {"xml"});
			if (fn == null)
				return;
			Element elem = StorageManager.createTemporaryElement("SpaceInvitation", null);
			TelespaceMember member = getTool().getTelespace().getTransceiver().getTelespaceMember();
			String name = getTool().getTelespace().getName();
			String fn1 = member.getContact().openVCard().getIdentification().getFullName();
			Identification idbt = member.getContact().openVCard().getIdentification().getDelegate();
			String bt = idbt.getAbbreviatedName();
			elem.setAttribute("Telespace", name);
			elem.setAttribute("FullName", bt);
			elem.setAttribute("CC", Password.etps(name, bt));
			elem.setAttribute("ID", member.getID().toString());
			try {
				Misc.transform(elem, new FileOutputStream(fn));
				Application.messageBox("The file has been created", "Invitation", Application.OK, Application.INFORMATION);
			} catch (IOException e) {
				Application.messageBox("The file could not be created", "Error", Application.OK, Application.ERROR);
			}
		}
		
		if (action.equals("InviteButton"))
		{
			String fn = otherMembers.getSelectionText();
			if (fn == null)
			{
				Application.messageBox("Choose a member.", "Inviting", Application.OK, Application.ERROR);
				return;
			}
			// The invitee is addressed by full name and the ID read from accounts.jpd. It gets the
			// same SpaceInvitation content as the invitation file, posted as a delta.
			TelespaceMember tm = new TelespaceMember(new Contact(new VCard(new com.zenletia.jpeer.Identification(fn))), (Double)othersIds.get(fn));
			Element elem = StorageManager.createTemporaryElement("SpaceInvitation", null);
			TelespaceMember member = getTool().getTelespace().getTransceiver().getTelespaceMember();
			Identification idbt = member.getContact().openVCard().getIdentification().getDelegate();
			String bt = idbt.getAbbreviatedName();
			String name = getTool().getTelespace().getName();
			elem.setAttribute("Telespace", name);
			elem.setAttribute("FullName", bt);
			elem.setAttribute("CC", Password.etps(name, bt));
			elem.setAttribute("ID", member.getID().toString());
			Delta d = new Delta(tm, elem);
			getTool().postDelta(d);
			Application.messageBox("The user has been invited", "Invitation", Application.OK, Application.INFORMATION);
		}
		
		if (action.equals("UninviteButton"))
		{
			String fn = memberList.getSelectionText();
			if (fn == null)
			{
				Application.messageBox("Choose a member.", "Uninviting", Application.OK, Application.ERROR);
				return;
			}
			if (Application.messageBox("Are you sure you want to uninvite the member? This operation cannot be undone.", "Uninviting", Application.YESNO, Application.QUESTION) == Application.YES)
			{
				// The ID comes from idMap, filled in initialize. uninvite tells every other
				// member, including the removed one. The same RemovedMember element then goes
				// through onNewDelta, so the local space file is edited exactly as on the
				// receivers.
				Double i = (Double)idMap.get(fn);
				
				TelespaceMember tm = new TelespaceMember(new Contact(new VCard(new com.zenletia.jpeer.Identification(fn))), i);
				uninvite(tm);
				Element elem = StorageManager.createTemporaryElement("RemovedMember", null);
				elem.setAttribute("Telespace", getTool().getTelespace().getName());
				elem.setAttribute("FullName", fn);
				elem.setAttribute("ID", i.toString());
				onNewDelta(elem);
			}
		}
		if (action.equals("SendAllButton"))
		{
			String fn = memberList.getSelectionText();
			String tn = toolList.getSelectionText();
			if (fn == null || tn == null)
			{
				Application.messageBox("Choose a member and a tool", "Sync", Application.OK, Application.ERROR);
				return;
			}
			// Pushes the selected tool's data and the member list to the selected member through
			// syncToMember.
			syncToMember(tn, (TelespaceMember)members.get(fn));
		}
		if (action.equals("GetAllButton"))
		{
			String fn = memberList.getSelectionText();
			String tn = toolList.getSelectionText();
			if (fn == null || tn == null)
			{
				Application.messageBox("Choose a member and a tool", "Sync", Application.OK, Application.ERROR);
				return;
			}
			TelespaceMember tm = (TelespaceMember)members.get(fn);
			// Asks the selected member to push a tool to us. The receiver's onNewDelta answers a
			// SyncGetRequest by calling syncToMember with the ID given in Member.
			Element elem = StorageManager.createTemporaryElement("SyncGetRequest", null);
			TelespaceMember me = getTool().getTelespace().getTransceiver().getTelespaceMember();
			elem.setAttribute("Member", me.getID().toString());
			elem.setAttribute("Tool", tn);
			Delta d = new Delta(tm, elem);
			getTool().postDelta(d);
			Application.messageBox("Send to " + fn, "Request to sync tool " + tn, Application.OK, Application.INFORMATION);
		}
		
		if (action.equals("SendAcceptationButton"))
		{
			// Answers an invitation. The first InvitedBy element in the space file gives the
			// inviter's name and ID, and the inviter's InvitationAccepted branch then sends tools
			// and members back. With no InvitedBy element only an error is shown.
			try {
				TelespaceMember me = getTool().getTelespace().getTransceiver().getTelespaceMember();
				Reader temp = new InputStreamReader(new FileInputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName()), "UTF8");
				Element enode = XMLDocument.createElementFromReader(temp);
				temp.close();
				NodeList nodes = enode.getElementsByTagName("InvitedBy");
				if (nodes.getLength() == 0)
				{
					Application.messageBox("Cannot send acceptation", "Error", Application.OK, Application.ERROR);
					return;
				}
				Element invited = (Element)nodes.item(0);
				TelespaceMember tm = new TelespaceMember(new Contact(new VCard(new com.zenletia.jpeer.Identification(invited.getAttribute("FullName")))), new Double(invited.getAttribute("ID")));
				Element elem = StorageManager.createTemporaryElement("InvitationAccepted", null);
				elem.setAttribute("Telespace", getTool().getTelespace().getName());
				elem.setAttribute("FullName", me.getContact().openVCard().getIdentification().getFullName());
				elem.setAttribute("ID", me.getID().toString());
				Delta d = new Delta(tm, elem);
				getTool().postDelta(d);
			} catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Applies one incoming element by its node name. Most branches first check the Telespace
	 * attribute against this space's name. uiUsed decides whether tool changes also touch the UI.
	 */
	public void onNewDelta(Element elem)
	{
		boolean withUI = getTool().getTelespace().getTransceiver().uiUsed;
		if (elem.getNodeName().equals("SyncGetRequest"))
		{
			// The Member attribute is parsed as a Double and looked up in membersIds, which
			// initialize keys by getID(). "12" and "12.0" both find the member with ID 12.0.
			Double id = new Double(elem.getAttribute("Member"));
			if (id == null)
			{
				System.err.println("Member is null: " + new ElementWrapper(elem));
				return;
			}
			if (membersIds == null)
			{
				System.err.println("Members is null: " + new ElementWrapper(elem));
				return;
			}
			TelespaceMember tm = (TelespaceMember)membersIds.get(id);
			if (tm == null)
			{
				System.err.println("Sync request from member - member not found");
				return;
			}
			syncToMember(elem.getAttribute("Tool"), tm);
		}
		else if (elem.getNodeName().equals("RemovedMember"))
		{
			// Deletes the first Member element with the given ID from the space file and rewrites
			// the file. An ID not in the file stops the branch before anything is written.
			try {
				System.err.println("Removing member (remote invocation)");
				if (!elem.getAttribute("Telespace").equals(getTool().getTelespace().getName()))
				{
					System.err.println("Wrong space name");
					return;
				}
				String fn = elem.getAttribute("FullName");
				String id = elem.getAttribute("ID");
				Reader temp = new InputStreamReader(new FileInputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName()), "UTF8");
				Element enode = XMLDocument.createElementFromReader(temp);
				temp.close();
				Element members = (Element)enode.getElementsByTagName("Members").item(0);
				NodeList member = members.getElementsByTagName("Member");
				boolean found = false;
				for (int i = 0; i < member.getLength(); i++)
				{
					Element dom = (Element)member.item(i);
					if (dom.getAttribute("ID").equals(id))
					{
						dom.getParentNode().removeChild(dom);
						found = true;
						break;
					}
				}
				if (!found)
				{
					System.err.println("Member not found");
					return;
				}
				java.io.OutputStream out = new java.io.FileOutputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName());
				Misc.transform(enode, out);
				out.close();
				// The IDs are compared as strings; senders set the attribute from the Double's
				// toString. When the removed member is the local one, the space's name is taken
				// off the start tool's list of spaces.
				if (getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString().equals(id))
				{
					StartTool sd = (StartTool)getTool().getTelespace().getTransceiver().getUITransceiver().getStartTelespace().getToolContainer().openTool("jpeer.StartTool").openDelegateComponent().getScriptDispatch();
					sd.spaces.removeItem(getTool().getTelespace().getName());
				}
				System.err.println("Member successfully removed");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		else if (elem.getNodeName().equals("InvitedMember"))
		{
			// Adds a member to the space file unless a Member element with the same ID exists
			// already, so repeated deltas are ignored. After writing, it marks _ToolInitiated_ and
			// adds the member to the in-memory member list.
			try {
				System.err.println("Adding member (remote invocation)");
				if (!elem.getAttribute("Telespace").equals(getTool().getTelespace().getName()))
				{
					System.err.println("Wrong space name");
					return;
				}
				String fn = elem.getAttribute("FullName");
				String id = elem.getAttribute("ID");
				Reader temp = new InputStreamReader(new FileInputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName()), "UTF8");
				gRoot = XMLDocument.createElementFromReader(temp);
				temp.close();
				Element members = (Element)gRoot.getElementsByTagName("Members").item(0);
				NodeList member = members.getElementsByTagName("Member");
				for (int i = 0; i < member.getLength(); i++)
				{
					Element dom = (Element)member.item(i);
					if (dom.getAttribute("ID").equals(id))
					{
						System.err.println("Member already exists");
						return;
					}
				}
				Element memberElem = members.getOwnerDocument().createElement("Member");
				memberElem.setAttribute("FullName", fn);
				memberElem.setAttribute("ID", id);
				members.appendChild(memberElem);
				java.io.OutputStream out = new java.io.FileOutputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName());
				Misc.transform(gRoot, out);
				out.close();
				System.err.println("Member successfully added");
				getTool().getPropertyList().setProperty("_ToolInitiated_", "1", false);
				getTool().getTelespace().getTelespaceMembers().addMember(fn, new Double(id)); 
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		else if (elem.getNodeName().equals("InvitationAccepted"))
		{
			try {
				System.err.println("Invitation accepted (remote invocation)");
				// Runs on the inviter when an invitee accepts. It sends the new member every tool
				// except this manager, then the current member list, then announces the new member
				// to the others. Last, it applies the same InvitedMember change locally.
				String tn = elem.getAttribute("Telespace");
				if (tn.equals(getTool().getTelespace().getName()))
				{
					String fn = elem.getAttribute("FullName");
					String id = elem.getAttribute("ID");
					TelespaceMember tm = new TelespaceMember(new Contact(new VCard(new com.zenletia.jpeer.Identification(fn))), new Double(id));
					// Send the new member every tool of this space
					ToolEnum te = getTool().getTelespace().getToolContainer().openToolEnum();
					while (te.hasMore())
					{
						Tool t = te.openNext();
						if (t.getName().equals("jpeer.ToolManager"))
							continue;
						Element toolElem = StorageManager.createTemporaryElement("AddedTool", null);
						TelespaceMember me = getTool().getTelespace().getTransceiver().getTelespaceMember();
						toolElem.setAttribute("MySender", me.getContact().openVCard().getIdentification().getFullName());
						toolElem.setAttribute("MySenderID", me.getID().toString());
						// hasMore is checked after openNext, so Alert is set only on the element
						// built for the last item of the enumeration.
						if (!te.hasMore())
							toolElem.setAttribute("Alert", "1");
						toolElem.setAttribute("Telespace", tn);
						toolElem.setAttribute("ToolName", t.getRealName());
						toolElem.setAttribute("Alias", t.getName());
						toolElem.setAttribute("DisplayName", t.getDisplayName());
						Delta d = new Delta(tm, toolElem);
						getTool().postDelta(d);
					}
					// Send the new member the current member list
					TelespaceMemberEnum tme = getTool().getTelespace().openTelespaceMembers().createEnum(); 
					while (tme.hasMore())
					{ 
						TelespaceMember t = tme.openNext();
						Element elem1 = StorageManager.createTemporaryElement("InvitedMember", null);
						elem1.setAttribute("Telespace", tn);
						elem1.setAttribute("FullName", t.getContact().openVCard().getIdentification().getFullName());
						elem1.setAttribute("ID", t.getID().toString());
						if (!tme.hasMore())
							elem1.setAttribute("Alert", "1");
						Delta d = new Delta(tm, elem1);
						getTool().postDelta(d);
					}
					// Tell the other members about the new member
					TelespaceMember me = getTool().getTelespace().getTransceiver().getTelespaceMember();					
					tme = getTool().getTelespace().openTelespaceMembers().createEnum(); 
					while (tme.hasMore())
					{ 
						TelespaceMember t = tme.openNext();
						if (t.getID().equals(me.getID()))
							continue;
						Element elem1 = StorageManager.createTemporaryElement("InvitedMember", null);
						elem1.setAttribute("Telespace", tn);
						elem1.setAttribute("FullName", fn);
						elem1.setAttribute("ID", id);
						Delta d = new Delta(t, elem1);
						getTool().postDelta(d);
					}
					Element elem1 = StorageManager.createTemporaryElement("InvitedMember", null);
					elem1.setAttribute("Telespace", tn);
					elem1.setAttribute("FullName", fn);
					elem1.setAttribute("ID", id);
					// Reuses the InvitedMember branch, so the inviter's own space file and member
					// list change the same way as the receivers'.
					onNewDelta(elem1);
					if (!spaceUpdate)
						spaceUpdate = true;
				} else
					System.err.println("Wrong space name");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		else if (elem.getNodeName().equals("RemovedTool"))
		{
			try {
				System.err.println("Removing tool (remote invocation)");
				if (!elem.getAttribute("Telespace").equals(getTool().getTelespace().getName()))
				{
					System.err.println("Wrong space name");
					return;
				}
				// Mirrors RemoveToolButton on the receiving side: the entry is matched by Alias,
				// or by Name when Alias is empty. The container always drops the tool, and the UI
				// drops it by display name only when uiUsed is set.
				String tn = elem.getAttribute("Alias");
				Reader temp = new InputStreamReader(new FileInputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName()), "UTF8");
				Element enode = XMLDocument.createElementFromReader(temp);
				temp.close();
				Element tools = (Element)enode.getElementsByTagName("Tools").item(0);
				NodeList tool = tools.getElementsByTagName("Tool");
				for (int i = 0; i < tool.getLength(); i++)
				{
					Element dom = (Element)tool.item(i);
					String alias = dom.getAttribute("Alias");
					if (alias.equals(""))
						alias = dom.getAttribute("Name");
					if (alias.equals(tn))
					{
						dom.getParentNode().removeChild(dom);
						break;
					}
				}
				java.io.OutputStream out = new java.io.FileOutputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName());
				Misc.transform(enode, out);
				out.close();
				System.err.println("Tool successfully removed");
				getTool().getTelespace().getToolContainer().remove(tn);
				if (withUI)
				{
					getTool().getTelespace().removeTool(elem.getAttribute("DisplayName"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		else if (elem.getNodeName().equals("AddedTool"))
		{
			try {
				System.err.println("Adding tool (remote invocation)");
				if (!elem.getAttribute("Telespace").equals(getTool().getTelespace().getName()))
				{
					System.err.println("Wrong space name");
					return;
				}
				String tn = elem.getAttribute("ToolName");
				String dn = elem.getAttribute("DisplayName");
				String alias = elem.getAttribute("Alias");
				Reader temp = new InputStreamReader(new FileInputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName()), "UTF8");
				Element enode = XMLDocument.createElementFromReader(temp);
				temp.close();
				Element tools = (Element)enode.getElementsByTagName("Tools").item(0);
				NodeList tool = tools.getElementsByTagName("Tool");
				// A Tool element whose Alias equals the incoming one means the tool is already
				// present, and the delta is dropped. Elements without an Alias attribute give an
				// empty string and never match.
				for (int i = 0; i < tool.getLength(); i++)
				{
					String alias1 = ((Element)tool.item(i)).getAttribute("Alias");
					if (alias1 != null && alias1.equals(alias))
					{
						System.err.println("Tool already exists");
						return;
					}
				}
				Element elem1 = tools.getOwnerDocument().createElement("Tool");
				elem1.setAttribute("Name", tn);
				elem1.setAttribute("DisplayName", dn);
				elem1.setAttribute("Alias", alias);
				tools.appendChild(elem1);
				// Ask the sender for the tool's data
				String mid = elem.getAttribute("MySender");
				String midid = elem.getAttribute("MySenderID");
				if (midid != null && !midid.equals(""))
				{
					TelespaceMember sender = new TelespaceMember(new Contact(new VCard(new com.zenletia.jpeer.Identification(mid))), new Double(midid));
					Element selem = StorageManager.createTemporaryElement("SyncGetRequest", null);
					selem.setAttribute("Member", getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString());
					selem.setAttribute("Tool", alias);
					Delta d = new Delta(sender, selem);
					getTool().postDelta(d);
				}
				java.io.OutputStream out = new java.io.FileOutputStream(StorageManager.getDataPath() + getTool().getTelespace().getFileName());
				Misc.transform(enode, out);
				out.close();
				System.err.println("Tool successfully added");
				// The template comes from the transceiver's template map, keyed by template name
				// rather than alias. The delegate's onSetUIProperties runs only with UI in use and
				// a UI telespace present.
				Tool t = new Tool(tn, alias, getTool().getTelespace());
				t.setInitElement((Element)getTool().getTelespace().getTransceiver().getTemplatesMap().get(tn));
				t.setDisplayName(dn);
				getTool().getTelespace().addTool(t, withUI);
				if (t.doesDelegateComponentExist() && withUI && getTool().getTelespace().getUITelespace() != null)
					t.openDelegateComponent().getScriptDispatch().onSetUIProperties();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
	}
	
	/**
	 * Posts one SyncTool element naming the tool and listing every current member's ID and full
	 * name. It then lets each RecordSetEngine of the tool sync itself to tm, and logs each
	 * engine's name with the number syncToMemberV2 returned, e.g. "Notes (12)".
	 */
	protected void syncToMember(String tn, TelespaceMember tm)
	{
		Tool tt = getTool().getTelespace().getToolContainer().openTool(tn);
		Element elem = StorageManager.createTemporaryElement("SyncTool", null);
		elem.setAttribute("Telespace", getTool().getTelespace().getName());
		elem.setAttribute("ToolName", tt.getName());
		elem.setAttribute("ToolDisplayName", tt.getDisplayName());
		Element members = elem.getOwnerDocument().createElement("Members");
		elem.appendChild(members);
		TelespaceMemberEnum tme = getTool().getTelespace().openTelespaceMembers().createEnum();
		while (tme.hasMore())
		{
			TelespaceMember member = tme.openNext();
			Element enode = elem.getOwnerDocument().createElement("Member");
			members.appendChild(enode);
			enode.setAttribute("ID", member.getID().toString());
			enode.setAttribute("FullName", member.getContact().openVCard().openIdentification().openFullName());
		}
		Delta d = new Delta(tm, elem);
		getTool().postDelta(d);
		ComponentEnum ce = tt.getComponentContainer().openComponentEnum();
		String fn1 = tm.getContact().openVCard().openIdentification().openFullName();
		StringBuffer sb = new StringBuffer("To user: ").append(fn1).append("\nRecordsets:");
		while (ce.hasMore())
		{
			Component cmp = ce.openNext();
			if (!(cmp instanceof RecordSetEngine))
				continue;
			RecordSetEngine engine = (RecordSetEngine)cmp;
			int i = engine.syncToMemberV2(tm);
			sb.append('\n').append(engine.getName()).append(" (").append(i).append(')');
		}	
		System.err.println("Synced tool " + tn + '\n' + sb.toString());
	}
	
	/**
	 * Compares roles by weight and returns -1, 0 or 1. compareRoles("Editor","Reader") gives 1.
	 * Unknown strings weigh 0, so they rank below Reader.
	 */
	public static int compareRoles(String role1, String role2) {
		int w1 = getRoleWeight(role1), w2 = getRoleWeight(role2);
		return (w1 < w2) ? -1 : ((w1 > w2) ? 1 : 0);
	}
	
	public static int getRoleWeight(String role) {
		if (role.equals("Manager"))
			return 4;
		if (role.equals("Editor"))
			return 3;
		if (role.equals("Member"))
			return 2;
		if (role.equals("Reader"))
			return 1;
		return 0;
	}

	/**
	 * Full name last picked in ACLList; role buttons apply setRoles to this member.
	 */
	protected String chosen;
	
	/**
	 * Shows a member's role on the buttons. Each matching ACL record applies the same
	 * lowest-weight rule as onSetUIProperties, so records Editor then Reader select Reader. When
	 * the member is the local one the space role is updated too. No record selects Reader and
	 * labels it "Unknown".
	 */
	protected void getRoles(String fullName)
	{
		TelespaceMember member = (TelespaceMember)members.get(fullName);
		if (member == null)
		{
			Misc.error("Internal error (MIN)");
			return;
		}
		Double id = member.getID();
		boolean found = false;
		Transaction at1 = aclEngine.openTransaction(false);
		try
		{
			RecordEnum r = aclEngine.openRecordEnum();
			String myRole = null;
			while (r.hasMore())
			{
				Record rec = r.openNext();
				if (rec.openFieldAsDouble("MemberID").equals(id))
				{
					found = true;
					String role = rec.openFieldAsString("Role");
					if (myRole != null && compareRoles(myRole, role) < 0)
						role = myRole;
					else
						myRole = role;
					// gettingRole brackets the selections so that role-button actions meanwhile
					// skip setRoles.
					gettingRole = true;
					if (role.equals("Manager"))
						managerButton.setSelected(true);
					if (role.equals("Editor"))
						editorButton.setSelected(true);
					if (role.equals("Member"))
						memberButton.setSelected(true);
					if (role.equals("Reader"))
						readerButton.setSelected(true);
					readerButton.setLabel("Reader");
					if (getTool().getTelespace().getTransceiver().getTelespaceMember().getID().equals(id))
						getTool().getTelespace().setRole(role);
					gettingRole = false;
				}
			}
			at1.commit();
		}
		catch (Exception e)
		{
			at1.abort();
			e.printStackTrace();
		}
		if (!found)
		{
			gettingRole = true;
			readerButton.setSelected(true);
			readerButton.setLabel("Unknown");
			gettingRole = false;
		}
	}
	
	/**
	 * Stores the checked role for a member, with Manager, Editor and Member tested in that order
	 * and Reader as the default. The first matching record is replaced in place, and later
	 * duplicates are collected and removed after the loop. With no record, a new one is added. An
	 * unknown name does nothing.
	 */
	protected void setRoles(String fullName)
	{
		TelespaceMember member = (TelespaceMember)members.get(fullName); 
		if (member == null)
			return;
		Double id = member.getID(); 
		Transaction at1 = aclEngine.openTransaction(false);
		try
		{
			RecordEnum r = aclEngine.openRecordEnum();
			boolean found = false;
			HashSet toRemove = new HashSet();
			while (r.hasMore())
			{
				Record rec = r.openNext();
				if (rec.openFieldAsDouble("MemberID").equals(id))
				{
					if (!found)
					{
						rec.setFieldAsString("Role", managerButton.isChecked() ? "Manager" :
							(editorButton.isChecked() ? "Editor" : (memberButton.isChecked() ? "Member" : "Reader")));
						aclEngine.replaceRecord(rec.getRecordID(), rec);
					}
					else
						toRemove.add(rec.getRecordID());
					found = true;
				}
			}
			if (found)
			{
				Misc.trace("Deleting roles: " + toRemove.size());
				Iterator it = toRemove.iterator();
				while (it.hasNext())
				{
					aclEngine.removeRecord((Double)it.next());
				}
				at1.commit();
				return;
			}
			Record rec = new Record();
			rec.setFieldAsDouble("MemberID", id);
			rec.setFieldAsString("Role", managerButton.isChecked() ? "Manager" :
				(editorButton.isChecked() ? "Editor" : (memberButton.isChecked() ? "Member" : "Reader")));
			aclEngine.addRecord(rec);
			at1.commit();
		}
		catch (Exception e)
		{
			at1.abort();
			e.printStackTrace();
		}
	}
	
	/**
	 * toolElements maps a template's Name to its ToolTemplate element; realToolNames maps its list
	 * label to that Name. Both are filled in onSetUIProperties.
	 */
	protected HashMap toolElements = new HashMap();
	protected HashMap realToolNames = new HashMap();
	
	/**
	 * Posts a RemovedMember element to every member except the local one, including the member
	 * being removed, whose onNewDelta then drops the space from its own start list.
	 */
	public void uninvite(TelespaceMember tm)
	{
		String telespaceName = getTool().getTelespace().getName();
		String fullName = tm.getContact().openVCard().getIdentification().getFullName();
		String id = tm.getID().toString();
		TelespaceMember me = getTool().getTelespace().getTransceiver().getTelespaceMember();
		TelespaceMemberEnum tme = getTool().getTelespace().openTelespaceMembers().createEnum();
		while (tme.hasMore())
		{
			TelespaceMember member = tme.openNext();
			if (member.getID().equals(me.getID()))
				continue;
			Element elem = StorageManager.createTemporaryElement("RemovedMember", null);
			elem.setAttribute("Telespace", telespaceName);
			elem.setAttribute("FullName", fullName);
			elem.setAttribute("ID", id);
			Delta d = new Delta(member, elem);
			getTool().postDelta(d);
		}
	}
	
	/**
	 * Posts a RemovedTool element with alias and display name to every member except the local
	 * one. Receivers match the alias in their space file.
	 */
	public void removeTool(String name, String displayName)
	{
		String telespaceName = getTool().getTelespace().getName();
		TelespaceMember me = getTool().getTelespace().getTransceiver().getTelespaceMember();
		TelespaceMemberEnum tme = getTool().getTelespace().openTelespaceMembers().createEnum();
		while (tme.hasMore())
		{
			TelespaceMember member = tme.openNext();
			if (member.getID().equals(me.getID()))
				continue;
			Element elem = StorageManager.createTemporaryElement("RemovedTool", null);
			elem.setAttribute("Telespace", telespaceName);
			elem.setAttribute("Alias", name);
			elem.setAttribute("DisplayName", displayName);
			Delta d = new Delta(member, elem);
			getTool().postDelta(d);
		}
	}
	
	/**
	 * While onRecordSetChanged runs, the flag makes nested ACL change calls return at once, so the
	 * removals it makes are not processed again.
	 */
	protected boolean aclBlock = false;
	/**
	 * After any change to an ACL record, it removes every other record with the same MemberID,
	 * compared as strings, so the changed record is that member's only entry. If the member is the
	 * local one, the new role is applied and the Sync, ACL and ImportData buttons are enabled only
	 * for Manager.
	 */
	public void onRecordSetChanged(RecordSetEngine engine, int event, Double id)
	{
	    if (engine != aclEngine)
	        return;
	    if (aclBlock)
	        return;
	    aclBlock = true;
	    Record record = engine.openRecord(id);
	    String memid = record.openFieldAsString("MemberID");
	    RecordEnum recs = engine.openRecordEnum();
	    while (recs.hasMore()) {
	        Record rec = recs.openNext();
	        if (!rec.getRecordID().equals(id) && rec.openFieldAsString("MemberID").equals(memid))
	            engine.removeRecord(rec.getRecordID(), false);
	    }
	    if (memid.equals(getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString())) {
	        String role = record.openFieldAsString("Role");
	        getTool().getTelespace().setRole(role);
	        boolean isManager = role.equals("Manager");
	        Button syncButton = (Button)getTool().getComponentContainer().openComponentByName("SyncButton");
	        Button aclButton = (Button)getTool().getComponentContainer().openComponentByName("ACLButton");
	        Button importDataButton = (Button)getTool().getComponentContainer().openComponentByName("ImportDataButton");
	        syncButton.setEnabled(isManager);
	        aclButton.setEnabled(isManager);
	        importDataButton.setEnabled(isManager);
	    }
	    aclBlock = false;
	}
}
