/*
 * Holds a postal address that is set once through the constructor and read back through one getter
 * per part.
 */
package com.zenletia.jpeer;

/**
 *
 * Address class.
 *
 */
public class Address {
	String country;
	String locality;
	String pCode;
	String poBox;
	String region;
	String street;
	
	/**
	 * The argument order is country, locality, postal code, PO box, region, street; pCode and
	 * poBox are both String, so swapping them still compiles.
	 */
	public Address(String country, String locality, String pCode, String poBox, String region, String street) {
		this.country = country;
		this.locality = locality;
		this.pCode = pCode;
		this.poBox = poBox;
		this.region = region;
		this.street = street;
	}

	public String getCountry() {
		return country;
	}

	public String getLocality() {
		return locality;
	}

	public String getPCode() {
		return pCode;
	}

	public String getPoBox() {
		return poBox;
	}

	public String getRegion() {
		return region;
	}

	public String getStreet() {
		return street;
	}
}
