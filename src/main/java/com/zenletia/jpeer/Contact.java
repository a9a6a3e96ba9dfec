/*
 * Wraps one VCard given at construction; openVCard returns that same reference.
 */
package com.zenletia.jpeer;

public class Contact {
    VCard vcard;
    public Contact(VCard vc) {
        this.vcard = vc;
    }

    public VCard openVCard() {
        return vcard;
    }
}
