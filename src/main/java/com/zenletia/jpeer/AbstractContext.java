/*
 * Declares the two lifecycle hooks, initialize and cleanUp, that every concrete context must
 * implement.
 */
package com.zenletia.jpeer;

/**
 *
 * Context abstract class.
 *
 */
public abstract class AbstractContext {
      
	public abstract void initialize();
	public abstract void cleanUp();
}
