/*
 * Walks a Vector of members in order through its Enumeration; openNext casts each element, and
 * calling it past the end throws as nextElement does.
 */
package com.zenletia.jpeer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The <CODE>TelespaceMemberEnum</CODE> class - Jpeer TelespaceMemberEnum class
 */
public class TelespaceMemberEnum {

	Enumeration elements;
	
	public TelespaceMemberEnum(Vector members) {
		elements = members.elements();
	}

	public boolean hasMore() {
		return elements.hasMoreElements();
	}

	public TelespaceMember openNext() {
		return (TelespaceMember)elements.nextElement();
	}

}
