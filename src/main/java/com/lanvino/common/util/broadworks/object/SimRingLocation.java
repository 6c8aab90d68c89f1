/*
 * Mutable bean for one simultaneous-ring number. The conversion fills one per simRingLocation
 * element and writes each back inside the simRingLocations list.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * A number that rings together with the user's phone.
 */
public class SimRingLocation implements Serializable {
	private static final long serialVersionUID = 606807790267943548L;

	/**
	 * Null when the element has no address; the written location then has no address element.
	 */
	private String address;
	/**
	 * False unless the element's text is true, in any case.
	 */
	private boolean answerConfirmationRequired;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isAnswerConfirmationRequired() {
		return answerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		this.answerConfirmationRequired = answerConfirmationRequired;
	}

	@Override
	public String toString() {
		return "SimRingLocation [" + "address=" + address + ", " + "answerConfirmationRequired=" + answerConfirmationRequired + "]";
	}

	@Override
	public SimRingLocation clone() {
		SimRingLocation copy = new SimRingLocation();
		copy.address = address;
		copy.answerConfirmationRequired = answerConfirmationRequired;
		return copy;
	}
}
