/*
 * Carries one string property, "name", for ksoap2 serialization; every index maps to that same
 * field, so all three property methods ignore the index, and setProperty keeps a null value as
 * null rather than turning it into text.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The key of a personal address book entry: its name.
 */
public class AddrBookEntryNaturalKeyDO implements KvmSerializable {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Object getProperty(int index) {
		return name;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void setProperty(int index, Object value) {
		name = value == null ? null : value.toString();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = "name";
		info.type = String.class;
	}
}
