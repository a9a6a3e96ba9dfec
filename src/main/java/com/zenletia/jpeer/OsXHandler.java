/*
 * Forwards macOS About, Quit and Preferences callbacks from the MRJ API to the given transceiver.
 */
package com.zenletia.jpeer;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;

public class OsXHandler implements MRJAboutHandler, MRJQuitHandler, MRJPrefsHandler {
	UITransceiver uit;

	public OsXHandler(UITransceiver uit) {
		// The transceiver is stored before registration, so callbacks arriving right away can
		// already forward.
		this.uit = uit;
		// Only the About and Quit handlers are registered here; handlePrefs forwards whenever it
		// is called.
		MRJApplicationUtils.registerAboutHandler(this);
		MRJApplicationUtils.registerQuitHandler(this);
	}

	public void handleAbout() {
		uit.handleAbout();
	}

	public void handleQuit() throws IllegalStateException {
		uit.handleQuit();
	}

	public void handlePrefs() {
		uit.handlePrefs();
	}
}
