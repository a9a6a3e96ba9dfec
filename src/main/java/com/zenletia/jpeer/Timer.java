package com.zenletia.jpeer;

import java.util.TimerTask;

/*
*	The <CODE>Timer</CODE> class - Jpeer Timer class, which emulates 
*	the interval timer information in the window procedure
*/	
public class Timer extends Component {

	/**
	* Public constructor for Timer
	*
	*/
	public Timer(String name, Tool tool, int milsec) {
		super(name, tool);
		// The first tick is immediate, then one every milsec ms on the java.util.Timer's own
		// thread, not the Swing event thread. milsec must be positive.
		java.util.Timer timer = new java.util.Timer();
		timer.schedule(new TimerHandler(this), 0, milsec);
	}

	static class TimerHandler extends TimerTask {
		Timer timer;

		public TimerHandler(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			Tool tool = timer.getTool();

			// Ticks are ignored while the tool has no delegate; this check may initialize the
			// tool.
			if (tool.doesDelegateComponentExist()) {
				Dispatch dispatch = tool.openDelegateComponent().getScriptDispatch();
				dispatch.onTimer(timer.getName());
			}
		} 
	}

}
