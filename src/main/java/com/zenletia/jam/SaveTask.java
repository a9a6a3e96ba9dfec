/*
 * Timer task that runs all queued saves on each tick; once the save manager is stopped, it cancels
 * its timer and still flushes the queue one last time.
 */
package com.zenletia.jam;

import java.util.Timer;
import java.util.TimerTask;

class SaveTask extends TimerTask
{
	private final Timer timer;
	SaveTask (Timer t) { timer = t; }
	public void run()
	{
		if (SaveManager.stopped) timer.cancel();
		SaveManager.saveAll();
	}
}
