package com.zenletia.jpeer;

/**
 * The identification field group of a vCard: a full name, and for the logged-on user the
 * com.zenletia.auth.Identification read from the ID file, which it hands on as its delegate.
 */
public class Identification implements com.zenletia.jami.Identification {
	String fullName;

	com.zenletia.auth.Identification delegate;

	public Identification(String fullName) {
		this.fullName = fullName;
	}

	public Identification(com.zenletia.auth.Identification delegate) {
		this.delegate = delegate;
		fullName = delegate.getFullName();
	}

	/** Null unless built from an ID file. */
	public com.zenletia.auth.Identification getDelegate() {
		return delegate;
	}

	public String openFullName() {
		return fullName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getShortName() {
		return delegate != null ? delegate.getShortName() : fullName;
	}

	public String getFirstName() {
		int i = fullName.indexOf(' ');
		return i < 0 ? fullName : fullName.substring(0, i);
	}

	public String getMiddleName() {
		int i = fullName.indexOf(' '), j = fullName.lastIndexOf(' ');
		return i < j ? fullName.substring(i + 1, j) : "";
	}

	public String getLastName() {
		int i = fullName.lastIndexOf(' ');
		return i < 0 ? "" : fullName.substring(i + 1);
	}

	public String getOrganisation() {
		return delegate != null ? delegate.getOrganisation() : null;
	}

	public String getOrganisationUnit() {
		return delegate != null ? delegate.getOrganisationUnit() : null;
	}
}
