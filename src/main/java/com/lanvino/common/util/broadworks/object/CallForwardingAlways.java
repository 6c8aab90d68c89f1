/*
 * Mutable bean for the forward-all-calls setting. The conversion reads it from the service
 * document, callers change it, and the conversion writes it back with the same three element
 * names.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * The user's forwarding of all calls (BroadWorks service CallForwardingAlways).
 */
public class CallForwardingAlways implements Serializable {
	private static final long serialVersionUID = 2027503454538439676L;

	private boolean active;
	/**
	 * Null when the document has no number; a null number is left out of the written XML.
	 */
	private String forwardToPhoneNumber;
	private boolean ringSplash;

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

	public boolean isRingSplash() {
		return ringSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}

	@Override
	public String toString() {
		return "CallForwardingAlways [" + "active=" + active + ", " + "forwardToPhoneNumber=" + forwardToPhoneNumber + ", " + "ringSplash=" + ringSplash + "]";
	}

	@Override
	public CallForwardingAlways clone() {
		CallForwardingAlways copy = new CallForwardingAlways();
		copy.active = active;
		copy.forwardToPhoneNumber = forwardToPhoneNumber;
		copy.ringSplash = ringSplash;
		return copy;
	}
}
