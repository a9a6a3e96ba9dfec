/*
 * Base for transactions bound to a RecordSetEngine, offering empty onInit, onActive and onInactive
 * hooks that subclasses may override.
 */
package com.zenletia.jpeer;

/**
 *
 * Transaction abstract class.
 *
 */
public abstract class AbstractTransaction {
	private static final boolean DEBUG = false;
	private RecordSetEngine engine;
	
	public AbstractTransaction(RecordSetEngine engine) {
		this.engine = engine;
	}
	
	public void onInit() {
	}
	
	public void onActive() {
	}
	
	public void onInactive() {
	}
}
