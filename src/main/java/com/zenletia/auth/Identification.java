package com.zenletia.auth;

import com.zenletia.jpeer.Password;

import org.ixnorix.Datum;
import org.w3c.dom.Element;

/**
 * A user's identity as an ID file (*.jid) holds it: the root element's attributes ID (a number), ShortName,
 * FullName, AbbreviatedName, Organisation, OrganisationUnit, ValidTo (d.m.yyyy) and Password, the
 * check code of the pass phrase and the short name (Password.etps).
 */
public class Identification {
	protected Element root;

	protected Identification(Element root) {
		this.root = root;
	}

	/** The member ID as the program writes member IDs, a decimal number: "1" and "1.0" are member 1.0. */
	public String getID() {
		return new Double(root.getAttribute("ID")).toString();
	}

	public String getShortName() {
		return root.getAttribute("ShortName");
	}

	public String getFullName() {
		return root.getAttribute("FullName");
	}

	public String getAbbreviatedName() {
		return root.getAttribute("AbbreviatedName");
	}

	public String getOrganisation() {
		return root.getAttribute("Organisation");
	}

	public String getOrganisationUnit() {
		return root.getAttribute("OrganisationUnit");
	}

	public Datum getValidTo() {
		return new Datum(root.getAttribute("ValidTo"));
	}

	public boolean checkPassword(String passPhrase) {
		return Password.etps(passPhrase, getShortName()).equals(root.getAttribute("Password"));
	}
}
