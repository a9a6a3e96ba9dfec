package com.zenletia.jpeerx;

import java.util.Vector;

/**
 * Shared registry of managed objects together with a running object counter.
 */
public abstract class SmartObjectManager
{
	static Vector objects = new Vector();
	static int objectNumber = 0;
}
