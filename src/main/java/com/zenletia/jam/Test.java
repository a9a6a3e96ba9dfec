/*
 * Creates a DOM element whose text holds non-ASCII characters, stores it as a record field, reads
 * it back, and writes the result to standard output, so round-tripping through Record and the
 * transform can be checked by eye.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * It was written for testing the DOM and XML.
 */
public class Test
{
	public static void main(String[] args)
	throws IOException
	{
		Document doc;
		doc = Misc.newDocument();

		Element test = doc.createElement("Test");
		test.appendChild(doc.createTextNode("Test \u00fc\u00f6\u00e4\u00df"));
		doc.appendChild(test);

		Record r = new Record();
		r.setFieldAsElement("Element", test);
		Element o = r.openFieldAsElement("Element");
		Misc.transform2(o, new OutputStreamWriter(System.out));
	}
}
