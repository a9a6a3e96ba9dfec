package com.zenletia.jpeerx;

/**
 * Contract of different types of readable disk files and streams.
 */

public abstract class DataSource
{

	public abstract int getChar();

	public abstract boolean hasMore();
}
