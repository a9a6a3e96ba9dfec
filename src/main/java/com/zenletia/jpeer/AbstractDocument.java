/*
 * Base for named documents held in a Database: it stores the name and database given at
 * construction, returns them unchanged, and leaves the type code to subclasses through getType.
 */
package com.zenletia.jpeer;

/**
 *
 * Document abstract class.
 *
 */
public abstract class AbstractDocument {
	String name;
	Database database;
	public final int XML = 0;
	public final int Binary = 1;
	public final int Collection = 2;

	public AbstractDocument(String name, Database database) {
		this.name = name;
		this.database = database;
	}

	public String openName() {
		return name;
	}

	public Database openDatabase() {
		return database;
	}
	
	public void delete() {
		
	}
	
	public abstract int getType();
}
