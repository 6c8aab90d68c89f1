package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Locations implements Serializable {
	private static final long serialVersionUID = -267431738169745990L;

	private List<Location> locationList;
	
	public Locations() {
		locationList = new ArrayList<Location>();
	}

	/**
	 * Shares the caller's list rather than copying it; null here makes addLocation and
	 * iterateLocation throw NullPointerException.
	 */
	public Locations(List<Location> locationList) {
		this.locationList = locationList;
	}

	public Locations addLocation(Location location) throws IndexOutOfBoundsException {
		locationList.add(location);
		return this;
	}

	public Iterator<Location> iterateLocation() {
		return locationList.iterator();
	}

	@Override
	public String toString() {
		return "Locations [locationList=" + locationList + "]";
	}
	
	@Override
	public Locations clone()
	{
		// A null list is kept as null; otherwise each Location is cloned into a new list.
		List<Location> list = null;
		if (locationList != null)
		{
			list = new ArrayList<>();
			for (Location location : locationList)
			{
				list.add(location.clone());
			}
		}
		return new Locations(list);
	}
}
