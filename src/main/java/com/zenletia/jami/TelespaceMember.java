/*
 * Declares a member type that yields its Contact through one getter.
 */
package com.zenletia.jami;

public interface TelespaceMember {
	public Contact getContact();
}
