/*
 * Source of a single string value, read through getValue.
 */
package com.zenletia.jamx;

public interface VirtualField {
	String getValue();
}
