/*
 * Mutable bean for the Anywhere service: a click-to-dial alert flag plus a Locations list. The
 * conversion fills the list from the document, but the service's writer leaves it out.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * The user's BroadWorks Anywhere numbers and whether click-to-dial calls alert them all (BroadWorks service BroadWorksAnywhere).
 */
public class BroadWorksAnywhere implements Serializable {
	private static final long serialVersionUID = 6508189203288083032L;

	private boolean alertAllLocationsForClickToDialCalls;
	/**
	 * Starts as a new instance, so it is null only if set so. The getter hands out this same
	 * object, so changes made through it change the service.
	 */
	private Locations locations = new Locations();

	public boolean isAlertAllLocationsForClickToDialCalls() {
		return alertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocationsForClickToDialCalls) {
		this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
	}

	public Locations getLocations() {
		return locations;
	}

	public void setLocations(Locations locations) {
		this.locations = locations;
	}

	@Override
	public String toString() {
		return "BroadWorksAnywhere [" + "alertAllLocationsForClickToDialCalls=" + alertAllLocationsForClickToDialCalls + ", " + "locations=" + locations + "]";
	}

	@Override
	public BroadWorksAnywhere clone() {
		BroadWorksAnywhere copy = new BroadWorksAnywhere();
		copy.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
		copy.locations = (locations == null) ? null : locations.clone();
		return copy;
	}
}
