/*
 * Starts the JAM client and keeps its main frame state. main reads jamconf.xml and sets up
 * logging, the data path and translations. It then builds a hidden intro window and either opens a
 * login window or, with a matching autologin.xml entry, logs on at once. Both paths end in
 * logonContinue, which reads the static credentials, host and port, creates a connected
 * Transceiver and wraps it in a UITransceiver, whose init requires a space named "Start space". It
 * links the two, shows that space and may drive the start tool. Instance methods then serve About,
 * Preferences and Quit, and keep a list of scheduled calls.
 */
package com.zenletia.jpeer;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJQuitHandler;
import com.zenletia.jam.TranslationMemory;
import com.zenletia.jpeer.glue.Login;
import com.zenletia.jpeer.glue.StartTool;
import com.zenletia.jpeerx.CodeConverter;

import de.belvotia.util.XmlOptionsPool;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UITransceiver extends JFrame 
{
  public static final String JAM_INFO = VersionInfo.VERSION_INFO + VersionInfo.BUILD_INFO;

  /**
   * Connected transceiver this frame belongs to; the Open space button looks spaces up in it and
   * handleQuit terminates it.
   */
  Transceiver transceiver;

  /**
   * Names of all spaces, filled once by init in the order getSpacesEnum yields them; jspaces
   * displays this model.
   */
  DefaultListModel spaces;
  JList            jspaces;

  // Read only by ContentResizeListener; nothing here sets them.
  JFrame frame;
  JPanel leftPanel;
  JPanel rightPanel;
  
  /**
   * Log-on state shared between the static startup steps: main fills these from autologin.xml or
   * logon fills the first two, and logonContinue reads them. startSpaceName stays null unless an
   * autologin entry has a StartSpace element.
   */
  static String userName = null;
  static String passPhrase = null;
  static String startSpaceName = null;

  /**
   * Set by init and never null afterwards, because init exits the process when the space is
   * missing.
   */
  protected Telespace startSpace;
  protected List      scheduledCalls;

  /**
   * logonContinue reads logonWindow for its login tool and CheckButton; introWindow is shown
   * during log-on and hidden at its end.
   */
  protected static Window logonWindow;
  public    static Window introWindow;

  /**
   * Taken from MsgSyncHost and MsgSyncPort in main and used when logonContinue builds the
   * connected Transceiver.
   */
  protected static String host;
  protected static int    port;

  public static Thread introThread;

  public Telespace getStartTelespace()
  {
    return startSpace;
  }

  /**
   * The list model and call list are created before init, since init fills spaces.
   */
  public UITransceiver(Transceiver st, boolean showStartSpace)
  {
    super("JPeer Transceiver");
    
    spaces = new DefaultListModel();
    
    scheduledCalls = new ArrayList();

    transceiver = st;

    init(st, showStartSpace);
  }
  
  /**
   * Builds the space list over an Open space button in a two-row GridBagLayout. The button shows
   * the selected space, does nothing with no selection, and logs an error when the transceiver has
   * no space of that name.
   */
  JPanel createPanel()
  {
    JPanel panel = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    panel.setLayout(gbl);
    JScrollPane  spane;
    JButton      button;
    
    jspaces = new JList(spaces);
    jspaces.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    spane = new JScrollPane(jspaces);
    
    button = new JButton("Open space");
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          String spaceName;
          Telespace telespace;
          
          int i = jspaces.getSelectedIndex();
          if (i == -1)
            return;
          
          spaceName = (String)spaces.elementAt(i);
          
          telespace = transceiver.getTelespace(spaceName);
          if (telespace == null)
          {
            Misc.err.println("Telespace not found");
            return;
          }
          
          telespace.show();
        }
      }
    );

    gbc.gridy = 0;
    gbc.gridx = 0;
    gbl.setConstraints(spane, gbc);
    panel.add(spane);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbl.setConstraints(button, gbc);
    panel.add(button);
    
    return panel;
  }

  /**
   * Copies every space name from the transceiver, then looks up the space named exactly "Start
   * space"; without it the process exits with status 1.
   */
  void init(Transceiver st, boolean showStartSpace)
  {
    BSTREnum enums;
    String spaceName;

    enums = st.getSpacesEnum();
    while (enums.hasMore())
    {
      spaceName = enums.openNext();
      spaces.addElement(spaceName);
    }
    
    startSpace = st.getTelespace("Start space");

    if (startSpace == null)
    {
      Misc.err.println("Cannot find telespace 'Start space'!");
      System.exit(1);
    }

    startSpace.setStartSpace(true);
  }

  /**
   * Stores the credentials where logonContinue reads them; logonWindow must already hold a login
   * window, since logonContinue reads its tool.
   */
  public static void logon(String uName, String pPhrase)
  {
    userName = uName;
    passPhrase = pPhrase;
    logonContinue();
  }

  public static void startAgain()
  {
    // main only asks that there be arguments.
    main(new String[] { "restart" });
  }

  public static void main(String[] args)
  {
    if (args.length == 0)
    {
      Application.messageBox("Please use \'" + "jamlaunch.jar" + "\' to start JAM.", "Alert", -1, 1);
      System.exit(1);
    }

    final String javaVersion = System.getProperty("java.version");
    final String osName = System.getProperty("os.name");

    // These apple.* properties are set before any window is created in this method.
    System.setProperty("apple.awt.antialiasing", "true");
    System.setProperty("apple.awt.showGrowBox", "true");
    System.setProperty("apple.laf.useScreenMenuBar", "true");
    System.setProperty("com.apple.macos.smallTabs", "true");

    XmlOptionsPool optionsPool = new XmlOptionsPool(new File("jamconf.xml"), "JamInit");

    host = optionsPool.getOption("MsgSyncHost");
    // MsgSyncPort must be present and numeric, otherwise parseInt throws and startup stops here.
    port = Integer.parseInt(optionsPool.getOption("MsgSyncPort"));

    String outputFile = optionsPool.getOption("LogFile");
    String errorFile = optionsPool.getOption("LogErrFile");
    if (outputFile != null)
      Misc.setOutputFile(outputFile);
    if (errorFile != null)
      Misc.setErrorFile(errorFile);

    Misc.out.println((new CodeConverter(JAM_INFO, 1, 4)).toString());

    String toOpen = optionsPool.getOption("Console");
    Misc.setConsole(toOpen);

    // The data path falls back to data/, but dataDir keeps the raw option. Without a DataDir entry
    // it is null, and no autologin User can match, since equals(null) is false.
    String dataDirFromConf = optionsPool.getOption("DataDir");
    if (dataDirFromConf != null)
      StorageManager.setDataPath(dataDirFromConf);
    else
      StorageManager.setDataPath("data/");
    String dataDir = dataDirFromConf;

    // get screen size
    GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    GraphicsConfiguration gc = gd.getDefaultConfiguration();
    // The screen bounds centre the windows. The intro window (500x220) sits at half width minus
    // 250 and half height minus 110, so on a 1024x768 screen at (262, 274); the login window
    // (250x140) uses 125 and 70. The intro window is built hidden and shown by logonContinue.
    Rectangle screenBounds = gc.getBounds();

    // load translation file
    try
    {
      // A missing Language option makes equals throw; the catch swallows that and any load
      // failure, so startup goes on without a loaded translation file.
      String language = optionsPool.getOption("Language");
      Misc.err.println("Language version: " + language);
      // The oesterreichisch setting loads the deutsch translation.
      if (language.equals("oesterreichisch"))
      {
        language = "deutsch";
      }
      TranslationMemory.load(language);
    }
    catch (Exception e)
    {
    }

    // getMonth counts from 0. Once getYear reaches 106, any month after January ends the program
    // with status 1, and January only shows a warning.
    Date dat = new Date();
    int jahr = dat.getYear();
    int mon = dat.getMonth();
    if (jahr >= 106)
    {
      if (mon > 0)
      {
        Application.messageBox("Internal error (TE).", "Internal error", -1, 0);
        System.exit(1);
      }
      else
        Application.messageBox("Internal error (TE).", "Warning", -1, 2);
    }

    // Warns for any 1.3 runtime and for 1.4 on Windows; startup continues either way.
    if ((javaVersion.startsWith("1.3")) || ((osName.startsWith("Windows")) && (javaVersion.startsWith("1.4"))))
    {
      Application.messageBox("We recommend you to use a newer version of the JVM.", "Warning", -1, 2);
    }

    // show intro window
    introWindow = new UIWindow("jam.IntroWindow",
      TranslationMemory.translate("Loading JAM"), null, new Transceiver(),
      (int)screenBounds.getWidth()/2 - 250, (int)screenBounds.getHeight()/2 - 110, 500, 220, 0.75, false);

    // check for autologin
    boolean doAutologin = false;
    // autologin.xml is used only if it is a regular file. The first User whose Data attribute
    // equals dataDir supplies the name and password, so its Name and Password children with text
    // are required.
    File file = new File("autologin.xml");
    if (file.isFile())
    {
      try
      {
        Document autologin = Misc.parseDocument(new FileInputStream("autologin.xml"));
        NodeList u = autologin.getElementsByTagName("User");
        int numUsers = u.getLength();
        for (int i=0; i<numUsers; i++)
        {
          Element user = (Element)u.item(i);
          if (user.getAttribute("Data").equals(dataDir))
          {
            Element uName = (Element)user.getElementsByTagName("Name").item(0);
            Element pPhrase = (Element)user.getElementsByTagName("Password").item(0);
            userName = uName.getFirstChild().getNodeValue();
            passPhrase = pPhrase.getFirstChild().getNodeValue();

          	// StartSpace is optional: when it is absent, item(0) is null, the NullPointerException
          	// is swallowed and startSpaceName stays null.
          	try
          	{
          	  Element sSName = (Element)user.getElementsByTagName("StartSpace").item(0);
          	  startSpaceName = sSName.getFirstChild().getNodeValue();
          	}
          	catch (NullPointerException npe)
          	{
          	}

            doAutologin = true;
            break;
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // Only logs; no credentials have been set yet, so the login window opens below.
        Misc.error("Error during autologin");
      }
    }

    // Autologin still builds a login window, because logonContinue reads its tool and CheckButton
    // and then hides it.
    if (doAutologin)
    {
      // open login window
      logonWindow = new UIWindow("jpeer.Login", "Log on", null, new Transceiver(),
        (int)screenBounds.getWidth()/2 - 125, (int)screenBounds.getHeight()/2 - 70, 250, 140, 0.75);
    }

    // open login window
    if (userName == null)
    {
      // Without credentials the user logs on through this window.
      logonWindow = new UIWindow("jpeer.Login", "Log on", null, new Transceiver(),
                                 (int)screenBounds.getWidth()/2 - 125, (int)screenBounds.getHeight()/2 - 70, 250, 140, 0.75);
    }
    else
    {
      // Credentials from autologin go straight to logon without user input.
      logon(userName, passPhrase);
    }
  }

  /**
   * Passes the Mac About and Quit callbacks on to the given UITransceiver.
   */
  public static class OsXHandler implements MRJAboutHandler, MRJQuitHandler
  {
    UITransceiver uit;

    public OsXHandler(UITransceiver uit)
    {
      this.uit = uit;
    }

    public void handleAbout()
    {
      uit.handleAbout();
    }

    public void handleQuit()
      throws java.lang.IllegalStateException
    {
      uit.handleQuit();
    }
  }

  /**
   * Finishes log-on from the static state: hides the login window, shows the intro window,
   * connects a new Transceiver with userName, passPhrase, host and port, builds the UITransceiver,
   * shows the start space and finally hides the intro window.
   */
  protected static void logonContinue()
  {
    Window loginWindow = logonWindow;

    // Failure to reach the login tool's script dispatch is only logged.
    try
    {
      Login login = (Login)(((loginWindow.getTool().openDelegateComponent()).getScriptDispatch()));
    }
    catch (Exception e)
    {
      Misc.err.println("Cannot get glue for the login tool");
    }

    // The window is only hidden, because its CheckButton is read below. A login window opened
    // standalone (Window.main) comes without the windows that main keeps.
    if (loginWindow != null)
      loginWindow.setVisible(false);
    if (introWindow != null)
      introWindow.setVisible(true);

    // log on
    Transceiver startT = new Transceiver(userName, passPhrase, host, port, true, null);

    // show start space
    boolean showIntro = ((Button)(loginWindow.getTool().getComponentContainer().openComponentByName("CheckButton"))).isChecked() && (startSpaceName==null);

    // showIntro is true only when the CheckButton is checked and no start space was named; for
    // example, checked with a StartSpace given yields false.
    UITransceiver uit = new UITransceiver(startT, showIntro);

    // mrj.version is set only by the Mac runtime; the handler is built just there, and any failure
    // is logged.
    if (System.getProperty("mrj.version") != null)
    {
      try
      {
        OsXHandler osxHandler = new OsXHandler(uit);
      }
      catch (Exception e)
      {
        Misc.err.println("no OS X optimization");
      }

    }

    // Window.createMenu builds no menu bar while the transceiver's getUITransceiver() is null, so
    // this link is set before the start space is shown.
    startT.setUITransceiver(uit);
    uit.startSpace.show(showIntro);

    // open start tool
    if (!showIntro || (startSpaceName != null))
    {
      ((StartTool)(uit.startSpace.getToolContainer().openTool("jpeer.StartTool").openDelegateComponent().getScriptDispatch())).onClick("StandByButton");
    }

    // A non-null startSpaceName forces showIntro to false, so the StandByButton click above has
    // already run; this then opens the named space through the same start tool.
    if (startSpaceName != null)
    {
    	((StartTool)(uit.startSpace.getToolContainer().openTool("jpeer.StartTool").openDelegateComponent().getScriptDispatch())).openSpace(startSpaceName);
    }
    
    introWindow.setVisible(false);
  }

  /**
   * Ends the transceiver before exiting with status 0.
   */
  public void handleQuit()
    throws java.lang.IllegalStateException
  {
    transceiver.terminate();

    // stop JAM
    System.exit(0);
  }

  /**
   * Shows the start space, selects its tab titled with the translated "Start tool" and switches
   * the start tool to AboutLayout; handlePrefs does the same with PrefsLayout. Because the tab is
   * found by its translated title, the lookup depends on the loaded translation.
   */
  public void handleAbout()
  {
    Telespace startTelespace = getStartTelespace();
    startTelespace.show();

    UITelespace uitel = startTelespace.getUITelespace();
    uitel.tabbed.setSelectedIndex(uitel.tabbed.indexOfTab(TranslationMemory.translate("Start tool")));

    startTelespace.getToolContainer().openTool("jpeer.StartTool").setLayout("AboutLayout");
  }

  public void handlePrefs()
  {
    Telespace startTelespace = getStartTelespace();
    startTelespace.show();

    UITelespace uitel = startTelespace.getUITelespace();
    uitel.tabbed.setSelectedIndex(uitel.tabbed.indexOfTab(TranslationMemory.translate("Start tool")));

    startTelespace.getToolContainer().openTool("jpeer.StartTool").setLayout("PrefsLayout");
  }

  protected static void setLookAndFeel(String laf)
  {
  }

  /**
   * Locks on the list itself; getScheduledCalls hands out this same live list, not a copy.
   */
  public void scheduleCall(ScheduledCall sc)
  {
    synchronized (scheduledCalls)
    {
      scheduledCalls.add(sc);
    }
  }

  public List getScheduledCalls()
  {
    return scheduledCalls;
  }

  public void clearScheduledCalls()
  {
    scheduledCalls.clear();
  }

  /**
   * When run, it only writes a trace line.
   */
  static class StopTraceThread extends Thread
  {
    public void run()
    {
      Misc.trace("Stopping JAM");
    }

  }

  /**
   * Reads frame, leftPanel and rightPanel of the given UITransceiver on each resize. With exactly
   * one component in the content pane it does nothing; otherwise it prints the pane size to
   * standard output.
   */
  static class ContentResizeListener extends ComponentAdapter
  {
    private final UITransceiver uiTransceiver;

    ContentResizeListener(UITransceiver uiTransceiver)
    {
      this.uiTransceiver = uiTransceiver;
    }

    public void componentResized(ComponentEvent e)
    {
      Container contentPane = uiTransceiver.frame.getContentPane();
      if(contentPane.getComponentCount() == 1)
      {
      } else
      {
        Dimension paneSize = contentPane.getSize();
        System.out.println("Top: " + paneSize.getWidth() + " " + paneSize.getHeight());
        Dimension panelSize = uiTransceiver.leftPanel.getSize(null);
        Dimension newSize = new Dimension((int)paneSize.getWidth(), (int)paneSize.getHeight());
        panelSize = uiTransceiver.rightPanel.getSize(null);
      }
    }

  }
}
