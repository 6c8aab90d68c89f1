/*
 * Wraps a single string property, "searchCriteria", for ksoap2 serialization; all three property
 * methods ignore the index, and setProperty stores the value's text, keeping null as null.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The text a global address book search matches.
 */
public class SearchCriteriaDO implements KvmSerializable {

	private String searchCriteria;

	public void setSearchCriteria(String searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	@Override
	public Object getProperty(int index) {
		return searchCriteria;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void setProperty(int index, Object value) {
		searchCriteria = value == null ? null : value.toString();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = "searchCriteria";
		info.type = String.class;
	}
}
