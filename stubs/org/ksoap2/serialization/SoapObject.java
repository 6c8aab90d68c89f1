package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ksoap2-android (not served): an element with named properties in the order added.
 * A request is a SoapObject named after the operation; a response element with child elements is
 * read back as one, its text-only children as SoapPrimitive, nil ones as null.
 */
public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo property) {
		properties.add(property);
		return this;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo property = new PropertyInfo();
		property.setName(name);
		property.setValue(value);
		return addProperty(property);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	/** The value of the first property of that name, null when there is none. */
	public Object getProperty(String name) {
		for (PropertyInfo property : properties) {
			if (name.equals(property.getName())) {
				return property.getValue();
			}
		}
		return null;
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (PropertyInfo property : properties) {
			text.append(property.getName()).append('=').append(property.getValue()).append("; ");
		}
		return text.append('}').toString();
	}
}
