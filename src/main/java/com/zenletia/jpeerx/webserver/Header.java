package com.zenletia.jpeerx.webserver;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transceiver;

/**
 * The header line of a web server request:
 * <CODE>telespace/tool/component[?name=value&amp;name=value]</CODE>. Names are
 * taken as written (tool by its alias, component by its name); a part that
 * cannot be found is null, and so are the parts after it.
 */
public class Header
{
	Telespace telespace;
	Tool tool;
	Component component;
	Parameters parameters;

	public Header(String line, Transceiver transceiver)
	{
		// a client that closes without a line asks for nothing
		if (line == null)
		{
			line = "";
		}
		String query = "";
		int q = line.indexOf('?');
		if (q >= 0)
		{
			query = line.substring(q + 1);
			line = line.substring(0, q);
		}
		parameters = new Parameters(query);

		String[] names = line.split("/");
		telespace = transceiver.getTelespace(names[0]);
		if (telespace != null && names.length > 1)
		{
			tool = telespace.getToolContainer().openTool(names[1]);
		}
		if (tool != null && names.length > 2)
		{
			component = tool.getComponentContainer().openComponentByName(names[2]);
		}
	}

	public Telespace getTelespace()
	{
		return telespace;
	}

	public Tool getTool()
	{
		return tool;
	}

	public Component getComponent()
	{
		return component;
	}

	public Parameters getParameters()
	{
		return parameters;
	}
}
