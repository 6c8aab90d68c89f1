/*
 * Holds an ordered, serializable list of CallLogsEntry values that callers fill through chained
 * addCallLogsEntry calls and read back in insertion order through an iterator; clone rebuilds
 * every entry through CallLogsEntry.clone, so the copy shares no list or entry objects with the
 * original.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallLogsEntries implements Serializable {
	private static final long serialVersionUID = 1411571475166661547L;
	
	private List<CallLogsEntry> callLogsEntryList;
	
	public CallLogsEntries() {
		callLogsEntryList = new ArrayList<CallLogsEntry>();
	}

	/**
	 * Keeps the given list itself rather than a copy, so later adds also change the caller's list;
	 * a null list makes add and iterate throw NullPointerException.
	 */
	public CallLogsEntries(List<CallLogsEntry> callLogsEntryList) {
		this.callLogsEntryList = callLogsEntryList;
	}

	public CallLogsEntries addCallLogsEntry(CallLogsEntry callLogsEntry) throws IndexOutOfBoundsException {
		callLogsEntryList.add(callLogsEntry);
		return this;
	}

	public Iterator<CallLogsEntry> iterateCallLogsEntry() {
		return callLogsEntryList.iterator();
	}

	@Override
	public String toString() {
		return "CallLogsEntries [callLogsEntryList=" + callLogsEntryList + "]";
	}
	
	@Override
	public CallLogsEntries clone()
	{
		List<CallLogsEntry> list = null;
		if (callLogsEntryList != null)
		{
			list = new ArrayList<>();
			for (CallLogsEntry entry : callLogsEntryList)
			{
				list.add(entry.clone());
			}
		}
		return new CallLogsEntries(list);
	}
}
