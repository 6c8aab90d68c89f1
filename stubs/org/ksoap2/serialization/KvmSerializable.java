package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * Stand-in for ksoap2-android (not served): an object that SoapSerializationEnvelope writes as an
 * element with one child element per property, in index order.
 */
public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	/** Fills info (at least its name) for the property at index; properties may be null. */
	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
