/*
 * Holds four strings about an organization: name, unit, title and role. The constructor takes them
 * in name, unit, title, role order.
 */
package com.zenletia.jpeer;

public class Organization {
	String title;
	String role;
	String name;
	String unit;

	public Organization(String name, String unit, String title, String role) {
		this.title = title;
		this.role = role;
		this.name = name;
		this.unit = unit;
	}

	public String getRole() {
		return role;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}
}
