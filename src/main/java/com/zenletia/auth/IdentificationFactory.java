package com.zenletia.auth;

import org.w3c.dom.Document;

/** Reads an Identification from a parsed ID file. */
public class IdentificationFactory {
	public static IdentificationFactory newInstance() {
		return new IdentificationFactory();
	}

	public Identification newIdentification(Document document) {
		return new Identification(document.getDocumentElement());
	}
}
