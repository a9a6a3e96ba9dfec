// Stand-in for the Mac OS runtime class com.apple.mrj.MRJApplicationUtils (Apple's MRJ toolkit, not served):
// only the members the project calls. Off a Mac there is no application menu to register with.
package com.apple.mrj;

public class MRJApplicationUtils {
	public static void registerAboutHandler(MRJAboutHandler handler) {
	}

	public static void registerQuitHandler(MRJQuitHandler handler) {
	}
}
