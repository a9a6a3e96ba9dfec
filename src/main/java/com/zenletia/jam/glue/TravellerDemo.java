/*
 * Declares a Dispatch subclass that adds no members of its own.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.Dispatch;

public class TravellerDemo extends Dispatch {

}
