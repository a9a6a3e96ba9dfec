package com.zenletia.jpeer;

class UITransceiver$2 extends Thread
{
	public void run()
	{
		// This thread only logs a trace line. It does no cleanup.
		Misc.trace("Stopping JAM");
	}

}
