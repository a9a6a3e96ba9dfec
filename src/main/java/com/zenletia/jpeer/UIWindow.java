package com.zenletia.jpeer;

/**
 * This Window serves as a base class for the visible window used to
 * display JPeer tools.
 *
 */
public class UIWindow extends Window
{
	/**
	 * Create a Window without specifying a width or a height.
	 * The size of the window will be chosen to exactly contain the
	 * tool specified.
	 *
	 * @param toolName the name of the tool to be instantiated.
	 * @param windowTitle the title of this window.
	 * @param dispatcher the parent dispatch of the tool. May be null;
	 * @param transceiver the transceiver that this tool will be
	 *       connected to.
	 * @param assignedX x component of the upper left corner of the window.
	 * @param assignedY y component of the upper left corner of the window.
	 */
  public UIWindow(String toolName, String windowTitle, Dispatch dispatcher, Transceiver transceiver, int assignedX, int assignedY)
	{
		// Forwards unchanged to Window. That chain passes width and height as 0, so the window is
		// packed to its tool, with opacity 1, shown at once.
		super(toolName, windowTitle, dispatcher, transceiver, assignedX, assignedY);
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
  public UIWindow(String toolName, String windowTitle, Dispatch dispatcher, Transceiver transceiver, int assignedX, int assignedY, int assignedWidth, int assignedHeight)
	{
		// Forwards unchanged to Window. A width or height of 0 still means pack() instead of the
		// given size. Opacity defaults to 1 and the window is shown.
		super(toolName, windowTitle, dispatcher, transceiver, assignedX, assignedY, assignedWidth, assignedHeight);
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
  public UIWindow(String toolName, String windowTitle, Dispatch dispatcher, Transceiver transceiver, int assignedX, int assignedY, int assignedWidth, int assignedHeight, double opacity)
	{
		// Forwards unchanged to Window, which always shows this window.
		super(toolName, windowTitle, dispatcher, transceiver, assignedX, assignedY, assignedWidth, assignedHeight, opacity);
	}
	
	/**
	 * Create a Window with the specified width and height and the specified
	 * opacity and specify its visibility.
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
	 * @param visible determines whether the window is visible.
	 */
  public UIWindow(String toolName, String windowTitle, Dispatch dispatcher, Transceiver transceiver, int assignedX, int assignedY, int assignedWidth, int assignedHeight, double opacity, boolean visible)
	{
		// Forwards unchanged to Window. With visible false the window stays hidden until a caller
		// shows it.
		super(toolName, windowTitle, dispatcher, transceiver, assignedX, assignedY, assignedWidth, assignedHeight, opacity, visible);
	}
}
