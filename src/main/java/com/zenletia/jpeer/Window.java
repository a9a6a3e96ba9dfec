package com.zenletia.jpeer;

import apple.awt.CWindow;

import com.zenletia.jam.TranslationMemory;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.w3c.dom.Element;

/**
 * This Window serves as a base class for the visible window used to
 * display JPeer tools.
 *
 */
public class Window extends JFrame implements TransceiverObject
{
  public Transceiver getTransceiver() { return transceiver; }
  
  /**
   * Replaces the whole content pane, dropping the GridLayout pane the constructor set up.
   */
  void setLayout(JPanel panel)
  {
      setContentPane(panel);
    
    panel.repaint();
  }

	protected Tool tool;
	protected Transceiver transceiver;

	/**
	 * Create a Window without specifying a width or a height.
	 * The size of the window will be chosen to exactly contain the
	 * tool specified.
	 *
	 * @param toolName the name of the tool to be instantiated.
	 * @param windowTitle the title of this window.
	 * @param dispatcher the parent dispatch of the tool. May be null;
	 * @param transceiverIn the transceiver that this tool will be
	 *       connected to.
	 * @param assignedX x component of the upper left corner of the window.
	 * @param assignedY y component of the upper left corner of the window.
	 */
  public Window(String toolName, String windowTitle, Dispatch dispatcher, Transceiver transceiverIn, int assignedX, int assignedY)
	{
    // Width and height 0 make the full constructor call pack() instead of setSize.
    this(toolName, windowTitle, dispatcher, transceiverIn, assignedX, assignedY, 0, 0);
	}

	/**
	 * Create a Window with the specified width and height.
	 * The window contents will stretch to fill this size.
	 *
	 * @param toolName the name of the tool to be instantiated.
	 * @param windowTitle the title of this window.
	 * @param dispatcher the parent dispatch of the tool. May be null;
	 * @param transceiver the transceiver that this tool will be
	 *       connected to.
	 * @param assignedX x component of the upper left corner of the window.
	 * @param assignedY y component of the upper left corner of the window.
	 * @param assignedWidth the window width in pixels.
	 * @param assignedHeight the window height in pixels.
	 */
  public Window(String toolName, String windowTitle, Dispatch dispatcher, Transceiver transceiver, int assignedX, int assignedY, int assignedWidth, int assignedHeight)
  {
    // Defaults opacity to 1.
    this(toolName, windowTitle, dispatcher, transceiver, assignedX, assignedY, assignedWidth, assignedHeight, 1);
  }
  
	/**
	 * Create a Window with the specified width and height and the specified
	 * opacity.
	 * The window contents will stretch to fill this size.
	 *
	 * @param toolName the name of the tool to be instantiated.
	 * @param windowTitle the title of this window.
	 * @param dispatcher the parent dispatch of the tool. May be null;
	 * @param transceiver the transceiver that this tool will be
	 *       connected to.
	 * @param assignedX x component of the upper left corner of the window.
	 * @param assignedY y component of the upper left corner of the window.
	 * @param assignedWidth the window width in pixels.
	 * @param assignedHeight the window height in pixels.
	 * @param opacity the alpha of the window - a double between 0 and 1
	 */
  public Window(String toolName, String windowTitle, Dispatch dispatcher, Transceiver transceiver, int assignedX, int assignedY, int assignedWidth, int assignedHeight, double opacity)
  {
    // Defaults to a window that is shown at once.
    this(toolName, windowTitle, dispatcher, transceiver, assignedX, assignedY, assignedWidth, assignedHeight, opacity, true);
  }

	public Window(String toolName, String windowTitle, Dispatch dispatcher, Transceiver transceiverIn, int assignedX, int assignedY, int assignedWidth, int assignedHeight, double opacity, boolean isVisible)
	{
  	super(TranslationMemory.translate(windowTitle));
  	
  	// The icon is read from the data path, so StorageManager.setDataPath must run before the first
  	// window is built.
  	setIconImage((new javax.swing.ImageIcon(StorageManager.getDataPath() + "images/jamicon.gif")).getImage());

		transceiver = transceiverIn;
		
    // Every window needs the templates database, so without it the program exits.
    if (!StorageManager.databaseExists("templates.jpd"))
    {
      System.err.println("Templates database not found!");
      Application.messageBox("Templates database not found.", "Error", Application.OK, Application.ERROR);
      System.exit(1);
    }
    Database archive = StorageManager.openDatabase("templates.jpd");
    XMLDocument doc;
    Element toolElement;

    // A tool missing from the archive is taken from the transceiver's template map. If it is in
    // neither place, the program exits. A null toolElement below means the archive holds the
    // document.
    if (!archive.documentExists(toolName))
    {
      toolElement = (Element)(transceiver.getTemplatesMap().get(toolName));
      if (toolElement == null)
      {
        System.err.println("Tool document not found!");
        System.exit(1);
      }
    }
    else
      toolElement = null;

		// create a tool
		tool = new Tool(toolName, toolName, null, this);
    if (toolElement == null)
    {
      doc = archive.openXMLDocument(toolName);
      transceiver.initToolImmediately(tool, doc.openRootElement());
    }
    else
    	transceiver.initToolImmediately(tool, toolElement);
		
		// The parent dispatch may be null, as for the login and intro windows.
		tool.setParentDispatch(dispatcher);
	
		UITool utool = new UITool(tool);
		tool.setUITool(utool);
		utool.setWindow(this);
	
		// listen to window close events (to mimik terminate for utools) 
    addWindowListener(
      new WindowAdapter()
      {
        // Closing runs the tool's terminate. The frame itself is only hidden, the JFrame default.
        public void windowClosing(WindowEvent e)
        {
          if (tool.doesDelegateComponentExist()) {
            tool.openDelegateComponent().getScriptDispatch().terminate();
          }
        }
      }
    );

		// initializes utool 
		JPanel panel = utool.getPanel();

		// A 1x1 GridLayout makes the tool panel fill the whole content pane.
		getContentPane().setLayout(new GridLayout(1,1));
		getContentPane().add(panel);
		// A width or height of 0 sizes the window to the panel. Otherwise the given size is used
		// and the contents stretch.
		if ((assignedWidth == 0) || (assignedHeight == 0))
			pack();
		else
			setSize(new java.awt.Dimension(assignedWidth, assignedHeight));
		
		setLocation(assignedX, assignedY);
		
		// The menu is built after sizing but before the window is shown.
		createMenu();

		if (isVisible)
			setVisible(true);

    // The script dispatch is initialised only after the window is laid out and, if requested,
    // visible.
    if (tool.doesDelegateComponentExist()) 
    {
      Dispatch disp = tool.openDelegateComponent().getScriptDispatch();
      disp.initialize();
      disp.onSetUIProperties();
		}

    if ((opacity < 1) && (System.getProperty("mrj.version") != null))
    {
      ComponentPeer peer = getPeer();
      if (peer instanceof CWindow) {
        CWindow window = (CWindow)peer;
        setVisible(true);
      }
    }
	}
	
	/**
	 * Returns the tool in this window.
	 */
	public Tool getTool() { return tool; }
	
	/**
	 * Main method to allow standalone run.
	 *
	 * Start as '<code>java Window toolName [dataPath]</code>'.
	 */
	public static void main(String[] args)
	{
		String toolName;
		
		// Standalone use takes a tool name and an optional data path. Without a name it prints a
		// message and returns.
		if (args.length==0)
		{
			System.err.println("You have to enter a tool name!");
			return;
		}
		
		toolName = args[0];
		if (args.length>=2)
			StorageManager.setDataPath(args[1]);

		Window window = new Window(toolName, toolName + " (standalone)", null, new Transceiver(), 0, 0, 250, 150);
	}
	
	/**
	 * Create menu bar.
	 */
	protected void createMenu()
	{
    Transceiver t = getTransceiver();
    // Windows whose transceiver has no UITransceiver, such as intro and login, get no menu bar.
    if ((t ==null) || (t.getUITransceiver() == null))
      return;
    
		JMenuBar bar;
		Menu menu;
		JMenu jmenu;
		JMenuItem jmenuItem;
		
		menu = tool.getMenu();

		bar = new JMenuBar();
		
		if (menu!=null)
		{
			jmenu = new JMenu(TranslationMemory.translate(menu.getLabel()));

			// Items are wired only when a delegate exists. Otherwise the tool menu is added with
			// no items.
			if (tool.doesDelegateComponentExist())
			{
			  final Dispatch dispatch = tool.openDelegateComponent().getScriptDispatch();

			  for (final Menu.MenuItem item : (Collection<Menu.MenuItem>) menu.getItems())
			  {
			    jmenuItem = new JMenuItem(TranslationMemory.translate(item.getLabel()));
			    jmenuItem.addActionListener(
			      new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                dispatch.onMenuItem(menu.getName(), item.getName());
              }
            }
		      );
			    
			    jmenu.add(jmenuItem);
			  }
			}
			bar.add(jmenu);
		}

		jmenu = new JMenu(TranslationMemory.translate("Control"));
		jmenuItem = new JMenuItem(TranslationMemory.translate("Home"));
		// F11 opens Home from any window with a menu bar.
		jmenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
    jmenuItem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          UITransceiver uit = getTransceiver().getUITransceiver();

          Telespace startTelespace = uit.getStartTelespace();
          startTelespace.show();
          
          UITelespace uitel = startTelespace.getUITelespace();
          uitel.tabbed.setSelectedIndex(uitel.tabbed.indexOfTab(TranslationMemory.translate("Start tool")));

          // The StartTool layout follows the transceiver's remote-off state.
          startTelespace.getToolContainer().openTool("jpeer.StartTool").setLayout(getTransceiver().isRemoteOff()?"RemoteOffLayout":"Layout");
        }
      }
    );
		jmenu.add(jmenuItem);
		bar.add(jmenu);

		setJMenuBar(bar);
	}
}
