/*
 * Mutable bean for one Anywhere number. The conversion fills one per location element and writes
 * each back as a single BroadWorksAnywhereLocation element.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * One of the user's BroadWorks Anywhere numbers; the phone number is its id.
 */
public class BroadWorksAnywhereLocation implements Serializable {
	private static final long serialVersionUID = 7523655691340371697L;

	private String phoneNumber;
	private String description;
	/**
	 * False by default, and false after reading unless the element holds the text true.
	 */
	private boolean active;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		return "BroadWorksAnywhereLocation [" + "phoneNumber=" + phoneNumber + ", " + "description=" + description + ", " + "active=" + active + "]";
	}

	@Override
	public BroadWorksAnywhereLocation clone() {
		BroadWorksAnywhereLocation copy = new BroadWorksAnywhereLocation();
		copy.phoneNumber = phoneNumber;
		copy.description = description;
		copy.active = active;
		return copy;
	}
}
