/*
 * Wraps a serializable list of DirectoryDetails that is built up by chaining addDirectoryDetails,
 * since each add returns the same instance, and read back in insertion order through
 * iterateDirectoryDetails.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnterpriseDirectory implements Serializable {
	private static final long serialVersionUID = 6136215568634706966L;

	private List<DirectoryDetails> directoryDetailsList;
	
	public EnterpriseDirectory() {
		directoryDetailsList = new ArrayList<DirectoryDetails>();
	}

	/**
	 * Stores the passed list by reference; clone relies on this to hand its newly built list, or
	 * null, straight to the copy.
	 */
	public EnterpriseDirectory(List<DirectoryDetails> directoryDetailsList) {
		this.directoryDetailsList = directoryDetailsList;
	}

	public EnterpriseDirectory addDirectoryDetails(DirectoryDetails directoryDetails) throws IndexOutOfBoundsException{
		directoryDetailsList.add(directoryDetails);		
		return this;
	}

	public Iterator<DirectoryDetails> iterateDirectoryDetails() {
		return directoryDetailsList.iterator();
	}

	@Override
	public String toString() {
		return "EnterpriseDirectory [directoryDetailsList="
				+ directoryDetailsList + "]";
	}
	
	@Override
	public EnterpriseDirectory clone()
	{
		// A null list stays null in the copy, otherwise each element is replaced by its own clone
		// in a fresh list.
		List<DirectoryDetails> list = null;
		if (directoryDetailsList != null)
		{
			list = new ArrayList<>();
			for (DirectoryDetails details : directoryDetailsList)
			{
				list.add(details.clone());
			}
		}
		return new EnterpriseDirectory(list);
	}
}
