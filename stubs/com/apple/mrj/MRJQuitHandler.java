// Stand-in for the Mac OS runtime type com.apple.mrj.MRJQuitHandler (Apple's MRJ toolkit, not served):
// only the member the project calls. Nothing calls it off a Mac.
package com.apple.mrj;

public interface MRJQuitHandler {
	void handleQuit() throws IllegalStateException;
}
