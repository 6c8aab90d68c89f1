/*
 * Mutable bean for simultaneous ring: the active flag, the incoming-calls choice kept as a
 * boolean, and the list of ringing locations. The conversion maps the boolean to and from the two
 * incomingCalls texts and writes the locations as a nested list inside the service element.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * The user's simultaneous ring: the numbers that ring together with the phone, and whether they ring while the user is on a call (BroadWorks service SimultaneousRingPersonal).
 */
public class SimultaneousRingPersonal implements Serializable {
	private static final long serialVersionUID = 1458126339037396821L;

	private boolean active;
	/**
	 * True stands for one exact incomingCalls text; any other text read from a document makes it
	 * false.
	 */
	private boolean doNotRingIfOnCall;
	/**
	 * Starts as a new instance. The writer iterates it without a null check, so it must not be
	 * null when the service is written.
	 */
	private SimRingLocations simRingLocations = new SimRingLocations();

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDoNotRingIfOnCall() {
		return doNotRingIfOnCall;
	}

	public void setDoNotRingIfOnCall(boolean doNotRingIfOnCall) {
		this.doNotRingIfOnCall = doNotRingIfOnCall;
	}

	public SimRingLocations getSimRingLocations() {
		return simRingLocations;
	}

	public void setSimRingLocations(SimRingLocations simRingLocations) {
		this.simRingLocations = simRingLocations;
	}

	@Override
	public String toString() {
		return "SimultaneousRingPersonal [" + "active=" + active + ", " + "doNotRingIfOnCall=" + doNotRingIfOnCall + ", " + "simRingLocations=" + simRingLocations + "]";
	}

	@Override
	public SimultaneousRingPersonal clone() {
		SimultaneousRingPersonal copy = new SimultaneousRingPersonal();
		copy.active = active;
		copy.doNotRingIfOnCall = doNotRingIfOnCall;
		copy.simRingLocations = (simRingLocations == null) ? null : simRingLocations.clone();
		return copy;
	}
}
