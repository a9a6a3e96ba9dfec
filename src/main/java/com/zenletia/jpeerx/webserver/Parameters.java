package com.zenletia.jpeerx.webserver;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The parameters of a request header, <CODE>name=value</CODE> pairs joined by
 * <CODE>&amp;</CODE>, taken as written. A pair without '=' is skipped.
 */
public class Parameters
{
	HashMap values = new HashMap();

	public Parameters(String query)
	{
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
			{
				values.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
			}
		}
	}

	public Iterator getNames()
	{
		return values.keySet().iterator();
	}

	public String get(String name)
	{
		return (String) values.get(name);
	}
}
