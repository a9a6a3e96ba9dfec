/*
 * Holds a space's members, first filled from the Member children of the Members element and later
 * extended one at a time. Each member's full name is wrapped into a contact and paired with its
 * numeric ID.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementEnum;
import de.belvotia.util.ElementWrapper;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The <CODE>TelespaceMembers</CODE> class - Jpeer TelespaceMembers class
 */
public class TelespaceMembers {
	
	Vector members = new Vector();

	public TelespaceMembers(Element telespaceElement) {	
		ElementEnum ee = 
		     (new ElementWrapper(telespaceElement))
		     .openContentElementByName("Members")
			 .openContentElementEnumByName("Member");
		while (ee.hasMore()) {
			ElementWrapper member = ee.openNextWrapper();
			// The ID text must parse as a number, or construction fails with
			// NumberFormatException.
			Double id = new Double(member.openAttribute("ID"));
			String fullName = member.openAttribute("FullName");
			members.addElement(new TelespaceMember(new Contact(new VCard(new Identification(fullName))), id));
		}
	}

	public TelespaceMemberEnum createEnum() {
		return new TelespaceMemberEnum(members);
	}

	public void addMember(String telespaceMember, Double telespaceMemberID) {	
		addMember(new TelespaceMember(new Contact(new VCard(new Identification(telespaceMember))), telespaceMemberID));
	}
	
	public void addMember(TelespaceMember tm) {	
		members.addElement(tm);
	}
	
}
