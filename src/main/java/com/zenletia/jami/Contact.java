/*
 * Declares a contact type that yields its VCard through one getter.
 */
package com.zenletia.jami;

public interface Contact {
	public VCard getVCard();
}
