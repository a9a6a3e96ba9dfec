/*
 * Adds nothing to Dispatch, so it behaves exactly like its superclass.
 */
package com.zenletia.jamx.glue;

import com.zenletia.jpeer.Dispatch;

public class CherryKernel extends Dispatch
{

}
