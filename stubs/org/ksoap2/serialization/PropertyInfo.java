package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2-android (not served): the name, namespace, type and value of one property of
 * a SoapObject or a KvmSerializable. A null namespace writes the element without one.
 */
public class PropertyInfo {
	public String name;
	public String namespace;
	public Object type;
	public Object value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public Object getType() {
		return type;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
