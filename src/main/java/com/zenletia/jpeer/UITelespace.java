/*
 * Swing frame for one telespace. The constructor builds a content panel with one tab per tool,
 * centres the frame and optionally shows it, then runs every tool delegate through three setup
 * passes before building the menu bar and icon. Each tab is titled with the translated tool
 * display name, and that title is the key used later to find, replace or remove a tool's panel and
 * to work out the current tool. Several menu actions reach other telespaces through the
 * transceiver, mostly by showing the start telespace and selecting one of its tabs.
 */
package com.zenletia.jpeer;

import apple.awt.CWindow;

import com.zenletia.jam.TranslationMemory;
import com.zenletia.jpeer.glue.StartTool;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.peer.ComponentPeer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class UITelespace extends JFrame
{
	/**
	 * Default frame size in pixels; init centres a frame of this size on the default screen.
	 */
	protected static final int WIDTH = 900, HEIGHT = 700; 			// Telespace Defaults	
	Telespace space;
	JPanel panel;
	/**
	 * Assigned by createPanel during init, so it is null before init runs; TabbedResizeListener
	 * and the menu actions of other telespace frames read it directly.
	 */
	public JTabbedPane tabbed;
	protected float transparency = 1;
	/**
	 * Filled by createMenu with one item per telespace name known to the transceiver, except the
	 * start space.
	 */
	protected JMenu spacesMenu; 


	public JMenu getSpacesMenu() {return spacesMenu;}
	public Telespace getTelespace() {return space;}

	/**
	 * init runs before createMenu, so the tabbed pane exists and every delegate has had its UI
	 * properties, security and interaction set before menu actions are bound to those same
	 * dispatches.
	 */
	public UITelespace(Telespace space, boolean visible, JMenuBar menu) {
		super(TranslationMemory.translate(space.getDisplayName()));
		this.space = space;

		init(space, visible);
		createMenu();
		setDefaultIcon();
	}
	protected void setDefaultIcon()
	{
		// The path is a plain concatenation, so the data path is expected to end with a separator.
		setIconImage(new ImageIcon((StorageManager.getDataPath() + "images/jamicon.gif")).getImage());
	}
	protected void createMenu()
	{

        // On Mac OS X the File menu with Quit and the About item are left out of the bar.
        String os = System.getProperty("os.name");
        boolean isMacOSX = os.equals("Mac OS X");
		
		// Map tools --> JMENUitems
		JMenuBar jmb = new JMenuBar();

		// FILE
		if (!isMacOSX) 
		{
			JMenu file = new JMenu(TranslationMemory.translate("File"));
			if (!isMacOSX)
			{
				JMenuItem quit = new JMenuItem(TranslationMemory.translate("Quit"));
				quit.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {										
							// Stops this telespace's transceiver first, then exits the process
							// with status zero.
							space.getTransceiver().terminate();
							System.exit(0);
						}
				});
				file.add(quit);
			}
			jmb.add(file);
		}
		
		// TELESPACE
		JMenu telespace = new JMenu(TranslationMemory.translate("Telespace"));		  
		JMenuItem info = new JMenuItem(TranslationMemory.translate("Info"));
		info.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		info.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Application.messageBox(space.shortInfo.text,
												space.shortInfo.title,
                                                JOptionPane.PLAIN_MESSAGE, 
                                                JOptionPane.INFORMATION_MESSAGE);
					}
			});
		telespace.add(info);
		
		JMenuItem hideTelespace = new JMenuItem(TranslationMemory.translate("Hide"));
		// F9 with no modifier. An ordinary telespace hides its frame, but the start telespace is
		// not hidden; its StartTool dispatch handles a click on StandByButton instead.
		hideTelespace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
		hideTelespace.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (!space.isStartTelespace())
						{							
							setVisible(false);
						}
						else // Start Telespace
						{
							// The cast only works when the dispatch of the jpeer.StartTool tool in
							// this telespace is a StartTool.
							StartTool st = (StartTool)space.getToolContainer().openTool("jpeer.StartTool").openDelegateComponent().getScriptDispatch();
							st.onClick("StandByButton");
						}
					}
			});
		telespace.add(hideTelespace);
		jmb.add(telespace);
		
		// TOOLS
		JMenu toolsMenu; 		// Tool's title
		// First tools menu already created 
		toolsMenu = new JMenu(TranslationMemory.translate("Tool"));
		// General info
		JMenuItem toolInfo = new JMenuItem(TranslationMemory.translate("Info"));
		toolInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		toolInfo.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// getCurrentTool matches the selected tab's title against translated tool
					// names to find whose info to show.
					Tool currentTool = getCurrentTool(); 
					Application.messageBox(currentTool.shortInfo.text,
							currentTool.shortInfo.title,
                            JOptionPane.PLAIN_MESSAGE, 
                            JOptionPane.INFORMATION_MESSAGE);
				}
		});
		toolsMenu.add(toolInfo);
		
		jmb.add(toolsMenu);
		JMenu curMenu = toolsMenu;
		
		boolean firstTimeAround = true;
		
		// For all tools in telespace
		boolean isSelected;
		// Each tool that has a Menu and an existing delegate gets a submenu, titled with its
		// translated display name, under the Tool menu after Info; tools lacking either get none.
		ToolEnum tools = getTelespace().getToolContainer().openToolEnum();
		while (tools.hasMore())
		{
			Tool thisTool = tools.openNext();
			// Get Menu info
			final Menu menu = thisTool.getMenu();						
			if (menu == null) continue;
			JMenu thisTitle 
				= new JMenu(TranslationMemory.translate(thisTool.getDisplayName()));	
				
			// Instantiate this tool's main/display 
			if (thisTool.doesDelegateComponentExist())
			{
				final Dispatch script = thisTool.openDelegateComponent().getScriptDispatch();
				
				// Item text is the translated label, but the dispatch receives the untranslated
				// menu name and item name.
				java.util.Iterator menuItems = menu.getItems().iterator();
				Menu.MenuItem menuItem;
				while (menuItems.hasNext())
				{
					
					menuItem = (Menu.MenuItem)menuItems.next();
					JMenuItem thisJMenuItem = new JMenuItem(TranslationMemory.translate(menuItem.getLabel()));
					// A separate final copy is needed for the anonymous listener to capture,
					// because menuItem is reassigned on each pass.
					final Menu.MenuItem finalItem = menuItem;
					thisJMenuItem.addActionListener(
						new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								script.onMenuItem(menu.getName(), finalItem.getName());
							}
					});
					thisTitle.add(thisJMenuItem);
				}
				isSelected = false;
				firstTimeAround = false;
				curMenu.add(thisTitle);
			}					
		}
		
		// CONTROL
		JMenu controlMenu = new JMenu(TranslationMemory.translate("Control"));
		JMenuItem homeItem = new JMenuItem(TranslationMemory.translate("Home"));
		// F11 shows the start telespace, selects its tab titled with the translation of "Start
		// tool", and switches StartTool to RemoteOffLayout when this telespace's transceiver has
		// remote off, otherwise to Layout.
		homeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
		homeItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						Telespace starter = space.getTransceiver().getUITransceiver().getStartTelespace();
						starter.show();
						UITelespace uit = starter.getUITelespace();
						uit.tabbed.setSelectedIndex(uit.tabbed.indexOfTab(TranslationMemory.translate("Start tool")));
						starter.getToolContainer().openTool("jpeer.StartTool").setLayout(
								space.getTransceiver().isRemoteOff() ? "RemoteOffLayout" : "Layout");
					}
		});
		controlMenu.add(homeItem);
		jmb.add(controlMenu);
		
		// TELESPACES
		spacesMenu = new JMenu(TranslationMemory.translate("Telespaces"));
		JMenu spaces = spacesMenu;
		// Telespaces
		jmb.add(spaces);
		
		// The TreeSet sorts the names alphabetically and drops duplicates; the entry named "Start
		// space" is skipped, so it gets no menu item.
		BSTREnum spacesEnum = getTelespace().getTransceiver().getSpacesEnum();			
		SortedSet<String> spaceNames = new TreeSet<String>();
		final String tempStartSpace = "Start space";
		while (spacesEnum.hasMore())
		{
			String spaceName = spacesEnum.openNext();
			if (spaceName.equals(tempStartSpace)) continue;
			spaceNames.add(spaceName);	// Alphabetical order
		}
		for (String sname: spaceNames)
		{
			// Space names are shown as they are, without translation.
			JMenuItem spaceItem = new JMenuItem(sname);
			spaceItem.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The loop variable is effectively final per iteration, so each
							// listener opens the name it was created for.
							openSpace(sname);
						}
			});
			spaces.add(spaceItem);
		}
		
		// HELP	
		JMenu helpMenu = new JMenu(TranslationMemory.translate("Help"));
		JMenuItem docsItem = new JMenuItem(TranslationMemory.translate("JAM Documentation"));
		// F1 shows the start telespace and selects its tab titled with the translation of "Help".
		docsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		docsItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) 
					{
						Telespace starter = space.getTransceiver().getUITransceiver().getStartTelespace();
						starter.show();
						UITelespace uit = starter.getUITelespace();
						uit.tabbed.setSelectedIndex(uit.tabbed.indexOfTab(TranslationMemory.translate("Help")));
					}
		});
		helpMenu.add(docsItem);
		if (!isMacOSX)
		{
			JMenuItem aboutItem = new JMenuItem(TranslationMemory.translate("About JAM"));
			aboutItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					Telespace starter = space.getTransceiver().getUITransceiver().getStartTelespace();
					starter.show();
					UITelespace uit = starter.getUITelespace();
					uit.tabbed.setSelectedIndex(uit.tabbed.indexOfTab(TranslationMemory.translate("Start tool")));
					// Same path as Home, except StartTool is always switched to AboutLayout.
					starter.getToolContainer().openTool("jpeer.StartTool").setLayout("AboutLayout");
				}
			});
			helpMenu.add(aboutItem);
		}
		jmb.add(helpMenu);
		setJMenuBar(jmb);
	}

	/**
	 * Returns the first tool whose translated display name equals the selected tab's title, or
	 * null when none matches. With no tab selected, getSelectedIndex gives -1 and getTitleAt
	 * throws IndexOutOfBoundsException.
	 */
	public Tool getCurrentTool()
	{
		ToolEnum currentTool = space.getToolContainer().openToolEnum();
		while (currentTool.hasMore())
		{
			Tool tool = currentTool.openNext();
			if (TranslationMemory.translate(tool.getDisplayName()).equals(tabbed.getTitleAt(tabbed.getSelectedIndex())))
			{
				return tool;
			}
		}
		return null;
	}
	
	/**
	 * Builds the content pane: a one-cell grid holding the tabbed pane, with one tab per tool in
	 * enumeration order. Each tab shows the panel of a new UITool, which registers itself with its
	 * tool. The tabbed field is assigned here as a side effect.
	 */
	JPanel createPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1,1));
		panel.addComponentListener(new TabbedResizeListener(this));

		tabbed= new JTabbedPane();
		// For all tools in telespace
		ToolEnum currentTool = space.getToolContainer().openToolEnum();
		while (currentTool.hasMore())
		{
			final Tool tool = currentTool.openNext();
			UITool uiTool = new UITool(tool);
			tabbed.addTab(TranslationMemory.translate(tool.getDisplayName()), uiTool.getPanel());
		}
		panel.add(tabbed);
		return panel;
	}
	
	/**
	 * Swaps the component shown in the tab titled with the translated tool name. UITool.setLayout
	 * calls this for tools that belong to a telespace. An unknown name makes indexOfTab return -1,
	 * and setComponentAt then throws IndexOutOfBoundsException.
	 */
	void setLayout(String toolName, JPanel panel)
	{
		int toolIndex = tabbed.indexOfTab(TranslationMemory.translate(toolName));
		tabbed.setComponentAt(toolIndex, panel);
		panel.repaint();
	}
	
	/**
	 * Content pane and closing listener are installed before sizing and showing, so the frame
	 * never appears without its tabs.
	 */
	void init(Telespace space, boolean visible)
	{
		setContentPane(createPanel());
		addWindowListener(new TelespaceClosingListener(this));

		
		setSize(new Dimension(
				WIDTH,
				HEIGHT));
		Rectangle bounds = GraphicsEnvironment.
				getLocalGraphicsEnvironment().
				getDefaultScreenDevice().
				getDefaultConfiguration().getBounds();
		
		// Centres on the default screen. On a 1920 by 1080 screen, the 900 by 700 frame goes to
		// (960 - 450, 540 - 350) = (510, 190).
		setLocation(
				(int)bounds.getWidth()/2 - getWidth()/2,
				(int)bounds.getHeight()/2 - getHeight()/2);	

		// The frame is shown before the delegates are configured, so a visible frame appears
		// before onSetUIProperties runs.
		setVisible(visible);	

		// For all tools in telespace
		ToolEnum tools = space.getToolContainer().openToolEnum();
		// Separate passes: every delegate gets onSetUIProperties before any gets onSetSecurity,
		// and all have security set before any gets onSetInteraction. So each stage has finished
		// for all tools when the next begins.
		ArrayList<Dispatch> delegates = new  ArrayList<Dispatch>();
		while (tools.hasMore())
		{
			Tool tool = tools.openNext();
			Misc.err.println("Calling delegate of " + tool.getName());
			
			// Set UI Properties
			if (tool.doesDelegateComponentExist()) 
			{
				Dispatch temp = tool.openDelegateComponent().getScriptDispatch();
				temp.onSetUIProperties();
				delegates.add(temp);
			}
		}
		// Set security
		Iterator iter = delegates.iterator();
		while (iter.hasNext())
		{
			Dispatch thisDispatch = (Dispatch)iter.next();
			// Each delegate receives its own new SecurityContext.
			thisDispatch.onSetSecurity(new SecurityContext());
		}

		// Set interactions
		iter = delegates.iterator();
		while (iter.hasNext())
		{
			Dispatch thisDispatch = (Dispatch)iter.next();
			// Each InteractionContext is built for the tool that owns the dispatch.
			thisDispatch.onSetInteraction (new InteractionContext(thisDispatch.getTool()));
		}
	}
	
	public void setTransparency(double alpha)
	{
		if (System.getProperty("mrj.version") != null) // Only on Macintosh
			if (isVisible())
			{
				ComponentPeer peer = getPeer();
				if (peer instanceof CWindow)
				{
					CWindow cwindow = ((CWindow)peer);
					System.err.println("Not implemented (setTransparency)");
					setVisible(true);
				}
			}
	}

	public float getTransparency()
	{
		return transparency;
	}

	/**
	 * Does nothing for a null name or when the transceiver has remote off. Otherwise it shows the
	 * named telespace, or reports through Misc.error when the transceiver has none by that name.
	 */
	protected void openSpace(String spaceName)
	{
		if (spaceName == null)
		{
			return;
		}
		if (space.getTransceiver().isRemoteOff()) 
			return;
		Telespace target = space.getTransceiver().getTelespace(spaceName);
		if (target == null)
			Misc.error("Telespace '" + spaceName + "' does not exist!");
		else
			target.show();
	}


	/**
	 * Appends a tab built the same way as in createPanel; the menu bar is built once and gets no
	 * entry for this tool.
	 */
	public void addTool(Tool tool)
	{
		tabbed.addTab(TranslationMemory.translate(tool.getDisplayName()), new UITool(tool).getPanel());
	}
	/**
	 * Takes the untranslated display name and translates it to find the tab; an unknown name is
	 * ignored.
	 */
	public void removeTool(String tool)
	{
		int index = tabbed.indexOfTab(TranslationMemory.translate(tool));
		if (index != -1) tabbed.remove(index);
	}
}
