/*
 * Holds SimRingLocation entries in a serializable list that grows through chained
 * addSimRingLocation calls and is read by count and by iterator in insertion order; clone gives
 * the copy its own list of cloned elements.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimRingLocations implements Serializable {
	private static final long serialVersionUID = -2496067747805932851L;

	private List<SimRingLocation> simRinglocationList;
	
	public SimRingLocations() {
		simRinglocationList = new ArrayList<SimRingLocation>();
	}

	/**
	 * Shares the caller's list instead of copying it; with a null list, add, count and iterate
	 * each throw NullPointerException.
	 */
	public SimRingLocations(List<SimRingLocation> simRinglocationList) {
		this.simRinglocationList = simRinglocationList;
	}

	public SimRingLocations addSimRingLocation(SimRingLocation simring) throws IndexOutOfBoundsException {
		simRinglocationList.add(simring);
		return this;
	}

	public int getSimRingLocationCount() {
		return simRinglocationList.size();
	}

	public Iterator<SimRingLocation> iterateSimRingLocation() {
		return simRinglocationList.iterator();
	}

	@Override
	public String toString() {
		return "SimRingLocations [simRinglocationList=" + simRinglocationList
				+ "]";
	}
	
	@Override
	public SimRingLocations clone()
	{
		// Null is carried over as null; otherwise the fresh list keeps later adds on the copy and
		// the original apart.
		List<SimRingLocation> list = null;
		if (simRinglocationList != null)
		{
			list = new ArrayList<>();
			for (SimRingLocation location : simRinglocationList)
			{
				list.add(location.clone());
			}
		}
		return new SimRingLocations(list);
	}
}
