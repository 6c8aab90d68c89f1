/*
 * Mutable bean for forwarding unanswered calls. The conversion fills it from the service document
 * and writes all three values back.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * The user's forwarding of unanswered calls after a number of rings (BroadWorks service CallForwardingNoAnswer).
 */
public class CallForwardingNoAnswer implements Serializable {
	private static final long serialVersionUID = 433668809727144549L;

	private boolean active;
	private String forwardToPhoneNumber;
	/**
	 * Holds 0 when the document has no numberOfRings. As an int it is always written, so that 0 is
	 * sent as is; no range is checked here.
	 */
	private int numberOfRings;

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

	public int getNumberOfRings() {
		return numberOfRings;
	}

	public void setNumberOfRings(int numberOfRings) {
		this.numberOfRings = numberOfRings;
	}

	@Override
	public String toString() {
		return "CallForwardingNoAnswer [" + "active=" + active + ", " + "forwardToPhoneNumber=" + forwardToPhoneNumber + ", " + "numberOfRings=" + numberOfRings + "]";
	}

	@Override
	public CallForwardingNoAnswer clone() {
		CallForwardingNoAnswer copy = new CallForwardingNoAnswer();
		copy.active = active;
		copy.forwardToPhoneNumber = forwardToPhoneNumber;
		copy.numberOfRings = numberOfRings;
		return copy;
	}
}
