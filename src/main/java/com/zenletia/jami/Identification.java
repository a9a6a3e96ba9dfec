/*
 * Declares read access to five name strings: full, short, first, middle and last.
 */
package com.zenletia.jami;

public interface Identification {
	public String getFullName();
	public String getShortName();
	public String getFirstName();
	public String getMiddleName();
	public String getLastName();
}
