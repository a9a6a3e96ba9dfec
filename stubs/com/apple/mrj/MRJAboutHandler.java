// Stand-in for the Mac OS runtime type com.apple.mrj.MRJAboutHandler (Apple's MRJ toolkit, not served):
// only the member the project calls. Nothing calls it off a Mac.
package com.apple.mrj;

public interface MRJAboutHandler {
	void handleAbout();
}
