package com.zenletia.jamx;

/**
 * monitors incoming data streams and mainly realizes a timeout
 */
public class Dispatcher {
	
	/** sleeping time */
	protected int seconds;
	
	/** timeout rotine */
	protected Runnable inner;
	
	/** true when still active (not deactivated) */
	protected boolean active = true;
	
	/**
	 * creates a timeout monitor
	 * @param seconds sleeping time
	 * @param r timeout routine
	 */
	public static Dispatcher newDispatcher(int seconds, Runnable r) {
		return new Dispatcher(seconds, r);
	}
	
	/**
	 * only utilized by newDispatcher(int,Runnable)
	 * @param sec sleeping time
	 * @param r timeout routine
	 */
	protected Dispatcher(int sec, Runnable r) {
		seconds = sec;
		inner = r;
	}
	
	/**
	 * deactivates the monitor (because data completely received)
	 */
	public void deactivate() {
		// Only suppresses the routine; the sleeping thread still runs to its end.
		active = false;
	}
	
	/**
	 * starts the monitor
	 */
	public void start() {
		(new Thread(new Runnable() {
			public void run() {
				try {
					// e.g. 120 seconds sleeps 120000 ms; the routine runs only if still active.
					Thread.sleep(seconds*1000);
					if (active) {
						inner.run();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		})).start();
	}

	// test code
	public static void main(String[] args) throws InterruptedException {
		// Prints "eingeplant", then "1" after 3 s, then "3" after 8 s; "2" is suppressed by the
		// deactivation at 3 s.
		final Dispatcher d2 = Dispatcher.newDispatcher(5,new Runnable() {
			public void run() {
				System.out.println("2");
			}
		});
		d2.start();
		Dispatcher.newDispatcher(3,new Runnable() {
			public void run() {
				System.out.println("1");
				d2.deactivate();
				
			}
		}).start();
		Dispatcher.newDispatcher(8,new Runnable() {
			public void run() {
				System.out.println("3");
			}
		}).start();
		System.out.println("eingeplant");
		Thread.sleep(10*1000);
	}
}
