/*
 * Mutable bean for forwarding calls while the line is busy. The conversion reads it from the
 * service document and writes it back with the same two element names.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * The user's forwarding of calls while busy (BroadWorks service CallForwardingBusy).
 */
public class CallForwardingBusy implements Serializable {
	private static final long serialVersionUID = 4908299656964197711L;

	private boolean active;
	/**
	 * Null when the document has no number, and then omitted from the written XML.
	 */
	private String forwardToPhoneNumber;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getForwardToPhoneNumber() {
		return forwardToPhoneNumber;
	}

	public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
		this.forwardToPhoneNumber = forwardToPhoneNumber;
	}

	@Override
	public String toString() {
		return "CallForwardingBusy [" + "active=" + active + ", " + "forwardToPhoneNumber=" + forwardToPhoneNumber + "]";
	}

	@Override
	public CallForwardingBusy clone() {
		CallForwardingBusy copy = new CallForwardingBusy();
		copy.active = active;
		copy.forwardToPhoneNumber = forwardToPhoneNumber;
		return copy;
	}
}
