/*
 * Carries two integer properties for ksoap2: index 0 is start and any other index is stop, in
 * getProperty, setProperty and getPropertyInfo alike.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The range of results a global address book search returns: from start up to stop.
 */
public class StartStopDO implements KvmSerializable {

	private int start;
	private int stop;

	public StartStopDO() {
	}

	public StartStopDO(int start, int stop) {
		this.start = start;
		this.stop = stop;
	}

	@Override
	public Object getProperty(int index) {
		return index == 0 ? start : stop;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void setProperty(int index, Object value) {
		if (index == 0) {
			// Parses the value's text, so "25" sets 25; a null value throws NullPointerException
			// and non-numeric text throws NumberFormatException.
			start = Integer.parseInt(value.toString());
		} else {
			stop = Integer.parseInt(value.toString());
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.name = index == 0 ? "start" : "stop";
		info.type = Integer.class;
	}
}
