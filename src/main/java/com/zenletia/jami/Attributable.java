/*
 * Declares a string-keyed attribute store whose values can be set, read, tested and removed.
 */
package com.zenletia.jami;

public interface Attributable {
	public void setAttribute(String k,Object v);
	public Object getAttribute(String k);
	public boolean hasAttribute(String k);
	public void removeAttribute(String k);
}
