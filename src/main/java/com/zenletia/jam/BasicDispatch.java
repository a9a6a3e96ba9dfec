/*
 * Concrete subclass of Dispatch that adds no members of its own.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Dispatch;

public class BasicDispatch extends Dispatch {
}
