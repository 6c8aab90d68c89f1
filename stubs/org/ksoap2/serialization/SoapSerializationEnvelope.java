package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for ksoap2-android (not served): writes a SoapObject request as the Body (each property
 * a child element; a KvmSerializable as an element with its properties as children, typed
 * xsi:type when addMapping named its class; null as xsi:nil; anything else as its text) and reads
 * the response element back into bodyIn as a SoapObject. getResponse() gives the response's only
 * child, or a List of its children when it has several, or null when it has none.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	private final Map<Class<?>, String[]> mappings = new HashMap<Class<?>, String[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void addMapping(String namespace, String name, Class<?> clazz) {
		mappings.put(clazz, new String[] { namespace, name });
	}

	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		SoapObject response = (SoapObject) bodyIn;
		if (response == null || response.getPropertyCount() == 0) {
			return null;
		}
		if (response.getPropertyCount() == 1) {
			return response.getProperty(0);
		}
		List<Object> results = new ArrayList<Object>();
		for (int i = 0; i < response.getPropertyCount(); i++) {
			results.add(response.getProperty(i));
		}
		return results;
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut instanceof SoapObject) {
			SoapObject request = (SoapObject) bodyOut;
			writeElement(writer, request.getNamespace(), request.getName(), request);
		} else {
			super.writeBody(writer);
		}
	}

	private void writeElement(XmlSerializer writer, String namespace, String name, Object value) throws IOException {
		namespace = namespace == null ? "" : namespace;
		writer.startTag(namespace, name);
		if (value == null) {
			writer.attribute(XSI, "nil", "true");
		} else if (value instanceof SoapObject) {
			SoapObject object = (SoapObject) value;
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo property = object.getPropertyInfo(i);
				writeElement(writer, property.getNamespace(), property.getName(), property.getValue());
			}
		} else if (value instanceof KvmSerializable) {
			KvmSerializable object = (KvmSerializable) value;
			String[] type = mappings.get(value.getClass());
			if (type != null) {
				writer.attribute(XSI, "type", writer.getPrefix(type[0], true) + ":" + type[1]);
			}
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo property = new PropertyInfo();
				object.getPropertyInfo(i, null, property);
				writeElement(writer, property.getNamespace(), property.getName(), object.getProperty(i));
			}
		} else {
			writer.text(value.toString());
		}
		writer.endTag(namespace, name);
	}

	@Override
	protected void parseBody(Element element) throws XmlPullParserException {
		bodyIn = readObject(element);
	}

	private SoapObject readObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespace(), element.getName());
		for (Element child : elements(element)) {
			object.addProperty(child.getName(), read(child));
		}
		return object;
	}

	private Object read(Element element) {
		if ("true".equals(element.getAttributeValue(XSI, "nil"))) {
			return null;
		}
		if (elements(element).length > 0) {
			return readObject(element);
		}
		return new SoapPrimitive(element.getNamespace(), element.getName(), text(element));
	}
}
