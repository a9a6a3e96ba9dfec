/*
 * Holds the Tool that an interaction runs against; cleanUp and initialize do nothing here.
 */
package com.zenletia.jpeer;

public class InteractionContext extends AbstractContext {
	protected Tool tool;
	public InteractionContext(Tool aTool) {
		super();
		tool = aTool;
	}

	public void cleanUp()  {}
	public void initialize() {}	

	public Tool getTool() {
		return tool;
	}
}
