/*
 * Drives the start telespace's tool through the UI events the platform delivers. onSetUIProperties
 * looks up the named components, fills the space list and the memberIds name-to-ID map (from
 * telespace members, stored messages and the accounts database), and restores pending split-delta
 * pieces from deltaTempEngine. It then replays the deltas queued before initialisation and starts
 * communication. onClick, onChange, onDoubleClick and onTimer ignore everything until
 * uiInitialized is set. onNewDelta reassembles SmallDelta pieces, answers online requests, records
 * online responses against the stamps in watcher, marks sent messages delivered, and stores
 * received instant messages or runs their commands.
 */
package com.zenletia.jpeer.glue;

import com.zenletia.jam.TableConstraintEquality;
import com.zenletia.jam.TableConstraintOr;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jam.TextList;
import com.zenletia.jam.TranslationMemory;
import com.zenletia.jam.glue.InMsgGlue;
import com.zenletia.jam.glue.StandByGlue;
import com.zenletia.jamx.CommServices;
import com.zenletia.jamx.VirtualField;
import com.zenletia.jamx.VirtualFieldFactory;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.BSTREnum;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Contact;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Database;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import de.belvotia.util.ElementEnum;
import de.belvotia.util.ElementWrapper;
import com.zenletia.jpeer.Identification;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Password;
import com.zenletia.jpeer.ProgressBar;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.ScheduledCall;
import com.zenletia.jpeer.Slider;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.TelespaceMemberEnum;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.UITransceiver;
import com.zenletia.jpeer.VCard;
import com.zenletia.jpeer.VersionInfo;
import com.zenletia.jpeer.Window;
import com.zenletia.jpeer.XMLDocument;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.ixnorix.DatumTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 The glue for the start tool.
 */
public class StartTool extends Dispatch
{
	/**
	 * Full name (String) to member ID (Double). Filled at startup from telespace members, message
	 * records and accounts, in that order, so a later source overwrites an earlier one with the
	 * same name. onNewDelta adds unknown senders, and both SendIMButton and the OnlineTimer loop
	 * read it.
	 */
	protected HashMap memberIds;
  protected Edit messageEdit;
  protected Edit aboutEdit;
  protected Edit prefsEdit;
  /**
   * Created on the first StandByButton click; later clicks only make it visible again.
   */
  protected Window standBy;

	protected RecordSetEngine messageEngine, activationEngine, promoEngine;
	protected DataViewer messageViewer;
	protected Button syncButton;
	protected ProgressBar progressBar;
	protected Slider slider;
	protected ComboBox messageCombo, regionCombo, countryCombo, territoryCombo;
	protected TextList germanList, austrianList;
	/**
	 * Percent opacity level cycled by TransparencyButton through 100, 50, 75 and back to 100.
	 */
	protected int transparency = 100;
	/**
	 * Holds deltas that arrive while the UI is in use but onSetUIProperties has not finished. It
	 * is drained and set to null at the end of that method, after initDone is true, so onNewDelta
	 * never adds to it afterwards.
	 */
	protected ArrayList newDeltaQueue = new ArrayList();
	/**
	 * Set before the queued deltas are replayed, so the replayed ones are processed instead of
	 * being queued again; it also gates the TimeTimer branch.
	 */
	protected boolean initDone = false;
	/**
	 * Set only after startup is complete; every UI event handler returns early while it is false.
	 */
	protected boolean uiInitialized = false;
	protected Static timeStatic;
	/**
	 * watcher maps a member ID to the Long millisecond stamp of its outstanding OnlineRequest.
	 * smallDeltas maps a delta ID (Long) to a map from piece order (as a String) to the piece's
	 * VirtualField.
	 */
	protected HashMap watcher, smallDeltas;
	/**
	 * While non-null, a MessageViewer command shows this record's text instead of opening a read
	 * transaction on messageEngine; it is non-null only around addRecord in SendIMButton.
	 */
	protected Record savedIMessage; // only set when messages are sent
	/**
	 * Persistent store of received SmallDelta pieces, so a delta received only in part before a
	 * restart can still be completed afterwards.
	 */
	protected RecordSetEngine deltaTempEngine;

	/**
	 * True while the cross-platform look and feel is active; flipped only after setLookAndFeel
	 * succeeds.
	 */
	boolean crossPlatform = false;

	ListBox spaces;
	protected ListBox onlineList;
	Edit userName, userLogin;
	protected Edit message2Edit;
	Password passwd, passwd2;

	/**
	 * IDs that have already been sent at least one OnlineRequest; later requests to them pass true
	 * as postDelta's second argument.
	 */
	protected Set seen;
	
	public ListBox getSpacesListBox()
	{
		return spaces;
	}
	
	public Window getStandByWindow()
	{
		return standBy;
	}

	/**
	 * Opens deltaTempEngine after the superclass initialisation; onSetUIProperties and onNewDelta
	 * both read and write that engine.
	 */
	public void initialize()
	{
		super.initialize();
		deltaTempEngine = ((RecordSetEngine) getTool().getComponentContainer().openComponentByName("DeltaTempEngine"));
	}

	/**
	 * Startup order matters here. Components are looked up first, since the loaders below write
	 * into them. initDone is set before the queued deltas are replayed. Communication is started
	 * only as the very last step.
	 */
	public void onSetUIProperties()
	{
    String ownerFullName =  getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().openVCard().openIdentification().openFullName();

		regionCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("RegionCombo");
		countryCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("CountryCombo");
		territoryCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("TerritoryCombo");
		germanList = (TextList) getTool().getComponentContainer().openComponentByName("GermanList");
		austrianList = (TextList) getTool().getComponentContainer().openComponentByName("AustrianList");

		messageViewer = (DataViewer) getTool().getComponentContainer().openComponentByName("MessageViewer");
		messageEngine = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("MessageEngine");
		activationEngine = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("ActivationEngine");
		promoEngine = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("PromoEngine");

    onlineList = (ListBox) getTool().getComponentContainer().openComponentByName("OnlineList");
    userName = (Edit) getTool().getComponentContainer().openComponentByName("UserNameEdit");
    userLogin = (Edit) getTool().getComponentContainer().openComponentByName("LoginEdit");
    prefsEdit = (Edit) getTool().getComponentContainer().openComponentByName("PrefsEdit");
    aboutEdit = (Edit) getTool().getComponentContainer().openComponentByName("AboutEdit");
    messageEdit = (Edit) getTool().getComponentContainer().openComponentByName("MessageEdit");
    message2Edit = (Edit) getTool().getComponentContainer().openComponentByName("Message2Edit");
    // Read-only pane that shows the text of the message selected in the viewer.
    message2Edit.setEnabled(false);
    passwd = (Password) getTool().getComponentContainer().openComponentByName("PasswdEdit");
    passwd2 = (Password) getTool().getComponentContainer().openComponentByName("Passwd2Edit");
    spaces = (ListBox) getTool().getComponentContainer().openComponentByName("SpaceList");
    Static welcome = (Static) getTool().getComponentContainer().openComponentByName("Welcome");
    timeStatic = (Static) getTool().getComponentContainer().openComponentByName("TimeStatic");
    messageCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("MessageCombo");
    progressBar = (ProgressBar) getTool().getComponentContainer().openComponentByName("ProgressBar");
    slider = (Slider) getTool().getComponentContainer().openComponentByName("Slider");
    Button button = (Button) getTool().getComponentContainer().openComponentByName("NewUserButton");

    syncButton = (Button) getTool().getComponentContainer().openComponentByName("SynchronizeButton");
    syncButton.setEnabled(false);

    button.setEnabled(false);
    messageViewer.sortByColumn("Timestamp", false);

    String ownerName = getTool().getTelespace().getTransceiver().getTelespaceMember().
        getContact().openVCard().getIdentification().getFullName();
    String myAbbreviatedName =
        getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().openVCard().
        getIdentification().getDelegate().getAbbreviatedName();

		// show only messages sent or received by the owner
		TableConstraints constraints = new TableConstraints();
		// A row passes if Sender equals the owner's abbreviated name or Receiver equals the
		// owner's full name. This matches the fields written for sent messages (abbreviated
		// Sender) and for received ones (full-name Receiver).
		TableConstraintOr constraintOr = new TableConstraintOr();
		constraintOr.add(new TableConstraintEquality("Sender", myAbbreviatedName));
		constraintOr.add(new TableConstraintEquality("Receiver", ownerName));
		constraints.add(constraintOr);
		messageViewer.setConstraints(constraints);

    aboutEdit.setEnabled(false);
    StringBuffer bf = new StringBuffer();
    bf.append(VersionInfo.VERSION_INFO).append('\n');
    bf.append(VersionInfo.BUILD_INFO).append('\n');
    bf.append(TranslationMemory.translate(VersionInfo.LICENCE_INFO1)).append('\n');
    bf.append(TranslationMemory.translate(VersionInfo.LICENCE_INFO2)).append("\n\n");
    bf.append("JAM is a P2P platform for rapid development of decentralized applications\n");
    bf.append("with a rich and flexible API and a set of pre-defined standard tools.\n\n");
    bf.append("JAM ist eine P2P-Plattform für schnelle Entwicklung dezentralisierter Anwendungen\n");
    bf.append("mit einer reichen und flexiblen API und vielen vorgefertigten Standardtools.\n\n");
    bf.append("Contact: ").append(VersionInfo.CONTACT_INFO);
    aboutEdit.setText(bf.toString());

    StringBuffer bf2 = new StringBuffer();
    bf2.append("There are no options to be set in the preview version.\n\n");
    bf2.append("In der Preview-Version gibt es keine Einstellungen.");
    prefsEdit.setText(bf2.toString());

    String organisation =
        getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().openVCard().
        openIdentification().getOrganisation();
    String organisationUnit =
        getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().openVCard().
        openIdentification().getOrganisationUnit();

		// Produces the translated label, ": ", the full name, "/unit" only when an organisation
		// unit exists, and then always "/organisation". For example, with no unit the result is
		// "label: <full name>/<organisation>".
		welcome.setText(TranslationMemory.translate(welcome.getText()) 
				+ ": " + ownerFullName + ((organisationUnit!=null) ? "/"+organisationUnit : "") + "/" + organisation);
		
		BSTREnum spaceNames = getTool().getTelespace().getTransceiver().getSpacesEnum();

    // The TreeSet sorts the names alphabetically and drops duplicates; "Start space" itself is
    // left out of the list.
    SortedSet sortedSpaceNames = new TreeSet();
    while (spaceNames.hasMore())
    {
      String spaceName = spaceNames.openNext();
      if (!spaceName.equals("Start space"))
      {
        sortedSpaceNames.add(spaceName);
      }
    }

    for (Iterator i = sortedSpaceNames.iterator(); i.hasNext(); )
    {
      String spaceName = (String)i.next();
      spaces.addItem(spaceName);
    }

    // Installs a menu bar with three empty top-level menus on the start telespace.
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(new JMenu("File"));
    menuBar.add(new JMenu("Edit"));
    menuBar.add(new JMenu("Help"));
    getTool().getTelespace().setMenuBar(menuBar);

		
		memberIds = new HashMap();

    BSTREnum telespaceEnums = getTool().getTelespace().getTransceiver().getSpaceEnum();
		while (telespaceEnums.hasMore())
		{
      String telespaceName = telespaceEnums.openNext();
      Telespace telespace = getTool().getTelespace().getTransceiver().getTelespace(telespaceName);
      TelespaceMemberEnum enm = telespace.openTelespaceMembers().createEnum();
      // Keyed by full name, so two members with the same full name in different spaces keep only
      // the ID seen last.
      while (enm.hasMore())
      {
        TelespaceMember tm = enm.openNext();
        String fullName = tm.getContact().openVCard().getIdentification().getFullName();
        memberIds.put(fullName, tm.getID());
      }
    }

		// Read pass over all stored messages, collecting sender and receiver names with their IDs.
		// An ID that fails to parse keeps the marker -1, and that name is skipped.
		Transaction transaction = messageEngine.openTransaction(true);
		try {
			RecordEnum recordEnum = messageEngine.openRecordEnum();
			while (recordEnum.hasMore())
			{
				Record record = recordEnum.openNext();
        String name = record.openFieldAsString("Sender"); 
        Double id = new Double(-1);
        try { id = record.openFieldAsDouble("SenderID"); }
        catch (NumberFormatException x) { System.err.println(TranslationMemory.translate("!!!No sender ID in the instant message")); }
        if (id.doubleValue() != -1)
        {
          messageCombo.addUniqueItem(name);
				memberIds.put(name, id);
        }
        name = record.openFieldAsString("Receiver");
        id = new Double(-1);
        try { id = record.openFieldAsDouble("ReceiverID"); }
        catch (NumberFormatException x) { System.err.println(TranslationMemory.translate("!!!No receiver ID in the instant message")); }
        if (id.doubleValue() != -1)
        {
          messageCombo.addUniqueItem(name);
				memberIds.put(name, id);
      }
    }
			// Ends the read transaction on success; any exception in the loop aborts it instead.
			transaction.endRead();
    }
		catch (Exception e) { transaction.abort(); e.printStackTrace(); }

    // The accounts database must contain an "Accounts" document, otherwise the process exits with
    // status 1.
    Database db = StorageManager.openDatabase("accounts.jpd");
    if (!db.documentExists("Accounts"))
    {
      System.err.println(TranslationMemory.translate("!!!Account document cannot be found!"));
      System.exit(1);
    }
    db.openTransaction(true, true);

    XMLDocument d = db.openXMLDocument("Accounts");
    ElementWrapper root = d.openRootElementWrapper();
    ElementEnum accounts = root.openContentElementEnumByName("Account");
    while (accounts.hasMore())
    {
      Element accEl = accounts.openNext();
      String name = accEl.getAttribute("FullName");
        // Account entries are added last, so their IDs win over any IDs found for the same name in
        // messages or spaces.
        Double id = new Double(accEl.getAttribute("ID"));
        messageCombo.addUniqueItem(name);
        memberIds.put(name, id);
      }

    Misc.trace("Unprocessed received deltas: "+deltaTempEngine.getNumRecords());

    // Rebuilds smallDeltas from the stored pieces, using the same shape onNewDelta builds, so
    // later pieces of a half-received delta join the ones stored before the restart.
    Transaction t = deltaTempEngine.openTransaction(true);
    try {
      RecordEnum en = deltaTempEngine.openRecordEnum();
      while(en.hasMore())
      {
        Record r = en.openNext();
        Long deltaId = r.openFieldAsLong("DeltaID");
        if(smallDeltas == null)
        {
          smallDeltas = new HashMap();
        }
        // kept as onNewDelta keeps the pieces: order -> piece data
        Map l = (Map)smallDeltas.get(deltaId);
        if(l == null)
        {
          l = new HashMap();
          smallDeltas.put(deltaId, l);
        }
        Element piece = r.openFieldAsElement("Element");
        // Keyed by the piece's Order attribute string ("0", "1", ...); the value is built from the
        // text of the element's first child.
        l.put(piece.getAttribute("Order"), VirtualFieldFactory.getInstance().newVirtualField(piece.getAttribute("Order"), piece.getFirstChild().getNodeValue()));
      }
      t.endRead();
    } catch(Exception x)
    {
      t.abort();
      x.printStackTrace();
    }
    
    // "_RemoteActivation_" is written as "0" by a received #deactivate command. In that case the
    // tool is switched to RemoteOffLayout once the telespace UI exists.
    String activation =  getTool().getPropertyList().openPropertyAsString("_RemoteActivation_");
				if (activation!=null && activation.equals("0")) 
		{
      scheduleCall(new ScheduledCall()
      {
        public void run()
        {
          // wait until the UI of the telespace exists
          while(getTool().getTelespace().getUITelespace() == null)
              ;
          // Spins until getUITelespace returns non-null, then sets remote-off both locally and on
          // the transceiver.
          remoteOff = true;
          getTool().getTelespace().getTransceiver().setRemoteOff(remoteOff);
          getTool().setLayout("RemoteOffLayout");
        }
      });
		}

    // Fixed choices. onChange fills the territory combo only for "Österreich" and "Deutschland".
    regionCombo.addItem("German speaking countries");
    regionCombo.addItem("other");
    countryCombo.addItem("Deutschland");
    countryCombo.addItem("Liechtenstein");
    countryCombo.addItem("Luxemburg");
    countryCombo.addItem("Österreich");
    countryCombo.addItem("Schweiz");
    countryCombo.addItem("Südtirol");

    // Must come before the replay loop, otherwise onNewDelta would put each replayed element back
    // into the queue being iterated.
    initDone = true;

    // process new deltas queued during initialization
    for (Iterator i = newDeltaQueue.iterator(); i.hasNext(); )
      onNewDelta((Element)i.next());
    
    // Dropped after the replay; the initDone check in onNewDelta keeps it from being used again.
    newDeltaQueue = null;

		Misc.trace(VersionInfo.JAM_OPEN);
    uiInitialized = true;

    // start client for being online:
    getTool().getTelespace().getTransceiver().startCommunication();
	}

  /**
   * Dispatches on the command name of the component that was clicked; nothing happens before
   * uiInitialized is true.
   */
  public void onClick(String command)
  {
    if(!uiInitialized)
      return;
		if (command.equals("CollectGarbageButton"))
		{
			Misc.trace("nicht mehr allozierter Speicher wird freigegeben");
			System.gc();
			Misc.trace("fertig");
    }
		else
		if (command.equals("IndexDatabaseButton"))
		{
			if (Application.messageBox("Do you really want to re-index the database? This operation may last several minutes.",
					"Warning", Application.YESNO, Application.WARNING) == Application.YES)
			{
				messageEngine.reindex();
				Application.messageBox("The database has been re-indexed.", "Indexing", Application.OK, Application.INFORMATION);
      }
    }
		else
		if (command.equals("RemoveExpiredFieldsButton"))
		{
			// The count of expired fields is fetched first so it can be shown in the confirmation
			// text.
			int num = messageEngine.getNoExpiredFields();
			if (Application.messageBox("Do you really want to remove " + num +
					" expired field(s)? This operation cannot be undone.",
					"Warning", Application.YESNO, Application.WARNING) == Application.YES)
			{
				messageEngine.removeExpiredFields();
				Application.messageBox("Expired fields have been removed.", "Done", Application.OK, Application.INFORMATION);
      }
    }
		else
		if (command.equals("SynchronizeButton"))
		{
			CommServices.synchronizeData(getTool().getTelespace().getTransceiver());
    }
		else
		if (command.equals("DeleteMsgsButton"))
		{
      // Makes MessageViewer commands that arrive during the removal return at once, so they do not
      // read records being deleted; it is cleared again after the try/catch.
      deletingIMessages = true;
			Transaction transaction = messageEngine.openTransaction(false);
			try {
				Iterator iterator = messageViewer.getSelectedRows().iterator();
				// collect the IDs first, removing changes the selection
				Set ids = new HashSet();
				while (iterator.hasNext())
					ids.add((Double) iterator.next());
				for (Iterator i = ids.iterator(); i.hasNext(); )
				{
					Double id = (Double) i.next();
					// getSelectedRows yields record IDs as Doubles, which are removed inside the
					// one write transaction committed below.
					messageEngine.removeRecord(id, false);
				}
				transaction.commit();
  }
			catch (Exception x)
			{
				transaction.abort();
				System.err.println("Unexpected error when removing messages");
				x.printStackTrace();
      }
  deletingIMessages = false;
		}
		else
			if (command.equals("MessageViewer"))
			{
        if(deletingIMessages)
          return;
        // During SendIMButton's addRecord the new message's text is shown from the record itself,
        // without a second transaction on messageEngine.
        if (savedIMessage != null)
        {
          message2Edit.setText(savedIMessage.openFieldAsString("Text"));
          return;
        }
				// -1 means no row has focus, and then nothing is shown.
				double rowID = messageViewer.getIDOfFocusRow().doubleValue();
				if (rowID != -1)
				{
          // skip while the engine is locked by another thread
          if(messageEngine.isLocked())
            return;
					Transaction transaction = messageEngine.openTransaction(true);
					try {
						Record record = messageEngine.openRecord(new Double(rowID));
						message2Edit.setText(record.openFieldAsString("Text"));
						transaction.endRead();
					}
					catch (Exception x)
					{
						transaction.abort();
						x.printStackTrace();
          }
        }
    }
		else
			// messages
			if (command.equals("SendMessageButton"))
			{
				messageEdit.setText("");
				getTool().setLayout("MessageLayout");
				messageEdit.setFocus();
			}
			 // Returns to the layout that matches the current remote mode.
			 if (command.equals("CancelIMButton"))
			{
				getTool().setLayout(remoteOff ? "RemoteOffLayout" : "Layout");
			}
			if (command.equals("SendIMButton"))
		{
				// send message:
        String recentFullName = messageCombo.getSelectionText();
        // With no receiver selected, nothing is sent and the message layout stays open.
        if (recentFullName == null || recentFullName.equals(""))
					return;
        // A typed name not in memberIds gives a null ID. recentID.toString() below then throws
        // inside the try, so the transaction is aborted and no delta is posted.
        Double recentID = (Double) memberIds.get(recentFullName);

        TelespaceMember receiver = new TelespaceMember(new Contact(new VCard(new Identification(
            recentFullName))), recentID);

        // The IMID is the send time in milliseconds as a string. The receiver echoes it back in
        // InstantMessageDelivered, and onNewDelta uses it to find this record.
        Element element = StorageManager.createTemporaryElement("InstantMessage", null);
        element.setAttribute("IMID", ""+System.currentTimeMillis());
        element.setAttribute("Sender",
            getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().openVCard().
            getIdentification().getDelegate().getAbbreviatedName());
        element.setAttribute("SenderID2",
            getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString());
				
        Element textElement = element.getOwnerDocument().createElement("Text");
				element.appendChild(textElement);
				textElement.appendChild(element.getOwnerDocument().createTextNode(
						messageEdit.getText()));

			// The local record and the outgoing element are built side by side; the delta is
			// posted only after the record has been committed.
			Transaction transaction = messageEngine.openTransaction(false);
      try {
				Record record = messageEngine.createRecord();
        record.setFieldAsString("Sender",
            getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().openVCard().
            getIdentification().getDelegate().getAbbreviatedName());
        record.setFieldAsString("SenderID",
            getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString());
				record.setFieldAsString("Type", "Sent");
				record.setFieldAsString("IMID", element.getAttribute("IMID"));
				
				
        String txt = messageEdit.getText();
				// "#update lib a.jar b.jar" traces as firstBlank 7, secondBlank 11, module "lib",
				// fileList "a.jar b.jar", prefix "lib/". The files become "lib/a.jar" and
				// "lib/b.jar", and the module "program" gives an empty prefix. Text with fewer
				// than two blanks makes substring throw, which aborts the transaction.
				if (txt.startsWith("#update"))
				{
					int firstBlank = txt.indexOf(' ');
					int secondBlank = txt.indexOf(' ', firstBlank + 1);
					String module = txt.substring(firstBlank + 1, secondBlank);
					String fileList = txt.substring(secondBlank + 1);
					String prefix = module.equals("program") ? ("") : (module + "/");
					
					int n = 0;
					int j = fileList.indexOf(' ');
					while (true)
					{
						// j is the next blank in the remaining list; j == -1 means the rest is the
						// last file name, and the loop ends after it.
						String fileName = (j==-1) ? fileList : fileList.substring(0, j);
						String fullName = prefix + fileName;
						File f = new File(fullName);
						// A missing file is reported and skipped without counting, so n counts
						// only attached files.
						if (!f.isFile()) Misc.error("Updated file '"+fullName+"' not found");
						else
						{
							// The record's single Attachment field is overwritten for each file.
							// It is only used to turn that file into the string placed in the
							// element.
							record.setFieldAsBinary("Attachment", new BufferedInputStream(new FileInputStream(fullName)));
							// The tags are "Attachment" for the first file and "Attachment1",
							// "Attachment2", ... after it; the receiver looks them up by the same
							// scheme.
							String tag = "Attachment"+((n==0)?"":(""+n));
							Element attachmentElement = element.getOwnerDocument().createElement(tag);
							attachmentElement.setAttribute("FileName", fullName);
							element.appendChild(attachmentElement);
							attachmentElement.appendChild(element.getOwnerDocument().createTextNode(
									record.openFieldAsString("Attachment")));
							Misc.trace("Sending update: "+module+", "+fileName);
							n++;
            }
						if(j == -1) break;
						fileList = fileList.substring(j+1);
						j = fileList.indexOf(' ');
          }
					// Adds the file count to the element, and the receiver reads it to know how
					// many Attachment tags to look for.
					Element num = element.getOwnerDocument().createElement("Attachments");
					element.appendChild(num);
					num.appendChild(element.getOwnerDocument().createTextNode(n+""));
        }
				record.setFieldAsString("Text", messageEdit.getText());
				record.setFieldAsString("Receiver", recentFullName);
				record.setFieldAsString("ReceiverID", recentID.toString());
				// Kept in savedIMessage only while addRecord runs; see the MessageViewer branch.
				savedIMessage = record;
        messageEngine.addRecord(record, false);
				savedIMessage = null;
				transaction.commit();
				getTool().postDelta(new Delta(receiver, element));
			}
			catch (Exception x)
			{
				transaction.abort();
				x.printStackTrace();
      }

			// Returns to the main layout whether sending succeeded or failed.
			getTool().setLayout(remoteOff ? "RemoteOffLayout" : "Layout");
		}
		else
			if (command.equals("CloseAboutButton")
				|| command.equals("ClosePrefsButton")
				|| command.equals("CloseUserInfoButton")) getTool().setLayout(remoteOff ? "RemoteOffLayout" : "Layout");
		else
			if (command.equals("UserInfoButton"))
			{
				getTool().setLayout("UserInfoLayout");
			}
		else
			if (command.equals("AboutButton"))
			{
				getTool().setLayout("AboutLayout");
      }
			if (command.equals("StandByButton"))
			{
        // Hides the start telespace's window; any exception from that chain is ignored.
        try { getTool().getTelespace().getTransceiver().getUITransceiver().getStartTelespace().getUITelespace().setVisible(false); } catch(Exception x) { }
        if(standBy == null)
        {
          // Docks the 140×120 window at the right screen edge, with its top 45 pixels above the
          // vertical middle.
          Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
          standBy  = new Window("jam.StandBy", "JAM", null, getTool().getTelespace().getTransceiver(), (int)screenSize.getWidth()-140, (int)screenSize.getHeight()/2-45, 140, 120, 0.75);
          ((StandByGlue)standBy.getTool().openDelegateComponent().getScriptDispatch()).setTransceiver(getTool().getTelespace().getTransceiver());
        }
        else
          standBy.setVisible(true);
      }
			else
			if (command.equals("TransparencyButton"))
			{
				Telespace telespace = getTool().getTelespace();
				// Steps the opacity one level through the cycle, then applies it as a fraction,
				// e.g. 50 becomes 0.5f.
				int t = transparency;
				if (t == 100) t = 50; else
					if (t == 50) t = 75; else
						if (t == 75) t = 100;
				transparency = t;
				telespace.setTransparency(t/100.0f);
		}
			else
		if (command.equals("LookAndFeelButton"))
		{
			try {
				// Switches to the other look and feel, then repaints the start telespace's
				// component tree with it; a failure leaves the flag unchanged.
				if (crossPlatform)
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				else
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				crossPlatform = !crossPlatform;
				SwingUtilities.updateComponentTreeUI(getTool().getTelespace().getUITelespace());
			}
			catch (Exception x)	{ System.err.println("Cannot set look & feel"); }
		} else
			if (command.equals("Quit"))
			{
        if (Application.messageBox("Do you really want to quit?", "Exiting", Application.YESNO, 
            Application.WARNING) != Application.YES) return;
				terminate();
			}
			else
			if (command.equals("Restart"))
			{
        if (Application.messageBox("Do you really want to restart?", "Restart", Application.YESNO, 
            Application.WARNING) != Application.YES) return;
        // Restart is delegated to the transceiver after confirmation.
        getTool().getTelespace().getTransceiver().restart();
      }
			else
			if (command.equals("OpenSpace"))
			{
				// Same lookup-and-show as openSpace; a null selection does nothing.
				String spaceName = spaces.getSelectionText();
				if (spaceName == null) return;
				{
					Telespace s = getTool().getTelespace().getTransceiver().getTelespace(spaceName);
					if (s == null)
						System.err.println("Telespace '"+spaceName+"' does not exist!");
					else
						s.show();
				}
			}
			else
			if (command.equals("CreateSpace"))
			{
				// Builds a minimal space definition: a Space element with Name, FileName and
				// CreatedBy, one Tool manager tool, and the current user as the only member. It
				// then writes it to the data path and registers it with the transceiver.
				String name = Application.inputBox("Enter the name for the new telespace:",
						"Creating new telespace", "");
				if (name == null || name.equals("")) return;
				if (getTool().getTelespace().getTransceiver().getTelespace(name) != null)
				{
					Application.messageBox("A telespace with this name already exists. Please choose another name.",
								"Telespace cannot be created", Application.OK, Application.ERROR);
					return;
				}
				ElementWrapper spaceRoot = new ElementWrapper(StorageManager.createTemporaryElement("Space", null));
				spaceRoot.setAttribute("Name", name);
        getTool().getTelespace().getTransceiver().getTelespaceMember().
            getContact().openVCard().openIdentification().openFullName();
        com.zenletia.auth.Identification id = getTool().getTelespace().getTransceiver().getTelespaceMember().
            getContact().openVCard().openIdentification().getDelegate();
        String fileName = name + "$" + id.getAbbreviatedName() + ".jts";
				// For example, "Team/A" created by abbreviated name "ab" becomes "Team_A$ab.jts",
				// so a slash in the space name does not become a directory separator.
				fileName = fileName.replace('/','_');
        spaceRoot.setAttribute("FileName", fileName);
				spaceRoot.setAttribute("CreatedBy", id.getAbbreviatedName());
				ElementWrapper toolsRoot = new ElementWrapper(spaceRoot.createElement("Tools", spaceRoot));
				ElementWrapper toolRoot = new ElementWrapper(toolsRoot.createElement("Tool", toolsRoot));
				toolRoot.setAttribute("Name", "jpeer.ToolManager");
				toolRoot.setAttribute("DisplayName", "Tool manager");
				ElementWrapper membersRoot = new ElementWrapper(spaceRoot.createElement("Members", spaceRoot));
				ElementWrapper memberRoot = new ElementWrapper(membersRoot.createElement("Member", membersRoot));
        TelespaceMember tm = getTool().getTelespace().getTransceiver().getTelespaceMember();
				memberRoot.setAttributeAsDouble("ID", tm.getID());
				memberRoot.setAttribute("FullName", tm.getContact().openVCard().openIdentification().getDelegate().getAbbreviatedName());
				try {
          OutputStream os = new FileOutputStream(StorageManager.getDataPath()+fileName);
					Misc.transform(spaceRoot.getElement(), os);
					os.close();
				}
				catch (IOException x)
				{
					x.printStackTrace();
					Application.messageBox("Cannot write to file.", "Cannot create space", Application.OK, Application.ERROR);
				}
				// Runs even if writing the file failed; that failure is only reported in a message
				// box.
				Telespace telespace = getTool().getTelespace().getTransceiver().createTelespace(name, spaceRoot.getElement());
				getTool().getTelespace().getTransceiver().initSpace(telespace, spaceRoot.getElement());
				spaces.addItem(name);
				// Sets "_ToolInitiated_" to "1" on the new space's tool manager tool.
				telespace.getToolContainer().openTool("jpeer.ToolManager").getPropertyList().setProperty("_ToolInitiated_", "1", false);
				Application.messageBox("The telespace has been created.", "Telespace created", Application.OK, Application.INFORMATION);
			}
			else
			if (command.equals("DeleteSpace"))
			{
				// Deleting keeps the space file under a ".del" name, uninvites the current user
				// through the space's ToolManager glue, and removes the space from the transceiver
				// and the list. Any exception, including a name with no space, ends in the error
				// box.
				String name = spaces.getSelectionText();
				if(name == null) return;
				if (Application.messageBox("Do you really want to delete the telespace? This operation cannot be undone.",
						"Warning", Application.YESNO, Application.WARNING) != Application.YES) return;
				try {
					Telespace space = getTool().getTelespace().getTransceiver().getTelespace(name);
					File file = new File(StorageManager.getDataPath() + space.getFileName());
          // the space file is kept with a ".del" suffix
          file.renameTo(new File(StorageManager.getDataPath()
							+ space.getFileName() + ".del"));
					((ToolManager) space.getToolContainer().openTool("jpeer.ToolManager").
							openDelegateComponent().getScriptDispatch()).uninvite(getTool().getTelespace().getTransceiver().getTelespaceMember());
					getTool().getTelespace().getTransceiver().removeSpace(name);
					spaces.removeItem(name);
					Application.messageBox("The telespace has been deleted.", "Telespace deleted", Application.OK, Application.INFORMATION);
				}
				catch (Exception x)
				{
					x.printStackTrace();
					Application.messageBox("Cannot delete the file.", "Cannot delete space", Application.OK, Application.ERROR);
				}
			}
			else
			if (command.equals("ImportTool"))
			{
				// The warning is only informational; the import still goes on.
				Application.messageBox("This operation is obsolete. Use a standalone tool template.", "Warning", Application.OK, Application.WARNING);
				String fileName = Application.openFileDialog("Import tool", null, null, new String[] {"jtp"});
				if (fileName == null) return;
				String name = Application.inputBox("Enter the name for the the tool:",
						"Importing tool", "");
				if (name == null || name.equals("")) return;
				// Templates are stored in templates.jpd under the user-chosen name. Replacing an
				// existing one needs confirmation.
				Database db = StorageManager.openDatabase("templates.jpd");
				if (db.documentExists(name) && Application.messageBox(
							"Do you want to replace the existing tool with the same name? This operation cannot be undone.",
							"Warning", Application.YESNO, Application.WARNING) != Application.YES) return;

				Transaction t = db.openTransaction(true, false);
				try {
					FileReader r = new FileReader(fileName);
					XMLDocument doc = db.createXMLDocument(name, "Document");
					Element el = XMLDocument.createElementFromReader(r);
					r.close();
					// kept as <Document Name>, the element the database reads back
					doc.openRootElement().setAttribute("Name", name);
					// importNode with deep copy brings the parsed element, which belongs to a
					// different DOM document, into the template document before it is appended.
					doc.openRootElement().appendChild(doc.openRootElement().getOwnerDocument().importNode(el, true));
					t.commit();
					Application.messageBox("The tool has been imported. Please restart the application.",
							"Tool imported", Application.OK, Application.INFORMATION);
				}
				catch (Exception x)
				{
					t.abort();
					x.printStackTrace();
					Application.messageBox("The tool could not be imported", "Import error", Application.OK, Application.ERROR);
				}
			}
			else
			if (command.equals("InjectButton"))
			{
				// Feeds the root element of the chosen XML file to the transceiver as a general
				// delta; errors are silently ignored.
				String fileName = Application.openFileDialog("Invitation file", null, null, new String[] {"xml"});
				if (fileName == null) return;
				try {
					Element e = Misc.parseDocument(new FileInputStream(fileName)).getDocumentElement();
					getTool().getTelespace().getTransceiver().processGeneralDelta(e);
				}
				catch (Exception x)
				{
				}
			}
			
			// user management
			else
			if (command.equals("CancelUserButton"))
			{
				// Always returns to "Layout", whatever the remote mode.
				getTool().setLayout("Layout");
      }
			else
			if (command.equals("CreateUserButton"))
			{
				// All four fields must be non-empty and both passwords equal before the accounts
				// database is touched.
				if (userName.getText().equals("") || userLogin.getText().equals("")
						|| passwd.getText().equals("") || passwd2.getText().equals(""))
				{
					Application.messageBox("Please fill out all fields.",
							"Cannot create user", Application.OK, Application.ERROR);
					return;
				}
				if (!passwd.getText().equals(passwd2.getText()))
				{
					Application.messageBox("The passwords do not match.",
							"Cannot create user", Application.OK, Application.ERROR);
					return;
				}

				Database db = StorageManager.openDatabase("accounts.jpd");
				Transaction t = db.openTransaction(true, false);
				try {
					// The first "Accounts" element found under the document root holds the account
					// list; FullName and LoginName must both be unique in it.
					Element accsEl = (Element)db.openXMLDocument("Accounts").
						openRootElement().getElementsByTagName("Accounts").item(0);
					NodeList accounts = accsEl.getElementsByTagName("Account");
					for (int i = 0; i < accounts.getLength(); ++i)
					{
						Element accEl = (Element) accounts.item(i);
						if(userName.getText().equals(accEl.getAttribute("FullName")))
						{
							Application.messageBox("Duplicate user name.",
							"Cannot create user", Application.OK, Application.ERROR);
							t.abort();
							return;
						}
						if(userLogin.getText().equals(accEl.getAttribute("LoginName")))
						{
							Application.messageBox("Duplicate login name.", "Cannot create user", Application.OK, Application.ERROR);
							t.abort();
							return;
						}
					}
					Element accountElement = accsEl.getOwnerDocument().createElement("Account");
					accountElement.setAttribute("FullName", userName.getText());
					accountElement.setAttribute("LoginName", userLogin.getText());
					// The password attribute stores the result of Password.etps for this login and
					// password, not the entered text.
					accountElement.setAttribute("Password", Password.etps(userLogin.getText(),
							passwd.getText()));
					accountElement.setAttribute("ID", Telespace.generateID().toString());
					accsEl.appendChild(accountElement);
					// The account is committed before the current space file is read and rewritten
					// with a matching Member entry. A failure in that second step comes after the
					// commit.
					t.commit();
					FileReader fr = new FileReader(StorageManager.getDataPath() +
							getTool().getTelespace().getFileName());
					Element spaceEl = XMLDocument.createElementFromReader(fr);
					fr.close();
					Element membersEl = (Element) spaceEl.getElementsByTagName("Members").item(0);
					Element memberEl = membersEl.getOwnerDocument().createElement("Member");
					memberEl.setAttribute("FullName", userName.getText());
					memberEl.setAttribute("ID", accountElement.getAttribute("ID"));
					membersEl.appendChild(memberEl);
					OutputStream os = new FileOutputStream(StorageManager.getDataPath() +
							getTool().getTelespace().getFileName());
					Misc.transform(spaceEl, os);
					os.close();
				}
				catch (Exception x)
				{
					t.abort();
					x.printStackTrace();
				}
				getTool().setLayout("Layout");
      }
			else
			if (command.equals("JCardButton"))
			{
				// extract own name
        Double id = getTool().getTelespace().getTransceiver().getTelespaceMember().getID();
        getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().
            openVCard().openIdentification().openFullName();
        com.zenletia.auth.Identification ident = getTool().getTelespace().getTransceiver().getTelespaceMember()
                .getContact().openVCard().openIdentification().getDelegate();
        String jCardContent = Application.inputBox("Current code:", "JAM-Card code",
            "<JCard FullName=\""+ident.getAbbreviatedName()+"\" ID=\""+id+"\"/>");
        if (jCardContent == null || jCardContent.equals("")) return;

				try {
					Element jCardElement = XMLDocument.createElementFromReader(new StringReader(jCardContent));
          String jcName = jCardElement.getAttribute("FullName");
          // A missing or non-numeric ID makes this throw, which the outer catch reports as
          // malformed data.
          Double jcID = new Double(jCardElement.getAttribute("ID"));

				// open account data
					Database db = StorageManager.openDatabase("accounts.jpd");
					Transaction t = db.openTransaction(true, false);
					try {
						Element accsEl = (Element)db.openXMLDocument("Accounts").
								openRootElement().getElementsByTagName("Accounts").item(0);
						NodeList accounts = accsEl.getElementsByTagName("Account");
						for (int i = 0; i < accounts.getLength(); ++i)
						{
							Element accEl = (Element) accounts.item(i);
							// Only FullName is checked for duplicates, and the new account gets
							// FullName and ID only, with no login or password.
							if(jcName.equals(accEl.getAttribute("FullName")))
							{
								Application.messageBox("Duplicate user name.",
								"Cannot create user", Application.OK, Application.ERROR);
								t.abort();
								return;
							}
						}
						Element accountElement = accsEl.getOwnerDocument().createElement("Account");
						accountElement.setAttribute("FullName", jcName);
						accountElement.setAttribute("ID", jcID.toString());
						accsEl.appendChild(accountElement);
						t.commit();
					}
					catch (Exception x)
					{
						t.abort();
						x.printStackTrace();
						Application.messageBox("Cannot import JAM-Card, malformed data.", "Error", Application.OK, Application.ERROR);
					}
				}
				catch (Exception x)
				{
					x.printStackTrace();
					Application.messageBox("Cannot import JAM-Card, malformed data.", "Error", Application.OK, Application.ERROR);
				}
			}
		else
			if (command.equals("NewUserButton"))
		{
				// Opens the empty new-user form.
				getTool().setLayout("NewUserLayout");
				userName.setText("");
				userLogin.setText("");
				passwd.setText("");
				passwd2.setText("");
		}

	}

	
	/**
	 * True while the tool is switched off for remote use. Closing dialogs then returns to
	 * RemoteOffLayout instead of Layout; #activate, #deactivate and the startup check change it.
	 */
	boolean remoteOff = false;

	/**
	 * See the DeleteMsgsButton branch.
	 */
	boolean deletingIMessages = false;

	/**
	 * A double click on the space list opens the selected space, as the OpenSpace command does.
	 */
	public void onDoubleClick(String sender)
{
    if(!uiInitialized)
      return;
	if (sender.equals("SpaceList"))
	{
		onClick("OpenSpace");
	}
}

	/**
	 * Changing the country clears the territories and refills them from the text list for that
	 * country; other countries leave the territory combo empty.
	 */
	public void onChange(String source)
	{
    if(!uiInitialized)
      return;
		if (source.equals("CountryCombo"))
		{
			territoryCombo.reset();
			String value = countryCombo.getText();
			TextList textList = null;
			if (value.equals("Österreich")) textList = austrianList;
			else if (value.equals("Deutschland")) textList = germanList;
			if (textList != null)
			{
				Iterator it = textList.iterator();
				while (it.hasNext())
				{
					territoryCombo.addItem((String)it.next());
				}
      }
    }
		else
		if (source.equals("MessageViewer")) onClick("MessageViewer");
		else
		if (source.equals("Slider")) System.err.println(slider.getPosition());
	}

	/**
	 * OnlineTimer runs a presence check for every known member. A member with no outstanding
	 * request gets an OnlineRequest stamped with the current time, and the stamp goes into
	 * watcher. A request still open after more than 60,000 ms removes the member from the online
	 * list and clears the entry, so the next tick asks again.
	 */
	public void onTimer(String name)
{
    if(!uiInitialized)
      return;

		if (name.equals("OnlineTimer"))
		{
			if (watcher == null) watcher = new HashMap();
			if (seen == null) seen = new HashSet();

			for (Iterator i = memberIds.entrySet().iterator(); i.hasNext(); )
			{
				Map.Entry e = (Map.Entry) i.next();
				String fullName = (String) e.getKey();
				Double id = (Double) e.getValue();
				Long lastStamp = (Long) watcher.get(id);
				if (lastStamp == null)
				{
					// send request with actual time stamp:
					Element element = StorageManager.createTemporaryElement("OnlineRequest", null);
          TelespaceMember tm = getTool().getTelespace().getTransceiver().getTelespaceMember();
					element.setAttribute("MySender", tm.getContact().openVCard().getIdentification().getFullName());
          element.setAttribute("MySenderID", tm.getID().toString());
          Long stamp = new Long(System.currentTimeMillis());
          element.setAttribute("Stamp", stamp.toString());
          TelespaceMember receiver = new TelespaceMember(new Contact(new VCard(new Identification(fullName))), id);
					watcher.put(id, stamp);
					// The first request ever sent to an ID passes false to postDelta, and every
					// later one passes true.
					boolean inSecondRound = seen.contains(id);
					if (!inSecondRound)
						seen.add(id);
					getTool().postDelta(new Delta(receiver, element), inSecondRound);
				}
				else
				{
					// check time stamp:
					long now;
					// For example, a stamp of 1000 with no reply by a tick at 61001 or later drops
					// the member from the online list.
					if ((now=System.currentTimeMillis()) - lastStamp > 60*1000)
					{
						// kick him out of the list, and ask again on the next round:
						onlineList.removeItem(fullName);
						watcher.remove(id);
					}
        }
			}
			return;
    }
		else
    if (name.equals("TimeTimer") && initDone)
    {
      timeStatic.setText(new DatumTime().toString());
      int p = progressBar.getPosition();
      if (p == 100) // maximum
        p = -10;
      progressBar.setPosition(p + 10);
      UITransceiver uitrc = getTool().getTelespace().getTransceiver().getUITransceiver();
      if(uitrc != null)
      {
        // Runs every scheduled call while holding the list's lock, then empties the list, so each
        // call runs once.
        List schedulings = uitrc.getScheduledCalls();
        synchronized(schedulings)
        {
					Iterator iterator = schedulings.iterator();
          while(iterator.hasNext())
            ((ScheduledCall)iterator.next()).run();
          uitrc.clearScheduledCalls();
        }
      }
    }
  }

  /**
   * Handles one incoming delta element by its node name. Only SmallDelta is handled when the
   * transceiver does not use a UI; the other kinds return early in that case.
   */
  public void onNewDelta(Element element)
{
		Transaction transaction;
    Record record;
    String senderId;
    boolean uiUsed = getTool().getTelespace().getTransceiver().uiUsed;

    // Before startup finishes, UI deltas are queued and replayed by onSetUIProperties.
    if(uiUsed && !initDone)
    {
      newDeltaQueue.add(element);
      return;
    }
    // a delta that was split into pieces: collect them and process the whole once complete
    if(element.getNodeName().equals("SmallDelta"))
    {
      Misc.trace("Small delta got");
      if(smallDeltas == null)
      {
        smallDeltas = new HashMap();
      }
      // Each piece carries its delta's ID, the total piece count, and its own zero-based Order.
      long deltaID = Long.parseLong(element.getAttribute("DeltaID"));
      int numPieces = Integer.parseInt(element.getAttribute("NumPieces"));
      int order = Integer.parseInt(element.getAttribute("Order"));
      Map smalls = (Map)smallDeltas.get(new Long(deltaID));
      if(smalls == null)
      {
        smalls = new HashMap();
        smallDeltas.put(new Long(deltaID), smalls);
      }
      String pieceData = element.getFirstChild().getNodeValue();
      VirtualField pieceObj = VirtualFieldFactory.getInstance().newVirtualField(String.valueOf(order), pieceData);
      // A repeated Order replaces the earlier piece, so the count does not grow. The piece is
      // counted in memory even if storing it below fails.
      smalls.put(String.valueOf(order), pieceObj);
      transaction = deltaTempEngine.openTransaction(false);
      try
      {
        record=new Record();
        record.setFieldAsString("DeltaID", deltaID+"");
        record.setFieldAsString("NumPieces", numPieces+"");
        record.setFieldAsString("Order", order+"");
        record.setFieldAsElement("Element", element);
        deltaTempEngine.addRecord(record, false);
        transaction.commit();
      } 
      catch(Exception e)
      {
        transaction.abort();
        e.printStackTrace();
      }
      Misc.trace("So far: "+smalls.size());
      // Pieces may arrive in any order. With NumPieces 3 and orders 2, 0, 1, the third arrival
      // makes the size 3, and the data is then joined as piece 0 + piece 1 + piece 2. The orders
      // must be exactly 0 to NumPieces-1, or a missing index yields a null from get.
      if(smalls.size() == numPieces)
      {
        StringBuffer deltaData = new StringBuffer();
        Misc.trace("Puffer initiiert");
        for(int i=0; i<numPieces; i++)
        {
          deltaData.append(smalls.get(String.valueOf(i)).toString());
          Misc.trace("Teil "+i+" von "+numPieces+" angeknüpft");
          smalls.put(String.valueOf(i), null);
        }
        smalls.clear();
        String fullData = deltaData.toString();
        Misc.trace("Size: "+fullData.length());
        // The joined string goes to the transceiver as one whole delta. The in-memory entry and
        // all stored records for this delta ID are dropped afterwards.
        getTool().getTelespace().getTransceiver().processDelta(fullData);
        smallDeltas.remove(new Long(deltaID));
        Misc.trace("Small deltas reconstructed and processed");
        transaction = deltaTempEngine.openTransaction(false);
        try
        {
          // Record IDs are collected during the enumeration and removed only after it, inside one
          // write transaction.
          Set deleteIDs = new HashSet();
          for(RecordEnum en = deltaTempEngine.openRecordEnum(); en.hasMore(); )
          {
            record=en.openNext();
            Long delID = record.openFieldAsLong("DeltaID");
            if(delID != null && delID.longValue() == deltaID)
              deleteIDs.add(record.getRecordID());
          }
          for(Iterator i=deleteIDs.iterator(); i.hasNext(); )
          {
            Double delID = (Double)i.next();
            deltaTempEngine.removeRecord(delID, false);
          }
          transaction.commit();
        } catch(Exception e)
        {
          transaction.abort();
          e.printStackTrace();
        }
      }
      else
        Misc.trace("More needed");
      return;
    }

    // Every branch below needs the UI.
    if (!uiUsed)
      return;
		
		// A response counts only if its Stamp equals the stamp still held for that sender; a stale
		// one just clears the entry. The next OnlineTimer tick then sends a fresh request.
		if (element.getNodeName().equals("OnlineResponse"))
		{
			String senderName,
					stamp;
			Double senderID;
			Long myStamp;
      try {
        senderName = element.getAttribute("MySender");
        senderID = new Double(element.getAttribute("MySenderID"));
				stamp = element.getAttribute("Stamp");
				myStamp = (Long) watcher.get(senderID);
        if (myStamp != null)
				{
					if (stamp.equals(myStamp.toString()))
						onlineList.addUniqueItem(senderName);
					watcher.remove(senderID);
        }
			}
			catch (NullPointerException x)
			{
			}
			return;
		}
		// Answers at once with the current user's name and ID, echoing the requester's Stamp
		// unchanged so the requester can match it.
		if (element.getNodeName().equals("OnlineRequest"))
		{
			String senderName = element.getAttribute("MySender");
			Double senderID = new Double(element.getAttribute("MySenderID"));
			String stamp = element.getAttribute("Stamp");
			// after receiving, we fulfill the request:
			Element e = StorageManager.createTemporaryElement("OnlineResponse", null);
      TelespaceMember tm = getTool().getTelespace().getTransceiver().getTelespaceMember();
			e.setAttribute("MySender", tm.getContact().openVCard().getIdentification().getFullName());
          e.setAttribute("MySenderID", tm.getID().toString());
			e.setAttribute("Stamp", stamp);
			TelespaceMember receiver = new TelespaceMember(new Contact(new VCard(new Identification(senderName))), senderID);
			getTool().postDelta(new Delta(receiver, e)); // reply immediately
			return;
		}
		// Marks the sent message with this IMID as "Delivered", then commits and returns. The
		// search stops at the first match.
		if (element.getNodeName().equals("InstantMessageDelivered"))
		{
			// find the sent message with this IMID and mark it as delivered
			String imid = element.getAttribute("IMID");

			transaction = messageEngine.openTransaction(false);
			try {
				for (RecordEnum enm = messageEngine.openRecordEnum(); enm.hasMore();)
				{
					record = enm.openNext();
					if (record.hasField("IMID")
							&& record.openFieldAsString("IMID").equals(imid))
					{
						record.setFieldAsString("Type", "Delivered");
						messageEngine.replaceRecord(record.getRecordID(), record, false);
						transaction.commit();
						return;
					}
				}
				transaction.commit();
			}
			catch (Exception x) { transaction.abort(); x.printStackTrace(); }
			return;

		}
		if (element.getNodeName().equals("InstantMessage"))
		{
      if (!uiUsed)
        return;
      String fullName = element.getAttribute("Sender");
			senderId = element.getAttribute("SenderID2");
			String imid = element.getAttribute("IMID");

			// An unknown sender is added to the receiver combo and to memberIds with the ID from
			// SenderID2, so replies can be addressed.
			if (memberIds.get(fullName) == null)
			{
				messageCombo.addUniqueItem(fullName);
        memberIds.put(fullName, new Double(senderId));
      }
			Element delivered = StorageManager.createTemporaryElement("InstantMessageDelivered", null);
      Double id = (Double) memberIds.get(fullName);
			TelespaceMember receiver = new TelespaceMember(new Contact(new VCard(new Identification(fullName))), id);
			delivered.setAttribute("IMID", imid);
			// The delivery receipt echoes the IMID and is sent before the message content is
			// checked.
			getTool().postDelta(new Delta(receiver, delivered)); // signal delivery;
			if (senderId == null) senderId = "-1";
			// treat commands:
			String text = "";
      Element textElement = (Element)element.getElementsByTagName("Text").item(0);
      if (textElement == null)
			{
				Misc.error("IM error (null content)");
				return;
			}
      Node d = textElement.getFirstChild();
			if (d != null)
				text = d.getNodeValue();
			// The single "Attachment" content serves a one-file update. An "Attachments" count
			// means the multi-file form built by SendIMButton.
			NodeList listOfAttachments = element.getElementsByTagName("Attachment");
			String content = null;
			if (listOfAttachments!=null && listOfAttachments.getLength()>0)
			{
				Element attachment = (Element) listOfAttachments.item(0);
				content = attachment.getFirstChild().getNodeValue();
			}
			listOfAttachments = element.getElementsByTagName("Attachments");
			String attachmentsNum = null;
			if (listOfAttachments!=null && listOfAttachments.getLength()>0)
			{
				Element el = (Element) listOfAttachments.item(0);
				attachmentsNum = el.getFirstChild().getNodeValue();
			}
			// command messages are not stored
			boolean writeRecord = false;
			if (text.startsWith("#activate"))
			{
				// The property value is what startup checks, so the chosen mode survives a
				// restart.
				getTool().getPropertyList().setProperty("_RemoteActivation_", "1", false);
				getTool().setLayout("Layout");
				remoteOff = false;
				getTool().getTelespace().getTransceiver().setRemoteOff(remoteOff);
			}
			else if (text.startsWith("#deactivate"))
			{
				getTool().getPropertyList().setProperty("_RemoteActivation_", "0", false);
				getTool().setLayout("RemoteOffLayout");
				remoteOff = true;
				getTool().getTelespace().getTransceiver().setRemoteOff(remoteOff);
			}
			else if (text.startsWith("#update") && (content!=null || attachmentsNum!=null))
			{
				// usage: #update module file ...
				int firstBlank = text.indexOf(' ');
				int secondBlank = text.indexOf(' ', firstBlank + 1);
				String module = text.substring(firstBlank + 1, secondBlank);
				String fileName = text.substring(secondBlank + 1);
				String path = module.equals("program") ? ("") : (module + "/");
				String filePath = path + fileName;
				if (Application.messageBox("Do you want to update the file(s) '" +
						filePath + "' sent by " + fullName + "? It will be necessary to restart the application.",
						"Update", Application.YESNO, Application.WARNING) == Application.YES)
				{
				ArrayList contents = new ArrayList();
				ArrayList fileNames = new ArrayList();
				if (attachmentsNum==null) 
				{
					contents.add(content); fileNames.add(filePath);
				}
				else if (attachmentsNum!=null)
				{
					int n = Integer.parseInt(attachmentsNum);
					Misc.trace("Length: "+n);
					for(int i=0; i<n; i++)
					{
						// Looks up "Attachment", "Attachment1", ... up to the received count,
						// matching the sender's tag scheme.
						Element attachment = (Element) element.getElementsByTagName("Attachment"+((i==0)?"":(""+i))).item(0);
						contents.add(attachment.getFirstChild().getNodeValue());
						fileNames.add(attachment.getAttribute("FileName"));
						Misc.trace("File: "+attachment.getAttribute("FileName"));
          }
				}
				for(Iterator i = contents.iterator(), j = fileNames.iterator(); i.hasNext(); )
				{
					content = (String)i.next();
					filePath = (String)j.next();
					Misc.trace("Updating: "+filePath);
					try {
            // Each target path must resolve inside the working directory. Otherwise an IOException
            // is thrown, reported, and the loop moves on to the next file.
            if (!isInsideWorkingDirectory(filePath))
              throw new IOException("File '"+filePath+"' is outside the program directory");
            // Record.stringToStream turns the attachment string back into a byte stream, which is
            // copied byte by byte into the target file.
            InputStream in = new BufferedInputStream(Record.stringToStream(content));
						OutputStream out = new BufferedOutputStream(new FileOutputStream(
								filePath));
						int c;
						while ((c = in.read()) != -1)
						{
							out.write(c);
              }
						out.close();
						in.close();
          }
					catch (Exception x)
					{
						Application.messageBox("Cannot update file.", "Error", Application.OK, Application.ERROR);
						x.printStackTrace();
					}
        
				}
				Misc.trace("Updated & saved");
				Application.messageBox("Updated.", "Update", Application.OK, Application.INFORMATION);
				}
			}
			else writeRecord = true;
			transaction = messageEngine.openTransaction(false);
			try {
				record = messageEngine.createRecord();
				record.setFieldAsString("Sender", fullName);
				record.setFieldAsString("SenderID", senderId);
				record.setFieldAsString("Type", "Received");
				record.setFieldAsString("Text", text);
      record.setFieldAsString("Receiver", getTool().getTelespace().getTransceiver().getTelespaceMember().getContact().openVCard().getIdentification().getFullName());
      record.setFieldAsString("ReceiverID", getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString());
				if (writeRecord) messageEngine.addRecord(record, false);
				transaction.commit();
			}
			catch (Exception x)	{ transaction.abort(); x.printStackTrace(); }
			// Only texts that do not start with "#" are shown in the incoming-message window.
			if (!text.startsWith("#"))
			InMsgGlue.show(fullName, new Double(senderId), text, getTool().getTelespace());
		}

	}

	/**
	 * Compares canonical paths, which resolve "." and "..". The appended separator makes a base of
	 * "/opt/app/" reject "/opt/app2/x". A name like "../etc/x" resolves outside the base and is
	 * rejected.
	 */
	private static boolean isInsideWorkingDirectory(String fileName) throws IOException
	{
		String basePath = new File("").getCanonicalFile().getPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return new File(fileName).getCanonicalFile().getPath().startsWith(basePath);
	}

	public void onExit() { }

	/**
	 * Shuts down the transceiver before ending the process with status 0.
	 */
	public void terminate()
	{
		getTool().getTelespace().getTransceiver().terminate();
		System.exit(0);
	}

	/**
	 * Prepares a reply quoting the original, with "| " at the start of every line. For example
	 * "Hi\nthere" becomes "| Hi\n| there\n\n".
	 */
	public void initReply(String name, Double id, String originalText)
	{
		messageCombo.setText(name);
		StringBuffer bf = new StringBuffer();
		bf.append("| ");
		for (int i = 0; i < originalText.length(); ++i)
		{
			char c = originalText.charAt(i);
			bf.append(c);
			if (c == '\n') bf.append("| ");
    }
		bf.append("\n\n");
		messageEdit.setText(bf.toString());
		messageEdit.setFocus();
	}

	/**
	 * Shows the named space; a null name does nothing, and an unknown one is reported on standard
	 * error.
	 */
	public void openSpace(String spaceName)
	{
		if (spaceName == null) return;
		Telespace space = getTool().getTelespace().getTransceiver().getTelespace(spaceName);
		if (space == null)
			System.err.println("Telespace '"+spaceName+"' does not exist!");
		else
			space.show();
	}
}
