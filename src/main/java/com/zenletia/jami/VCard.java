/*
 * Declares a VCard type that yields its Identification through one getter.
 */
package com.zenletia.jami;

public interface VCard {
	public Identification getIdentification();
}
