/*
 * Collects BroadWorksAnywhereLocation objects in a serializable list, appended in order through
 * chained addLocation calls and walked with iterateLocation; clone builds a new list so adds on
 * the copy leave the original untouched.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Locations implements Serializable {
	private static final long serialVersionUID = -267431738169745990L;

	private List<BroadWorksAnywhereLocation> locationList;
	
	public Locations() {
		locationList = new ArrayList<BroadWorksAnywhereLocation>();
	}

	/**
	 * The list is kept as given, not copied, so the caller and this object share it; passing null
	 * makes addLocation and iterateLocation throw NullPointerException.
	 */
	public Locations(List<BroadWorksAnywhereLocation> locationList) {
		this.locationList = locationList;
	}

	public Locations addLocation(BroadWorksAnywhereLocation location) throws IndexOutOfBoundsException {
		locationList.add(location);
		return this;
	}

	public Iterator<BroadWorksAnywhereLocation> iterateLocation() {
		return locationList.iterator();
	}

	@Override
	public String toString() {
		return "Locations [locationList=" + locationList + "]";
	}
	
	@Override
	public Locations clone()
	{
		// A null list is kept as null; otherwise each BroadWorksAnywhereLocation is cloned into a new list.
		List<BroadWorksAnywhereLocation> list = null;
		if (locationList != null)
		{
			list = new ArrayList<>();
			for (BroadWorksAnywhereLocation location : locationList)
			{
				list.add(location.clone());
			}
		}
		return new Locations(list);
	}
}
