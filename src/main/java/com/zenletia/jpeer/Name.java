/*
 * Holds a personal name as five separate strings (given, family, other, prefix and suffix), set in
 * the constructor and read back through one getter each. No part is checked or combined.
 */
package com.zenletia.jpeer;

public class Name {
	String given;
	String family;
	String other;
	String prefix;
	String suffix;
	public Name(String given, String family, String other, String prefix, String suffix) {
		this.given = given;
		this.family = family;
		this.other = other;
		this.prefix = prefix;
		this.suffix = suffix;
	}
	
	public String getGiven() {
		return given;
	}
	
	public String getFamily() {
		return family;
	}

	public String getOther() {
		return other;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public String getSuffix() {
		return suffix;
	}
}
