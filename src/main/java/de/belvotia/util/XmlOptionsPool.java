package de.belvotia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Options stored as Option elements with Name and Value inside the Group whose Name matches, read
 * as UTF-8.
 */
public class XmlOptionsPool extends OptionsPool
{
	protected Document doc;
	protected Element group;
	protected String groupName;
	File file;

	public XmlOptionsPool(File f, String groupName)
	{
		this.groupName=groupName;
		try
		{
			file=f;
			doc=Misc.parseDocument(new InputStreamReader(new FileInputStream(f), "UTF8"));
			// With no parsed document the pool starts empty; updateDocument later builds a fresh
			// one.
			if (doc==null)
				return;
			NodeList groups=doc.getElementsByTagName("Group");
			for (int j=0; j<groups.getLength(); j++)
			{
				Element e=(Element) groups.item(j);
				// The first Group with a matching name is used.
				if (e.getAttribute("Name").equals(groupName))
				{
					group=e;
					break;
				}
			}

			// if the group exists, read its options
			if (group!=null)
			{
				NodeList options=group.getElementsByTagName("Option");
				for (int j=0; j<options.getLength(); j++)
				{
					Element option=(Element) options.item(j);
					this.options.put(option.getAttribute("Name"), option.getAttribute("Value"));
				}
			}
		}
		catch(IOException ioe)
		{
			// A read failure leaves the pool empty, and saves still target this file.
			System.err.println("Cannot open options file");
		}
	}

	public void save()
	{
		save(file);
	}

	/**
	 * Returns before writing; the file is written on a separate thread.
	 */
	public void save(File f)
	{
		(new SaveThread(f)).start();
	}

	/** Saves the options to the given file in a background thread */
	class SaveThread extends Thread
	{
		protected File file;
		public SaveThread(File file)
		{
			this.file=file;
		}

		public void run()
		{
			save();
		}

		protected void save()
		{
			// only save one file at a time
			synchronized(file)
			{
				// The lock is this File instance, so only saves sharing that instance wait for
				// each other.
				updateDocument();
				try
				{
					Misc.transform(doc, new FileOutputStream(file));
				}
				catch(FileNotFoundException fnfe)
				{
					System.err.println("Cannot save options");
				}
			}
		}
	}

	/** Generate the DOM representation of the option pool */
	protected void updateDocument()
	{
		if (doc==null)
		{
			doc=Misc.newDocument();
			doc.appendChild(doc.createElement("OptionsPool")); // construct the root element
		}
			
		if (group==null)
		{
			group=doc.createElement("Group");
			group.setAttribute("Name", groupName);
			// append the group node to the OptionsPool root node:
			((Element)doc.getFirstChild()).appendChild(group);
		}

		// delete existing options (backwards, as the node list is live)
		NodeList oldOptions=group.getElementsByTagName("Option");
		for (int j=oldOptions.getLength()-1; j>=0; j--)
		{
			Element option=(Element) oldOptions.item(j);
			group.removeChild(option);
		}

		// create the new option nodes

		for (Map.Entry e : (Set<Map.Entry>) options.entrySet())
		{
			// Keys and values are cast to String, so other types throw here.
			Element option=doc.createElement("Option");
			option.setAttribute("Name", (String)e.getKey());
			option.setAttribute("Value", (String)e.getValue());
			group.appendChild(option);
		}
	}
}
