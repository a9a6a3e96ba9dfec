/*
 * Holds the logged-in user's session state and links login, space loading, delta exchange and
 * shutdown. The constructor checks the user against an ID file and loads tool templates from .jtp
 * files. It then registers every telespace from the telespaces database and from .jts files in the
 * data directory, with only the ones listing the user as unlocked. startCommunication must run
 * after construction because it reads the sync host and port stored at the end of the constructor.
 * Outgoing deltas go through postDelta, which splits large ones into numbered pieces, and incoming
 * ones go through processDelta, which hands them to a tool's script dispatch or applies them to a
 * record-set model. terminate signals and hides the unlocked spaces and closes the store.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementEnum;
import de.belvotia.util.ElementWrapper;

import com.zenletia.auth.IdentificationFactory;
import com.zenletia.code.JamCode;
import com.zenletia.jam.DeltaServer;
import com.zenletia.jam.DeltaServerFactory;
import com.zenletia.jam.Diagram;
import com.zenletia.jam.Router;
import com.zenletia.jam.RouterFactory;
import com.zenletia.jam.SaveManager;
import com.zenletia.jam.Sheet;
import com.zenletia.jam.TextList;
import com.zenletia.jam.TranslationMemory;
import com.zenletia.jami.Attributable;
import com.zenletia.jamx.CommServices;
import com.zenletia.jamx.RichEdit;
import com.zenletia.jamx.RichEditV2;
import com.zenletia.jpeer.glue.StartTool;

import de.belvotia.util.XmlOptionsPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.ixnorix.Datum;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * The transceiver is used as a wrapper for various jpeer utilities. It is passed
 * to many objects during construction so if an object needs a jpeer utility it can access the
 * methods through the transceiver.
 */
public class Transceiver implements Attributable{

  /**
   * Unlocked telespaces keyed by name; getTelespace, openTelespace, getSpaceEnum, terminate and
   * incoming deltas only see spaces stored here.
   */
  Hashtable telespaces = new Hashtable();

  /**
   * The current user as a space member; its ID is compared with the ReceiverID and SenderID of
   * deltas and with the ID lists of tool ACLs.
   */
  TelespaceMember member;

  /**
   * Set from outside through setUITransceiver; terminate, restart, scheduleCall and the invitation
   * handling reach the UI only through this reference.
   */
  UITransceiver uiTransceiver;

  String userName;
  String passPhrase;
  String syncHost;
  int syncPort;

  /**
   * Read by loginCheck, so the full constructor assigns it before the login check runs; when true,
   * a missing or mismatched ID file opens a file dialog.
   */
  public boolean uiUsed = false;

  public boolean isOnServer() {
    return onServer;
  }

  /**
   * Only stored and returned here; nothing in this class reads it.
   */
  protected boolean remoteOff;

  public boolean isRemoteOff()
  {
    return remoteOff;
  }

  public void setRemoteOff(boolean off)
  {
    remoteOff = off;
  }

  /**
   * Template name (the Name attribute of a .jtp root element) mapped to that file's first
   * ToolTemplate element, filled once by the full constructor.
   */
  protected HashMap templates2;

  public HashMap getTemplatesMap() {
    return templates2;
  }

  /**
   * The protected temspaces becomes accessible if the login is correct (that is
   * info from jtd-file is accessible), otherwise public telespaces only.
   */
  protected HashMap allTelespaces = new HashMap();
  /**
   * Set to true as the last step of terminate(boolean).
   */
  protected boolean terminated;
  /**
   * Created in startCommunication together with deltaServer, and only when communication is
   * available; otherwise it stays null.
   */
  protected Router router;



  protected DeltaServer deltaServer;

  /**
   * Recorded by startCommunication(boolean); isOnServer reports the last value passed.
   */
  protected boolean onServer = false;

  /**
   * Created on the first setAttribute call, so every read method treats a null map as having no
   * attributes.
   */
  protected HashMap attributes;

  /**
   * Copies of the constructor's sync host and port, written at the end of the full constructor and
   * passed to CommunicationsServices by startCommunication.
   */
  String g_synchost;
  int g_syncport;
  /**
   * Leaves every field at its default: no user, no spaces, no templates and no sync host.
   */
  public Transceiver()
  {
  }

  public void setUITransceiver(UITransceiver uiTransceiver)
  {
  	this.uiTransceiver = uiTransceiver;
  }

  public UITransceiver getUITransceiver()
  {
	  return uiTransceiver;
  }


	/**
	 * Delegates to the full constructor with no UI, no options and the default ID file from
	 * jamconf.xml.
	 */
	public Transceiver(String userName, String passPhrase, String syncHost, int syncPort) {
	    this(userName, passPhrase, syncHost, syncPort, false);
	}

	/**
	 * Delegates to the full constructor without UI, using the given ID file instead of the
	 * configured default.
	 */
	public Transceiver(String userName, String passPhrase, String syncHost, int syncPort, String idFile) {
	    this(userName, passPhrase, syncHost, syncPort, false, null, idFile);
	}

	public Transceiver(String userName, String passPhrase, String syncHost, int syncPort, boolean uiUsed) {
	    this(userName, passPhrase, syncHost, syncPort, uiUsed, null);
	 }

	/**
	 * Loads the user's identification from an ID file and checks the pass phrase and the validity
	 * date. On success it returns the identification; on a wrong password, an expired licence, a
	 * cancelled dialog or any exception it returns null. In UI mode it may ask for another file
	 * and store the choice as the new default before retrying.
	 */
	public com.zenletia.auth.Identification loginCheck(String userName, String passPhrase, String userIDFile) {
	    try {
	        // Settings come from the JamInit section of jamconf.xml in the working directory; the
	        // same file later supplies the sync host and port.
	        XmlOptionsPool config = new XmlOptionsPool(new File("jamconf.xml"), "JamInit");

	        // An explicit file argument wins; otherwise the DefaultUserIDFile option is used,
	        // which may itself be null.
	        String userIDFileStr = userIDFile != null ? userIDFile : config.getOption("DefaultUserIDFile");
	        com.zenletia.auth.Identification id = null;
	        boolean retry = false;
	        // The loop repeats only when the user picked a new file in the dialog, so each pass
	        // parses the newly chosen file.
	        do {
	            if (userIDFileStr != null) {
	                try {
	                    // Parsing and building the identification happen in one step; a missing
	                    // file only clears the path so the checks below can react.
	                    Document document = Misc.parseDocument(new FileInputStream(userIDFileStr));
	                    id = IdentificationFactory.newInstance().newIdentification(document);
	                } catch (FileNotFoundException e) {
	                    // Clearing the path signals "no usable file" to the UI branch below, which
	                    // then opens the file dialog.
	                    userIDFileStr = null;
	                }
	            }
	            // In UI mode a file is rejected when no file was read or when its short name
	            // differs from the typed user name, and the user is asked to choose another.
	            if (uiUsed && (userIDFileStr == null || !id.getShortName().equals(userName))) {
	                userIDFileStr = Application.openFileDialog("ID file", new File(".").getAbsolutePath(), null, new String[]{"jid"});
	                if (userIDFileStr == null) {
	                    return null;
	                }

	                // The chosen file is saved as the default in jamconf.xml, so the next start
	                // finds it without the dialog.
	                config.setOption("DefaultUserIDFile", userIDFileStr);
	                config.save();
	                retry = true;
	            } else {
	                retry = false;
	                // Without a UI there is no retry, so a missing file is only reported here and
	                // the loop ends.
	                if (userIDFileStr == null) {
	                    Misc.error("ID file not found - " + new File("jamconf.xml").getAbsolutePath());
	                }
	            };
	        } while (retry);

	        // The password is checked before the validity date, so a wrong password is reported
	        // even for an expired identification.
	        if (!id.checkPassword(passPhrase)) {
	            String errTxt = TranslationMemory.translate("Password for");
	            errTxt += " '" + id.getFullName() + "/" + id.getOrganisation() + "' " + TranslationMemory.translate("not correct") + ".";
	            Application.messageBox(errTxt, "Error", -1, 0);
	            return null;
	        }
	        Datum validDate = id.getValidTo();
	        Datum currentDate = new Datum();
	        // A validity date earlier than the current date means the licence has run out; a date
	        // equal to today still passes because only a negative comparison rejects.
	        if (validDate.compareTo(currentDate) < 0) {
	            String errTxt = TranslationMemory.translate("License for");
	            errTxt += " '" + id.getFullName() + "/" + id.getOrganisation() + "' " + TranslationMemory.translate("expired") + ".";
	            Application.messageBox(errTxt, "Error", -1, 0);
	            return null;
	        }
	        return id;
	    } catch (Exception e) {
	        // Any failure in reading the configuration or the file ends here, and the method falls
	        // through to return null.
	        e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Delegates to the full constructor with the default ID file.
	 */
	public Transceiver(String userName, String passPhrase, String syncHost, int syncPort, boolean uiUsed, String[] options) {
	    this(userName, passPhrase, syncHost, syncPort, uiUsed, options, null);
	}

	/*
	 * Method deletes all *.lck files from db folder
	 */
	protected static void removeLockFiles() {
	    // The data path is joined directly with "db", so it is expected to end with a separator;
	    // if that folder does not exist, nothing is deleted.
	    File dbFolder = new File(StorageManager.getDataPath() + "db");
	    if (dbFolder.isDirectory()) {
	        removeLockFiles(dbFolder);
	    }
	}

	/**
	 * Walks the folder tree depth-first, deleting every file whose name ends in .lck at any level
	 * and descending into each subfolder.
	 */
	protected static void removeLockFiles(File folder) {
	    String[] files = folder.list();
	    File file;
	    for (int i = 0; i < files.length; i++) {
	        // Each entry's full path is rebuilt from the folder's absolute path so that deletion
	        // and the directory test act on the right entry.
	        file = new File(folder.getAbsolutePath() + "/" + files[i]);
	        if (files[i].endsWith(".lck")) {
	            file.delete();
	        }
	        // A directory named with .lck would first be passed to delete and then still be
	        // checked for recursion.
	        if (file.isDirectory()) {
	            removeLockFiles(file);
	        }
	    }
	}

	/**
	 * Full setup, in a fixed order: the save manager and stale lock files come first so the stores
	 * can be opened. Then the login runs, the member is built from the identification, the
	 * templates are loaded, and after that the spaces that use them. Failed login or a missing
	 * database ends the process with exit code 1.
	 */
	public Transceiver(String userName, String passPhrase, String syncHost, int syncPort, boolean uiUsed, String[] options, String userIDFile) {

	        // Started before any store is touched; terminate shuts it down with
	        // SaveManager.terminate.
	        SaveManager.init();
	        // remove *.lck files from store. They can be there if
	        // the applicaton was not closed properly
	        removeLockFiles();
	        //
	        this.userName = userName;
	        this.passPhrase = passPhrase;
	        this.syncHost = syncHost;
	        this.syncPort = syncPort;
	        // Must be set before loginCheck, which reads this field to decide whether to show the
	        // ID-file dialog.
	        this.uiUsed = uiUsed;

	        // Only the ID-file argument is passed here; null makes loginCheck fall back to the
	        // configured default file.
	        com.zenletia.auth.Identification id = loginCheck(this.userName, this.passPhrase, userIDFile);

	        // A null identification covers a wrong password, an expired licence, a cancelled
	        // dialog and any exception, and each of them stops the whole process.
	        if (id == null) {
	            Misc.error("The user could not be identified");
	            System.exit(1);
	        }
	        id.getFullName();
	        Misc.err.println("User '" + id.getAbbreviatedName() + "' logged on");
	        // create user contact

	        VCard idVCard = new VCard(new Identification(id));
	        // The user's own contact is built from a VCard around the identification, and the
	        // member below pairs it with the numeric ID.
	        Contact thisContact = new Contact(idVCard);

	        // The ID is wrapped as a Double because delta processing and tool ACL checks compare
	        // IDs as doubles.
	        member = new TelespaceMember(thisContact, new Double(id.getID()));

	        // Both databases must exist before anything is opened; a missing one ends the process
	        // rather than starting with no spaces or templates.
	        if (!StorageManager.databaseExists("telespaces.jpd")) {
	            Misc.err.println("Space database cannot be found!");
	            System.exit(1);
	        }

	        if (!StorageManager.databaseExists("templates.jpd")) {
	            Misc.err.println("Template database cannot be found!");
	            System.exit(1);
	        }

	        // Both databases stay open for the whole constructor, because initSpace looks up tool
	        // templates in databaseTmpl while the spaces are being read.
	        Database databaseTel = StorageManager.openDatabase("telespaces.jpd");

	        Database databaseTmpl = StorageManager.openDatabase("templates.jpd");

	        // The read transactions opened here are closed by the endRead calls at the end of the
	        // constructor.
	        Transaction transTel = databaseTel.openTransaction(true, true);

	        Transaction transTmpl = databaseTmpl.openTransaction(true, true);

	        // The root of the Telespaces document holds one Space element per telespace.
	        ElementWrapper telespaces = databaseTel.openXMLDocument("Telespaces").openRootElementWrapper();

	        ElementEnum telsEnum = telespaces.openContentElementEnumByName("Space");

	        Telespace thisTelespace;

	        // here all tool templates are enumerated

	        File directory;

	        // Templates are loaded before any space is read, because initSpace checks templates2
	        // for each tool the space lists.
	        directory = new File(StorageManager.getDataPath());

	        if (!directory.isDirectory()) {
	            Misc.err.println("Cannot access data directory");
	            return;
	        }

	        String filePath;

	        File tFiles[] = directory.listFiles();

	        // Each construction starts a new map, so templates come only from the files present at
	        // this point.
	        templates2 = new HashMap();

	        for (int i = 0; i < tFiles.length; ++i) {
	            if (tFiles[i].isFile()) {
	                filePath = tFiles[i].getAbsolutePath();
	                // A path is accepted only when the first occurrence of "jtp" begins three
	                // characters before its end; for example, "/d/tool.jtp" of length 11 has "jtp"
	                // at index 8, so it is read.
	                if (filePath.length() < 5 || filePath.indexOf("jtp") != filePath.length() - 3) {
	                    continue;
	                }
	                try {
	                    Reader reader = new InputStreamReader(new FileInputStream(filePath), "UTF8");
	                    Element te = XMLDocument.createElementFromReader(reader);
	                    reader.close();
	                    // Only the first ToolTemplate element of the file is kept, stored under
	                    // the Name attribute of the file's root element; a later file with the
	                    // same name replaces an earlier one.
	                    Element tte = (Element) te.getElementsByTagName("ToolTemplate").item(0);
	                    templates2.put(te.getAttribute("Name"), tte);

	                } catch (Exception e) {
	                    // A broken template file is reported and skipped, so the other templates
	                    // still load.
	                    e.printStackTrace();
	                }
	            }
	        }

	        // Spaces from the database: deleted ones are skipped, spaces listing this user are
	        // registered as unlocked, and all others are registered as locked.
	        while (telsEnum.hasMore()) {

	            ElementWrapper e_telespace = telsEnum.openNextWrapper();

	            // ignore deleted spaces
	            if (e_telespace.doesAttributeExist("Deleted") && e_telespace.openAttribute("Deleted").equals("1")) {
	                continue;
	            }

	            // Membership is decided by the member's ID, not the full name, so the space stays
	            // reachable after the ID file is renamed.
	            ElementWrapper e_members = e_telespace.openContentElementByName("Members");

	            // telespace is opened only if its member is this user
	            // telespace members are searched by their IDs rather than FullNames, so ID file can be renamed
	            if (e_members.contentElementWithNameAndAttributeExists("Member", "ID", id.getID())) {
	                Misc.err.println("Found telespace for current user: '" + e_telespace.openAttribute("Name") + "'");
	                // The two-argument form registers the space as unlocked, so it also lands in
	                // telespaces and is seen by delta routing and termination.
	                thisTelespace = createTelespace(e_telespace.openAttribute("Name"), e_telespace.getElement());

	                initSpace(thisTelespace, e_telespace.getElement(), databaseTmpl, templates2);
	            } else {
	                    // Locked spaces go only into allTelespaces, where getProtectedTelespace
	                    // can still find them.
	                    thisTelespace = createTelespace(e_telespace.openAttribute("Name"), e_telespace.getElement(), false);

	                    initSpace(thisTelespace, e_telespace.getElement(), databaseTmpl, templates2, false);
	                }
	        }

	        // Additionally get all telespaces from the file system

	        directory = new File(StorageManager.getDataPath());

	        if (!directory.isDirectory()) {
	            Misc.err.println("Cannot access data directory");
	            return;
	        }

	        // Second pass over the same directory, this time for .jts space files, which are
	        // usually written by processGeneralDelta when an invitation is accepted.
	        File files[] = directory.listFiles();

	        for (int i = 0; i < files.length; ++i) {
	            if (files[i].isFile()) {
	                filePath = files[i].getAbsolutePath();
	                // Same suffix test as for templates, with "jts" instead of "jtp".
	                if (filePath.length() < 5 || filePath.indexOf("jts") != filePath.length() - 3) {
	                    continue;
	                }
	                try {
	                    Reader reader = new InputStreamReader(new FileInputStream(filePath), "UTF8");
	                    // Each file holds one Space element at its root, with the same Members and
	                    // Tools layout as an entry of the database.
	                    ElementWrapper te = new ElementWrapper(XMLDocument.createElementFromReader(reader));
	                    reader.close();
	                    // ignore deleted spaces
	                    if (te.doesAttributeExist("Deleted") && te.openAttribute("Deleted").equals("1")) {
	                        continue;
	                    }

	                    ElementWrapper tm = te.openContentElementByName("Members");
	                    // Unlike the database pass, a file space without this user is not
	                    // registered at all, not even as locked.
	                    if (tm.contentElementWithNameAndAttributeExists("Member", "ID", id.getID())) {
	                        Misc.err.println("Found telespace for current user: '" + te.openAttribute("Name") + "'");
	                        // A file space with the same name as a database space replaces the
	                        // earlier entry in both maps.
	                        thisTelespace = createTelespace(te.openAttribute("Name"), te.getElement());
	                        initSpace(thisTelespace, te.getElement(), databaseTmpl, templates2);
	                    }

	                } catch (Exception e) {
	                    e.printStackTrace();
	                }

	            }
	        }

	        // The read transactions are closed only after every space has been initialised,
	        // because initSpace reads templates from databaseTmpl.
	        transTel.endRead();
	        transTmpl.endRead();

	        // Stored for startCommunication, which is expected to be called after construction.
	        g_synchost = syncHost;
	        g_syncport = syncPort;
	    }

	public void startCommunication() {
		startCommunication(false);
	}

	/**
	 * Starts the low-level communication with the constructor's sync host and port, then sets up
	 * routing only if that start reports communication is available. Finally it points
	 * CommServices at the SyncHost and SyncPort options of jamconf.xml.
	 */
	public void startCommunication(boolean onServer) {
	    this.onServer = onServer;
	    // Uses the copies saved at the end of the constructor; before that they are still null and
	    // 0.
	    CommunicationsServices.start(this, g_synchost, g_syncport);
	    // Router and delta server are always created together, so when communication is off both
	    // stay null.
	    if (!CommunicationsServices.noComm) {
	        router = RouterFactory.newInstance().newRouter();
	        router.setTransceiver(this);
	        deltaServer = DeltaServerFactory.newInstance().newServer();
	        deltaServer.setTransceiver(this);
	    }
	    // The host and port used here come from jamconf.xml and may differ from those given to the
	    // constructor.
	    XmlOptionsPool config = new XmlOptionsPool(new File("jamconf.xml"), "JamInit");
	    String host = config.getOption("SyncHost");
	    // Integer.parseInt throws NumberFormatException when SyncPort is missing or not a number.
	    int port = Integer.parseInt(config.getOption("SyncPort"));
	    CommServices.setHost(host);
	    CommServices.setPort(port);
	    CommServices.start(this);
	}

	public Router getRouter() {
		return router;
	}

    public DeltaServer getDeltaServer() {
      return deltaServer;
    }

	public void terminate() {
		terminate(false);
	}

	/**
	 * Shuts down in order: hide the start space, stop communication and saving, signal and hide
	 * each unlocked space, hide the stand-by window, then close the record-set store. When
	 * restarting is true, each space UI is shown before it is hidden.
	 */
	public void terminate(boolean restarting) {

	    // The chained call fails with a NullPointerException at any step that is not set up yet,
	    // which is caught and reported instead of stopping the shutdown.
	    try {
	        getUITransceiver().getStartTelespace().getUITelespace().setVisible(false);
	    } catch (NullPointerException e) {
	        Misc.err.println("UI not fully initialized");
	    }

	    // Communication is stopped before the spaces get their exit signal.
	    CommunicationsServices.terminate();

	    SaveManager.terminate();

	    String spaceName;

	    // Only unlocked spaces are enumerated, so locked spaces held only in allTelespaces get no
	    // exit signal.
	    BSTREnum telespacesEnum = getSpaceEnum();

	    while (telespacesEnum.hasMore()) {
	        spaceName = telespacesEnum.openNext();

	        Telespace telespaceI = getTelespace(spaceName);

	        // Sent to every unlocked space, whether or not it has a UI.
	        telespaceI.sendExitSignal();

	        if (telespaceI.getUITelespace() != null) {
	            UITelespace tltelespace = telespaceI.getUITelespace();
	            // When restarting, show() runs first and setVisible(false) right after, so the
	            // space UI still ends up hidden.
	            if (restarting) {
	                tltelespace.show();
	            }

	            tltelespace.setVisible(false);
	        }

	    }
	    try {
	        // Reaches the stand-by window through the StartTool script dispatch of the start
	        // space; any missing link along this chain falls into the NullPointerException
	        // handler.
	        Window pane = ((StartTool)getUITransceiver().getStartTelespace().getToolContainer().openTool("jpeer.StartTool").openDelegateComponent().getScriptDispatch()).getStandByWindow();
	        if (pane != null) {
	            pane.setVisible(false);
	        }
	    } catch (NullPointerException e) {
	        // Without a UI there is no stand-by window; the store is closed all the same.
	    }

	    // Close the DB
	    RecordSetEngine.cleanUp();
	    Misc.err.println("Store closed");
	    // Set only after the store is closed.
	    terminated = true;
	}

	/**
	 * Requires a UI; without one it only logs and returns, leaving the running session untouched.
	 */
	public void restart() {
	    if (getUITransceiver() == null) {
	        Misc.err.println("UITransceiver is null");
	        return;
	    } else {
	        // Passing true makes terminate show and hide each space UI before
	        // UITransceiver.startAgain runs.
	        terminate(true);
	        UITransceiver.startAgain();
	    }
	}

	public Telespace createTelespace(String name, Element infoElement) {
	    return createTelespace(name, infoElement, true);
	}

	/**
	 * Registers the new space in allTelespaces in every case and in telespaces only when unlocked;
	 * an existing entry with the same name is replaced in each map it is put into.
	 */
	public Telespace createTelespace(String name, Element infoElement, boolean isUnlocked) {
	    Telespace newTelespace = new Telespace(name, this, infoElement);
	    if (isUnlocked) {
	        telespaces.put(name, newTelespace);
	    }
	    allTelespaces.put(name, newTelespace);
	    return newTelespace;
	}

	public TelespaceMember getTelespaceMember() {
	        return member;
	}

	/**
	 * Finds only unlocked spaces and returns null for locked or unknown names.
	 */
	public Telespace getTelespace(String name) {
		return (Telespace) telespaces.get(name);
	}

	/**
	 * Also finds locked spaces, because allTelespaces holds every registered space.
	 */
	public Telespace getProtectedTelespace(String name) {
		return (Telespace) allTelespaces.get(name);
	}

	public BSTREnum getSpacesEnum() {
		return getSpaceEnum();
	}

	/**
	 * Built from a fresh enumeration of the Hashtable keys, so it lists only unlocked space names
	 * present at the time of the call.
	 */
	public BSTREnum getSpaceEnum() {
		return new BSTREnum(telespaces.keys());
	}

	public void postDelta(Delta delta) {
		postDelta(delta, false);
	}

	public void postDelta(Delta delta, boolean respond) {
	    postDelta(delta, respond, true);
	}

	/**
	 * Sends a delta, splitting it into SmallDelta pieces when its XML text is longer than 20000
	 * characters. The pieces go through the StartTool of "Start space"; everything else goes
	 * straight to CommunicationsServices. A caller that passes canBeChunked as false skips
	 * serialization and the size check entirely.
	 */
	public void postDelta(Delta delta, boolean respond, boolean canBeChunked) {

	    if(canBeChunked) {

	    // The delta is serialized here only to measure its length and, if needed, to cut the text
	    // into pieces.
	    Element e = delta.getXMLElement(null);

	    // The sender ID is written into the element before serialization, so it is part of the
	    // text that gets split.
	    e.setAttribute("SenderID", getTelespaceMember().getID().toString());

	    StringWriter sw = new StringWriter();
	    try {
	        // If serialization fails, the error is reported and the buffer is empty, so the delta
	        // is sent in one piece.
	        Misc.transform2(e, sw);
	        sw.close();
	    } catch (IOException ex) {
	        Misc.error("Cannot convert element");
	    }

	    String buffer = sw.toString();
	    int bfLen = buffer.length();
	    int maxLen = 20000;

	    // Deltas whose element is already a SmallDelta are never split again, whatever their
	    // length.
	    if (bfLen > maxLen && (delta.element == null || !delta.element.getNodeName().equals("SmallDelta"))) {
	        // One piece per full 20000 characters plus one for the rest; for example, 45000
	        // characters give 45000 / 20000 + 1 = 3 pieces.
	        String[] buffers = new String[bfLen / maxLen + 1];

	        // All pieces share this time-based DeltaID, and with Order and NumPieces a receiver
	        // can tell which pieces belong together and how to order them.
	        long deltaID = System.currentTimeMillis();
	        int bbLen = buffers.length;

	        for (int i = 0; i < bbLen; ++i)
	        {
	          int first = i * maxLen;
	          int last = (i + 1) * maxLen;

	          // With the 45000-character example, pieces 0 and 1 take characters 0–20000 and
	          // 20000–40000, and the last piece takes everything from 40000, i.e. 5000 characters.
	          if(i < bbLen - 1) buffers[i] = buffer.substring(first, last);
	          else buffers[i] = buffer.substring(first);

	          // Each piece is a new SmallDelta element carrying one slice of the serialized text
	          // as its text content.
	          Element de = StorageManager.createTemporaryElement("SmallDelta", null);
	          de.setAttribute("DeltaID", deltaID + "");
	          de.setAttribute("Order", i + "");
	          de.setAttribute("NumPieces", bbLen + "");
	          de.appendChild(de.getOwnerDocument().createTextNode(buffers[i]));

	          // Each piece keeps the original recipient.
	          Delta d = new Delta(delta.getRecipient(), de);

	          // Pieces are posted through the StartTool of the unlocked space named "Start space";
	          // the method then returns without sending the original delta.
	          getTelespace("Start space").getToolContainer().openTool("jpeer.StartTool").postDelta(d);
	        }
	        return;
	      }
	    }

	    // Reached for small deltas, for SmallDelta deltas and when chunking is disabled.
	    CommunicationsServices.postDelta(delta, member, deltaServer);

	}

	/**
	 * Same lookup as getTelespace: only unlocked spaces, null otherwise.
	 */
	public Telespace openTelespace(String name) {
	    return (Telespace) telespaces.get(name);
	}

	public boolean processDelta(String message) {
	        return processDelta(message, null);
	    }

	public boolean processDelta(String message, String ip_address) {
	        return processDelta(message, ip_address, false);
	}

	/**
	 * Parses an incoming message into an element and processes it. Null or unparsable text returns
	 * false. When a sender address is given, it is stored as HostAddress so the router can learn
	 * the sender's location. With receivingThread set, a delta for this user is processed on a new
	 * thread and true is returned right away, before processing has finished.
	 */
	public boolean processDelta(String message, String ip_address, boolean receivingThread) {
	    if (message == null) {
	        return false;
	    } else {

	        final Element deltaElement;
	        try {
	            // Each message is parsed into a temporary document created for this call.
	            deltaElement = StorageManager.createTemporaryXMLDocument().createElementFromStream(new StringReader(message));
	        } catch (Exception e) {
	            return false;
	        }

	        if (ip_address != null) {
	            if (deltaElement != null) {
	                deltaElement.setAttribute("HostAddress", ip_address);
	            }
	        }

	        // The receiver check is done here before the thread starts, so deltas for other users
	        // return false without any thread being created.
	        if (receivingThread) {
	            if (new Double(deltaElement.getAttribute("ReceiverID")).equals(getTelespaceMember().getID())) {
	                Thread deltaProc = new Thread(new Runnable() {

	                    public void run() {
	                         processDelta(deltaElement);
	                    }

	                });
	                deltaProc.start();
	                // True here only means the delta was accepted for processing; the outcome of
	                // processDelta on the new thread is discarded.
	                return true;
	            } else {
	                return false;
	            }
	        }

	        return processDelta(deltaElement);
	    }
	}

	public boolean processDelta(Element deltaElement) {
	    return processDelta(deltaElement, false);
	}

/**
 * Processes one parsed delta. It first updates the router from HostAddress and HostPort, then
 * drops deltas for other receivers and skips this user's own. The rest goes to the tool's script
 * dispatch when Special is "1" and the tool has a delegate; otherwise the records are applied to
 * the named RecordSetEngine component. Only unlocked spaces are searched; an unknown space is
 * handled only for Special general deltas.
 */
public boolean processDelta(Element deltaElement, boolean chunked) {

    try {

    // getAttribute returns an empty string for a missing attribute, so the router is updated only
    // when both host and port are present.
    String ha = deltaElement.getAttribute("HostAddress");
    String hp = deltaElement.getAttribute("HostPort");

    if (!ha.equals("") && !hp.equals("")) {

        final int port = Integer.parseInt(hp);
        String senderID = deltaElement.getAttribute("SenderID");

     // deltaServer and router are created together in startCommunication, so a non-null
     // deltaServer means the router is set as well.
     if (deltaServer != null)
       router.update(new Double(senderID), ha, port);

    }

    } catch (Exception e) {
      // A bad port or sender ID only skips the router update, and processing of the delta
      // continues.
      e.printStackTrace();
    }

    final ElementWrapper deltaElementW = new ElementWrapper(deltaElement);

    // Filter out spam and garbage
    if (!new Double(deltaElementW.openAttribute("ReceiverID")).equals(getTelespaceMember().getID())) {
        return false;
    }

    // Own deltas count as handled (true) but change nothing; only deltas from other members go on
    // to a space.
    final Double senderId = new Double(deltaElementW.openAttribute("SenderID"));

    // We should not process our own deltas
    if (member.getID().doubleValue() == senderId.doubleValue()) {
        return true;
    }

    String spaceName = deltaElementW.openAttribute("Telespace");

    String tool = deltaElementW.openAttribute("Tool");


    {

        // Looked up in telespaces, so deltas for locked spaces are treated like deltas for unknown
        // spaces.
        Telespace telespace = (Telespace) telespaces.get(spaceName);

        if (telespace == null) {
            Misc.trace("Space is null");

            // A special delta for an unknown space is a general delta, e.g. an invitation
            if (deltaElementW.doesAttributeExist("Special") && deltaElementW.openAttribute("Special").equals("1")) {

                // The payload of a special delta is its first child node, which
                // processGeneralDelta handles as an invitation.
                processGeneralDelta((Element) deltaElementW.getElement().getFirstChild());
                return true;
            }
            // An unknown space without the Special flag is rejected with false.
            return false;
        }

        Tool delTool = telespace.getToolContainer().openTool(tool);
        if (delTool == null) {
            Misc.trace("Tool is null");
            return false;
        }

        // Real JamScript deltas have style given by _Special_ attribute

        if (deltaElementW.doesAttributeExist("Special") && deltaElementW.openAttribute("Special").equals("1") &&
            delTool.doesDelegateComponentExist()) {

            // Script deltas go to the dispatch of the tool's delegate component, as set up for a
            // ScriptHost in initToolImmediately.
            Dispatch dispatch = delTool.openDelegateComponent().getScriptDispatch();

            final Element subDeltaElement = (Element) deltaElementW.getElement().getFirstChild();

            try {
                // An exception in the script is reported, but the delta still counts as processed
                // and true is returned.
                dispatch.onNewDelta(subDeltaElement);
            } catch (Exception e) {
                e.printStackTrace();
                Misc.error("SDE");
            }
        } else {
            // Non-JamScript delta for datamodel is granted to know some rules
            String nrecipComp = deltaElementW.openAttribute("Component");
            // A non-script delta must name a component of the tool, and that component is expected
            // to be a RecordSetEngine.
            Component delComp = delTool.getComponentContainer().openComponentByName(nrecipComp);
            if (delComp == null) {
                return false;
            }
            // Only models of the telespace space arrive here - RecordSetEngine. In
            // other words, residual deltas.
            RecordSetEngine delModel = (RecordSetEngine) delComp;

            // ChangeType decides how records are applied: 1 removes, 2 replaces an existing
            // record, and any other value adds each record.
            long changeType = deltaElementW.openAttributeAsInt("ChangeType");

            // The delta is a multi-delta, record by record
            ElementEnum deltaEnum = deltaElementW.openContentElementEnumByName("Record");

            Record rcrd;

            // For a removal, the record named by the delta's own Record attribute is removed
            // first, if present; Record children are handled in the loop below.
            if (changeType == 1) {
                // openAttributeAsDouble is used here, so a removal delta is expected to carry a
                // numeric Record attribute.
                double rid = deltaElementW.openAttributeAsDouble("Record");
                Double drid = new Double(rid);
                if (delModel.hasRecord(drid)) {
                    delModel.removeRecord(drid, false);
                }
            }

            while (deltaEnum.hasMore()) {
                ElementWrapper recordEW = deltaEnum.openNextWrapper();

                // Each record is keyed by its ID attribute as a Double, matching the keys used by
                // hasRecord, removeRecord and addRecord.
                Double krid = new Double(recordEW.openAttribute("ID"));

                // Single record remove here : DELETE
                if (changeType == 1 && delModel.hasRecord(krid)) {
                    delModel.removeRecord(krid, false);
                    continue;
                }

                // When the record to remove is not in the model, the loop gets here and the record
                // is added from its fields instead.
                rcrd = new Record();

                ElementEnum fieldEnum = recordEW.openContentElementEnumByName("Field");

                while (fieldEnum.hasMore()) {
                    ElementWrapper fieldElement = fieldEnum.openNextWrapper();

                    String fName = fieldElement.openAttribute("Name");
                    String fValue;
                    try {
                        // A Field with no text child gives a NullPointerException, which is turned
                        // into an empty value.
                        fValue = fieldElement.getElement().getFirstChild().getNodeValue();
                    } catch (NullPointerException e) {
                        fValue = "";
                    }
                    rcrd.setFieldAsString(fName, fValue);
                }
                // update an existing record, otherwise insert it
                if (changeType == 2 && delModel.hasRecord(krid)) {
                    // The trailing false, also passed to removeRecord above, is given for every
                    // change that comes from a remote delta.
                    delModel.replaceRecord(krid, rcrd, false);
                } else {
                    delModel.addRecord(rcrd, krid);
                }
            }
        }

    }
    // True means the delta reached a space and tool; it does not mean any record was actually
    // changed.
    return true;
}

	/**
	 * Used by the constructor with the template database it has open; the space is always
	 * initialised as unlocked.
	 */
	void initSpace(Telespace telespace, Element initElement, Database databaseTmpl, HashMap templates2) {
	    initSpace(telespace, initElement, databaseTmpl, templates2, true);
	}

	/**
	 * Used when no template database is open, such as for an accepted invitation, so tools are
	 * found only in the templates loaded from .jtp files.
	 */
	public void initSpace(Telespace telespace, Element initElement) {
	    initSpace(telespace, initElement, null, getTemplatesMap(), true);
	}

	         /**
	          * Sets the space's short info, then registers one tool for each Tool entry under
	          * Tools that has a template and that the current user may use. A template in
	          * databaseTmpl is preferred over one in the templates map. Tools are only registered
	          * here, through a stored init element; their components are not built.
	          */
	         void initSpace(Telespace telespace, Element initElement, Database databaseTmpl, HashMap templates2, boolean unlocked) {
	     Misc.err.println(" Initializing telespace '" + telespace.getName() + "'");
	    final String ispName = "Tools";
	    final String iToolName = "Tool";

	    final ToolContainer toolContainer = telespace.getToolContainer();

	    // getElementsByTagName searches all descendants, so the first Info element in document
	    // order under the space element is used.
	    final NodeList mNodeList = initElement.getElementsByTagName("Info");
	    Element e_TelespaceInfo;

	    if (mNodeList.getLength() > 0) {
	      e_TelespaceInfo = (Element) mNodeList.item(0);
	      String shortinfoName = e_TelespaceInfo.getAttribute("Title");
	      String shortinfoText = e_TelespaceInfo.getFirstChild().getNodeValue();
	      ShortInfo shortInfo = new ShortInfo(shortinfoName, shortinfoText);
	      telespace.shortInfo = shortInfo;
	    } else {
	      // Without an Info element, the space name and a fixed text serve as the short info.
	      ShortInfo shortInfo = new ShortInfo(telespace.getName(), "JAM telespace");
	      telespace.shortInfo = shortInfo;
	    }

	    // The element must have a Tools child; its Tool children are processed in document order.
	    ElementEnum tEnum = new ElementWrapper(initElement).openContentElementByName(ispName).openContentElementEnumByName(iToolName);

	      // the name of the current tool as the name of a document
	      String toolName_ = "";
	      String toolExternalName = "";
	      // check whether a tool is in the current telespace
	      boolean isFound = false;
	      ElementWrapper e_tool;
	      while (tEnum.hasMore()) {
	        e_tool = tEnum.openNextWrapper();
	        // The Name attribute is the template key; Alias, when present, gives the tool's
	        // external name instead.
	        toolName_ = e_tool.openAttribute("Name");

	        if (e_tool.doesAttributeExist("Alias")) {
	          toolExternalName = e_tool.openAttribute("Alias");
	        } else {
	          toolExternalName = toolName_;
	        }

	        // search for a specified tool template and initialize a relevant tool by its specification

	        isFound = false;
	        // With a null template database only templates2 is checked; isFound then stays false
	        // and initTool takes the map's element.
	        if (databaseTmpl != null) {
	          isFound = databaseTmpl.documentExists(toolName_);
	        }

	        // Tools without a template in either source are skipped and only logged.
	        if (isFound || templates2.get(toolName_) != null) {

	          // ACL check: tool access is granted for a current user if
	          // - the user is a member (if there is a member list) and
	          // - the user is not blocked (if there is a blocked list)
	          if (e_tool.contentElementWithNameExists("Members")) {
	            // With a Members list, only listed IDs get the tool; an empty list therefore lets
	            // no one in.
	            boolean isMember = false;

	            ElementWrapper e_members = e_tool.openContentElementByName("Members");
	            ElementEnum elEnum = e_members.openContentElementEnumByName("Member");

	            while (elEnum.hasMore()) {
	              ElementWrapper e_member = elEnum.openNextWrapper();
	              // IDs are compared as doubles, the same way the member ID is built in the
	              // constructor.
	              if (e_member.openAttributeAsDouble("ID") == member.getID().doubleValue()) {
	                isMember = true;
	                break;
	              }
	            }
	            // The tool is not accessible for the current user
	            if (!isMember) {
	              continue;
	            }
	          }
	          // The Blocked list is checked after the Members list, so a user on both lists is
	          // still refused.
	          if (e_tool.contentElementWithNameExists("Blocked")) {
	                 boolean isAllowed = true;
	                 ElementWrapper e_blocked = e_tool.openContentElementByName("Blocked");
	                 ElementEnum elEnum = e_blocked.openContentElementEnumByName("Member");
	                 while (elEnum.hasMore()) {
	                   ElementWrapper e_member = elEnum.openNextWrapper();
	                   if (e_member.openAttributeAsDouble("ID") == member.getID().doubleValue()) {
	                     isAllowed = false;
	                     break;
	                   }
	                 }
	                 // The tool is restricted to the current user
	                 if (!isAllowed) {
	                   continue;
	                 }
	               }
	          // The tool is created only after both access checks pass, so denied tools never
	          // reach the container.
	          Tool tool = new Tool(toolName_, toolExternalName, telespace);

	          // Without a DisplayName attribute the template name is shown.
	          String dn = e_tool.doesAttributeExist("DisplayName")? e_tool.openAttribute("DisplayName") : toolName_;

	          tool.setDisplayName(dn);

	          // A database template wins when both sources have the tool's name, because isFound
	          // is checked first.
	          if (isFound) {
	            Element te = databaseTmpl.openXMLDocument(toolName_).openRootElement();
	            initTool(tool, te);
	          } else {
	            initTool(tool, (Element)templates2.get(toolName_));
	          }

	          // The template wraps the tool with its name and external name, and the tool
	          // container registers it from that template.
	          Template tmplt = new Template(toolName_, toolExternalName, tool);

	          toolContainer.addFromTemplate(tmplt);

	        } else {
	          Misc.err.println("  Template for tool '" + toolName_ + "' has not been found!");
	        }
	      }

	      Misc.err.println(" Telespace '" + telespace.getName() + "' has been initialized");
	  }

	/**
	 * Only stores the template element on the tool; no component is built here.
	 */
	void initTool(Tool tool, Element toolElement) {



	tool.setInitElement(toolElement);


	return;
	}

	/**
	 * Builds a tool's components from its template element. It sets the short info, adds a
	 * _PropertyList_ engine, then creates one component per Component element under ComponentGroup
	 * based on its Type. Finally it calls the script's initialize() once every component exists.
	 * CommServices is disabled with 3 while this runs and enabled with 3 afterwards.
	 */
	void initToolImmediately(final Tool tool, final Element toolElement) {

		Misc.err.println("  Initializing tool '" + tool.getName() + "'");

	    // A null element is reported and the method returns before CommServices is disabled, so no
	    // enable call is needed.
	    if (toolElement == null) {
	      Misc.error("An internal error occured (TEIN)");
	      return;
	    }

	    CommServices.disable(3);

	    {

	          {
	            NodeList mNodeList;
	            Element e_ToolInfo;

	            // As in initSpace, the first Info element anywhere below the template element is
	            // used.
	            mNodeList = toolElement.getElementsByTagName("Info");

	            if (mNodeList.getLength() > 0) {
	              e_ToolInfo = (Element) mNodeList.item(0);
	              String shortinfoName = e_ToolInfo.getAttribute("Title");
	              String shortinfoText = e_ToolInfo.getFirstChild().getNodeValue();
	              ShortInfo shortInfo = new ShortInfo(shortinfoName, shortinfoText);
	              tool.shortInfo = shortInfo;
	            } else {
	              // Without an Info element, the display name and a fixed text serve as the short
	              // info.
	              ShortInfo shortInfo = new ShortInfo(tool.getDisplayName(), "JAM tool");
	              tool.shortInfo = shortInfo;
	            }

	            // The list of properties is instantiated
	            {
	              // Added before the listed components, so the tool always has this engine, even
	              // with no Component entries.
	              Component propertyListEngine = new RecordSetEngine("_PropertyList_", tool);

	              // A reference on the parsed list of properties
	              tool.addComponent(propertyListEngine);
	            }

	            {

	              ElementWrapper e_Component;

	              ElementWrapper e_PropertyList;

	              ElementWrapper e_Property;

	              // The template must have a ComponentGroup child; its Component children are
	              // created in document order.
	              ElementEnum esEnum = new ElementWrapper(toolElement).openContentElementByName("ComponentGroup").openContentElementEnumByName("Component");

	              while (esEnum.hasMore()) {
	                e_Component = esEnum.openNextWrapper();

	                String nameComp = e_Component.openAttribute("Name");
	                String typeComp = e_Component.openAttribute("Type");

	                // Stays null for an unknown Type, and such entries are skipped by the null
	                // check before addComponent.
	                Component component = null;

	                if (typeComp.equals("Time")) {

	                  component = new TimeControl(nameComp, tool);
	                }

	                if (typeComp.equals("Date")) {
	                  component = new DateControl(nameComp, tool);
	                }

	                // Static and Button take their title from the Value of the PropertyList
	                // Property whose Name is Label.
	                if (typeComp.equals("Static")) {
	                  e_PropertyList = e_Component.openContentElementByName("PropertyList");
	                  String titleString = e_PropertyList.openContentElementByNameAndAttribute("Property", "Name", "Label").openAttribute("Value");

	                  component = new Static(nameComp, tool, titleString);
	                }

	                if (typeComp.equals("Image")) {
	                  component = new Image(nameComp, tool);
	                }

	                if (typeComp.equals("Menu")) {
	                  component = new Menu(nameComp, tool, e_Component.getElement());
	                }

	                if (typeComp.equals("Diagram")) {
	                  component = new Diagram(nameComp, tool);
	                }

	                if (typeComp.equals("Button")) {

	                  e_PropertyList = e_Component.openContentElementByName("PropertyList");
	                  String titleString = e_PropertyList.openContentElementByNameAndAttribute("Property", "Name", "Label").openAttribute("Value");
	                  // The Code element, when present, is wrapped as JamCode and passed to the
	                  // button.
	                  Element cde = e_Component.openContentElementByName("Code").getElement();
	                  JamCode code = null;
	                  if (cde != null) {
	                    code = new JamCode(cde);
	                  }

	                  // Look for Function: 0 - plain button, 1 - check box, 2 - radio box

	                  int bfc = 0;

	                  // Function CheckBox gives 1 and RadioBox gives 2; a missing attribute or any
	                  // other value keeps the plain button code 0.
	                  if (e_Component.hasAttribute("Function")) {
	                    String bFun = e_Component.openAttribute("Function");
	                    if (bFun.equals("CheckBox")) {
	                      bfc = 1;
	                    }

	                    if (bFun.equals("RadioBox")) {
	                      bfc = 2;
	                    }
	                  }

	                  component = new Button(nameComp, tool, titleString, bfc, code);
	                }
	                // --
	                if (typeComp.equals("TextList")) {

	                  // Items are the text of each Item child, in document order.
	                  List itemList = new ArrayList();

	                  ElementEnum elEnum = e_Component.openContentElementEnumByName("Item");

	                  while (elEnum.hasMore()) {
	                    itemList.add(elEnum.openNext().getFirstChild().getNodeValue());
	                  }

	                  component = new TextList(nameComp, tool, itemList);

	                }


	                if (typeComp.equals("ComboBox")) {
	                  boolean sorted;

	                  // Sorted counts as on when the attribute exists and is not "0"; for example,
	                  // Sorted="name" turns sorting on.
	                  if (e_Component.hasAttribute("Sorted")) {
	                    sorted = !e_Component.openAttribute("Sorted").equals("0");
	                  } else {
	                    sorted = false;
	                  }

	                  // The raw Sorted value is also passed to the combo box as its sort function.
	                  String sortFunction = e_Component.openAttribute("Sorted");

	                  component = new ComboBox(nameComp, tool, sorted, sortFunction);

	                  // Add items

	                  if (e_Component.contentElementWithNameExists("Values")) {
	                    ElementWrapper temp_EW = e_Component.openContentElementByName("Values");

	                    ElementEnum valuesEnum = temp_EW.openContentElementEnumByName("Value");

	                    while (valuesEnum.hasMore()) {
	                      String itemLabel = valuesEnum.openNext().getAttribute("Label");
	                      ((ComboBox) component).addItem(itemLabel);
	                    }
	                  }

	                  // Default value if any (this element is set)

	                  if (e_Component.contentElementWithNameExists("DefaultValue")) {

	                    // The default value is the Label attribute of the DefaultValue element,
	                    // set after all items have been added.
	                    String str = e_Component.openContentElementByName("DefaultValue").openAttribute("Label");

	                    ((ComboBox)component).setDefaultValue(str);

	                  }
	                }

	                // Same Sorted rule as for ComboBox, but no items or default value are read.
	                if (typeComp.equals("ListBox")) {
	                  boolean sorted;

	                  if (e_Component.hasAttribute("Sorted")) {
	                    sorted = !e_Component.openAttribute("Sorted").equals("0");
	                  } else {
	                    sorted = false;
	                  }

	                  String sortFunction = e_Component.openAttribute("Sorted");

	                  component = new ListBox(nameComp, tool, sorted, sortFunction);
	                }

	                if (typeComp.equals("TreeList")) {
	                  component = new TreeList(nameComp, tool);
	                }

	                if (typeComp.equals("RecordSetEngine")) {
	                  component = new RecordSetEngine(nameComp, tool);
	                }


	                if (typeComp.equals("Timer")) {
	                  // Interval must be an integer; Integer.parseInt throws NumberFormatException
	                  // otherwise.
	                  int interval = Integer.parseInt(e_Component.openAttribute("Interval"));
	                  component = new Timer(nameComp, tool, interval);
	                }

	                if (typeComp.equals("DataModelGlue")) {

	                  // The connected component's name comes from the first Connection under
	                  // ComponentConnections.
	                  String oc = e_Component.openContentElementByName("ComponentConnections").openContentElementByName("Connection").openAttribute("Name");

	                  component = new DataModelGlue(nameComp, tool, oc);
	                }


	                if (typeComp.equals("DataViewer")) {

	                  // The view definition is the DataViewerView element inside the PropertyValue
	                  // of the Property named Views.
	                  Element oc = e_Component.openContentElementByName("PropertyList").openContentElementByNameAndAttribute("Property", "Name", "Views").
	                      openContentElementByName("PropertyValue").openContentElementByName("DataViewerView").getElement();

	                  String ovc = e_Component.openContentElementByName("ComponentConnections").openContentElementByName("Connection").openAttribute("Name");

	                  component = new DataViewer(nameComp, tool, oc, ovc);

	                  // Only Single, Interval and Multiple change the selection mode; any other
	                  // value leaves the viewer's default.
	                  String sc = e_Component.openAttribute("SelectionMode");
	                  if (sc != null) {
	                    if (sc.equals("Single")) {
	                      ((DataViewer) component).setSelectionMode(DataViewer.SINGLE);
	                    } else if (sc.equals("Interval")) {
	                      ((DataViewer) component).setSelectionMode(DataViewer.INTERVAL);
	                    } else if (sc.equals("Multiple")) {
	                      ((DataViewer) component).setSelectionMode(DataViewer.MULTIPLE);
	                    }
	                  }
	                }

	                // Loads the class named by the Class property as the script dispatch and makes
	                // the new ScriptHost the tool's delegate component.
	                if (typeComp.equals("ScriptHost")) {


	                  String className;

	                  className = e_Component.openContentElementByName("PropertyList").openContentElementByNameAndAttribute("Property", "Name", "Class").openAttribute("Value");

	                  try {
	                    // When the class cannot be loaded or instantiated, only a message is
	                    // logged; the component stays null and the tool gets no delegate.
	                    Dispatch dis = DispatchLoader.loadDispatch(className);
	                    dis.setTool(tool);

	                    component = new ScriptHost(nameComp, tool, dis);
	                    tool.setDelegateComponent((ScriptHost) component);
	                  } catch (ClassNotFoundException cnfe) {
	                    Misc.err.println("Cannot find class '" + className + "'!");
	                  } catch (InstantiationException ie) {
	                    Misc.err.println("Cannot instantiate class '" + className + "'!");
	                  } catch (IllegalAccessException iae) {
	                    Misc.err.println("Illegal access to class '" + className + "'!");
	                  }
	                }

	                // Width and Height are parsed as integers, so non-numeric values throw
	                // NumberFormatException.
	                if (typeComp.equals("Sheet")) {
	                  int width = Integer.parseInt(e_Component.openAttribute("Width"));
	                  int height = Integer.parseInt(e_Component.openAttribute("Height"));
	                  component = new Sheet(nameComp, tool, width, height);
	                }

	                if(typeComp.equals("ProgressBar")) {
	                  component = new ProgressBar(nameComp, tool);
	                }

	                if(typeComp.equals("Slider")) {
	                  component = new Slider(nameComp, tool);
	                }

	                if(typeComp.equals("RichEdit")) {
	                  component = new RichEdit(nameComp, tool);
	                }
	                
	                if(typeComp.equals("RichEditV2")) {
	                  component = new RichEditV2(nameComp, tool);
	                }

	                if (typeComp.equals("Edit")) {

	                  boolean isMl = false;
	                  boolean isWt = false;
	                  String strContentType = null;
	                  // content type: 1 - plain text, 2 - xml, 3 - strict xml
	                  int contentType = 1;

	                  // Multiline and WrapText are on only when the attribute is exactly "1".
	                  if (e_Component.doesAttributeExist("Multiline") && e_Component.openAttribute("Multiline").equals("1")) {
	                    isMl = true;
	                  }

	                  if (e_Component.doesAttributeExist("WrapText") && e_Component.openAttribute("WrapText").equals("1")) {
	                    isWt = true;
	                  }

	                  if (e_Component.doesAttributeExist("ContentFormat")) {
	                    strContentType = e_Component.openAttribute("ContentFormat");
	                  }

	                  // ContentFormat "xml" gives 2, "strictxml" gives 3, and a missing or other
	                  // value keeps plain text 1.
	                  if (strContentType != null && strContentType.equals("xml")) {
	                    contentType = 2;
	                  }

	                  if (strContentType != null && strContentType.equals("strictxml")) {
	                    contentType = 3;
	                  }
	                  component = new Edit(nameComp, tool, isMl, isWt, contentType);
	                }

	                // Password fields read only the Multiline flag, with the same "1" rule as
	                // Edit.
	                if(typeComp.equals("Password")) {

	                  boolean isMl = false;

	                  if (e_Component.doesAttributeExist("Multiline") && e_Component.openAttribute("Multiline").equals("1")) {
	                    isMl = true;
	                  }

	                  component = new Password(nameComp, tool, isMl);
	                }

	                // Add Layout component which memorises the layout of the tool

	                if (typeComp.equals("Layout")) {

	                  // The layout is the default one only when the Default attribute is exactly
	                  // "1".
	                  boolean deflt = false;

	                  if (e_Component.doesAttributeExist("Default")) {
	                    deflt = e_Component.openAttribute("Default").equals("1");
	                  }

	                  // The layout table is the TABLE element inside the PropertyValue of the
	                  // Property named Layout.
	                  e_PropertyList = e_Component.openContentElementByName("PropertyList");
	                  e_Property = e_PropertyList.openContentElementByNameAndAttribute("Property", "Name", "Layout");

	                  Element layoutTable = e_Property.openContentElementByName("PropertyValue").openContentElementByName("TABLE").getElement();

	                  // Stays null when there is no Assignment property.
	                  HashMap assignment = null;
	                  ElementWrapper e_assignment;
	                  e_Property = e_PropertyList.openContentElementByNameAndAttribute("Property", "Name", "Assignment");

	                  if (e_Property != null) {
	                    e_assignment = e_Property.openContentElementByName("PropertyValue").openContentElementByName("Fields");
	                    ElementEnum esfEnum = e_assignment.openContentElementEnumByName("Field");
	                    assignment = new HashMap();
	                    while (esfEnum.hasMore()) {
	                      Element f = esfEnum.openNext();
	                      String n = f.getAttribute("Name");
	                      // Maps component name to field name; for example, a Field with Name
	                      // "Title" and Component "edTitle" stores "edTitle" → "Title".
	                      assignment.put(f.getAttribute("Component"), n);
	                    }
	                  }
	                  component = new Layout(nameComp, tool, layoutTable, deflt, assignment);
	                }
	                // Entries with an unknown Type or a failed ScriptHost load are dropped here.
	                if (component != null) {
	                  tool.addComponent(component);
	                }
	              }

	              // Call initialize() if Dispatch is in the tool
	              if (tool.doesDelegateComponentExist()) {
	                // Called after the loop, so the script sees every component of the tool when
	                // it initialises.
	                tool.openDelegateComponent().getScriptDispatch().initialize();
	              }
	            }

	        }

	    }

	    // Matches the disable call above; the early return for a null element skips both.
	    CommServices.enable(3);

        Misc.err.println("  Tool '" + tool.getName() + "' has been initialized");

	}

	/**
	 * Processing of deltas for connections to remote servers. Only telespace
	 * invitations so far
	 */
	public void processGeneralDelta(Element e_delta) {

	        // Only SpaceInvitation is handled; any other element name is ignored.
	        if (e_delta.getNodeName().equals("SpaceInvitation")) {
	            String telespaceName = e_delta.getAttribute("Telespace");
	            String inviterName = e_delta.getAttribute("FullName");
	            // The invitation is accepted only if its check code matches the space and inviter names
	            if (!e_delta.getAttribute("CC").equals(Password.etps(telespaceName, inviterName))) {
	                Application.messageBox("The telespace cannot be created", "Security alert", -1, 0);
	                return;
	            }

	            // The delta's ID attribute is used as the inviter's member ID in both InvitedBy
	            // and Members.
	            String telespaceID = e_delta.getAttribute("ID");

	            String confirmationString = "You have been invited to telespace '" + telespaceName + "' by " + inviterName + ".\n" + "Do you want to accept the invitation?";

	            // The space is created only when the dialog returns 0; any other answer drops the
	            // invitation silently.
	            int choice = Application.messageBox(confirmationString, "Invitation", 0, 3);

	            if (choice == 0) {
	                // Builds a Space element in the same layout the constructor reads from .jts
	                // files: Name, FileName and CreatedBy, a Tools list with the tool manager,
	                // InvitedBy and Members.
	                ElementWrapper newTEW = new ElementWrapper(StorageManager.createTemporaryElement("Space", null));

	                newTEW.setAttribute("Name", telespaceName);

	                String fullName = getTelespaceMember().getContact().openVCard().openIdentification().openFullName();

	                // The file name joins the space name and the user's full name with "$"; for
	                // example, "Alpha" and "User One" give "Alpha$User One.jts".
	                String fileName = telespaceName + "$" + fullName + ".jts";

	                // Space names come from the remote delta, so the resulting path is checked to
	                // stay inside the data directory before anything is written.
	                if (!isInDataPath(new File(StorageManager.getDataPath() + fileName))) {
	                    Application.messageBox("The telespace cannot be created", "Cannot create space", -1, 0);
	                    return;
	                }

	                newTEW.setAttribute("FileName", fileName);
	                newTEW.setAttribute("CreatedBy", fullName);

	                // The new space starts with one tool, jpeer.ToolManager, which the last step
	                // of the acceptance relies on.
	                ElementWrapper newTIEW0 = new ElementWrapper(newTEW.createElement("Tools", newTEW));;
	                ElementWrapper newTIEW = new ElementWrapper(newTIEW0.createElement("Tool", newTIEW0));

	                newTIEW.setAttribute("Name", "jpeer.ToolManager");
	                newTIEW.setAttribute("DisplayName", "Tool manager");

	                // Invitation information

	                ElementWrapper newIVW = new ElementWrapper(newTEW.createElement("InvitedBy", newTEW));
	                newIVW.setAttribute("FullName", inviterName);
	                newIVW.setAttribute("ID", telespaceID);

	                // --

	                ElementWrapper newMMW = new ElementWrapper(newTEW.createElement("Members", newTEW));

	                // ActiveMember

	                TelespaceMember telespaceMember = getTelespaceMember(); // New XML member of the current telespace
	                // The member list holds the current user and the inviter, so the constructor's
	                // membership check unlocks this space on the next start.
	                ElementWrapper newMW = new ElementWrapper(newMMW.createElement("Member", newMMW));
	                newMW.setAttributeAsDouble("ID", telespaceMember.getID());

	                newMW.setAttribute("FullName", telespaceMember.getContact().openVCard().openIdentification().openFullName());

	                // the inviting member
	                ElementWrapper newMiMW = new ElementWrapper(newMMW.createElement("Member", newMMW));

	                // The inviter's ID is stored as the delta's raw ID string, while the user's ID
	                // is written as a double.
	                newMiMW.setAttribute("ID", telespaceID);
	                newMiMW.setAttribute("FullName", inviterName);

	                // A write failure is reported, but the space is still created and initialised
	                // in memory below.
	                try {
	                    OutputStream os = new FileOutputStream(StorageManager.getDataPath() + fileName);

	                    Misc.transform(newTEW.getElement(), os);

	                    os.close();
	                } catch (Exception e) {
	                    e.printStackTrace();

	                    Application.messageBox("Cannot write to file.", "Cannot create space", -1, 0);
	                }

	                String nameTelespace = telespaceName; // New telespace
	                // Registered as unlocked, so its deltas are routed to it at once.
	                Telespace est = createTelespace(nameTelespace, newTEW.getElement());

	                // Uses the template map only, because no template database is open at this
	                // point.
	                initSpace(est, newTEW.getElement());

	                // A missing start space or list box only logs an error; the acceptance
	                // continues.
	                try {
	                  ((StartTool)getUITransceiver().getStartTelespace().getToolContainer().openTool("jpeer.StartTool").openDelegateComponent().getScriptDispatch()).getSpacesListBox().addItem(nameTelespace);
	                } catch (NullPointerException e) {
	                  Misc.error("Start space not initiated yet");
	                }

	                // after the dialogue has been accepted, the requested invitation is accepted and
	                // output is composed and transmitted

	                Tool tlm = est.getToolContainer().openTool("jpeer.ToolManager");
	                // Assumes the tool manager has a delegate script; the acceptance is sent by
	                // simulating a click on its SendAcceptationButton.
	                Dispatch dis = tlm.openDelegateComponent().getScriptDispatch();
	                dis.onClick("SendAcceptationButton");
	            }
	        }
	 }

	/**
	 * Returns true only when the file's canonical path lies below the canonical data path; I/O
	 * errors give false.
	 */
	private static boolean isInDataPath(File file) {
	    try {
	        String dataPath = StorageManager.getDataPath();
	        // A null or empty data path is treated as the working directory.
	        String base = new File(dataPath == null || dataPath.length() == 0 ? "." : dataPath).getCanonicalPath();
	        // The trailing separator keeps sibling folders out: with base "/srv/jam/",
	        // "/srv/jam2/x.jts" does not match, and "/srv/jam/../x.jts" resolves to "/srv/x.jts"
	        // and is refused.
	        if (!base.endsWith(File.separator)) {
	            base += File.separator;
	        }
	        return file.getCanonicalPath().startsWith(base);
	    } catch (IOException e) {
	        return false;
	    }
	}

	/**
	 * Needs a UITransceiver to be set; the call is simply passed on to it.
	 */
	public void scheduleCall (ScheduledCall scheduledCall) {
		getUITransceiver().scheduleCall(scheduledCall);
	}

	/**
	 * Removes the name from both maps, so the space becomes invisible to lookups, enumeration and
	 * delta routing.
	 */
	public void removeSpace(String name) {
	    if (allTelespaces.containsKey(name)) {
	        allTelespaces.remove(name);
	    }
	    if (telespaces.containsKey(name)) {
	        telespaces.remove(name);
	    }
	}

	    /**
	     * Creates the attribute map on first use; putting an existing name replaces its value.
	     */
	    public void setAttribute(String name, Object object) {
	        if (attributes == null) {
	            attributes = new HashMap();
	        }
	        attributes.put(name, object);
	    }

	    /**
	     * Returns null both for a missing name and for a name stored with a null value.
	     */
	    public Object getAttribute(String name) {
	        if (attributes != null) {
	            return attributes.get(name);
	        }
	        return null;
	    }

	    /**
	     * A name stored with a null value counts as absent, the same as in getAttribute.
	     */
	    public boolean hasAttribute(String name) {
	        return attributes != null && attributes.get(name) != null;
	    }

	    public void removeAttribute(String name) {
	        if (attributes != null) {
	            attributes.remove(name);
	        }
	    }
	}
