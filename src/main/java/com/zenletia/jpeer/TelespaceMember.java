/*
 * Pairs a member's contact with the Double ID that is compared to skip the local member when
 * deltas are sent.
 */
package com.zenletia.jpeer;

/**
 * The <CODE>TelespaceMember</CODE> class - Jpeer TelespaceMember class
 */
public class TelespaceMember {
	
	Contact contact;
	Double id;

	public TelespaceMember(Contact contact, Double id) {
    	this.contact = contact;
		this.id = id;
	}
	
	public Contact getContact() {
		return contact;
	}

	public Double getID() {
		return id;
	}

}
