/*
 * Subclasses change only writeBody and parseBody. parse throws XmlPullParserException when the
 * root is not a SOAP 1.1 Envelope or has no Body, and leaves bodyIn null for an empty Body.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for ksoap2-android (not served): a SOAP 1.1 envelope. write() puts out the Header
 * (the headerOut elements) and the Body (bodyOut, see SoapSerializationEnvelope); parse() reads a
 * response envelope, keeping its header elements in headerIn and handing the first element of
 * the Body to parseBody, which makes a SOAP Fault into a SoapFault in bodyIn.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	public Element[] headerOut;
	public Element[] headerIn;
	public Object bodyOut;
	public Object bodyIn;

	/**
	 * The version is only stored: the namespaces stay SOAP 1.1 whatever it is, whereas ksoap2
	 * picks the envelope and encoding namespaces from the version.
	 */
	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("d", XSD);
		writer.setPrefix("c", ENC);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Header");
		if (headerOut != null) {
			for (Element header : headerOut) {
				header.write(writer);
			}
		}
		writer.endTag(ENV, "Header");
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut instanceof Element) {
			((Element) bodyOut).write(writer);
		}
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		Document document = new Document();
		document.parse(parser);
		Element envelope = document.getRootElement();
		if (!ENV.equals(envelope.getNamespace()) || !"Envelope".equals(envelope.getName())) {
			throw new XmlPullParserException("not a SOAP 1.1 envelope: " + envelope.getName());
		}
		int header = envelope.indexOf(ENV, "Header", 0);
		headerIn = header == -1 ? new Element[0] : elements(envelope.getElement(header));
		if (envelope.indexOf(ENV, "Body", 0) == -1) {
			throw new XmlPullParserException("SOAP envelope without a Body");
		}
		Element[] body = elements(envelope.getElement(envelope.indexOf(ENV, "Body", 0)));
		if (body.length == 0) {
			bodyIn = null;
		} else if (ENV.equals(body[0].getNamespace()) && "Fault".equals(body[0].getName())) {
			bodyIn = new SoapFault(text(body[0], "faultcode"), text(body[0], "faultstring"));
		} else {
			parseBody(body[0]);
		}
	}

	/** Keeps the Body's first element as it came. */
	protected void parseBody(Element element) throws XmlPullParserException {
		bodyIn = element;
	}

	protected static Element[] elements(Element parent) {
		int count = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getType(i) == Element.ELEMENT) {
				count++;
			}
		}
		Element[] result = new Element[count];
		for (int i = 0, j = 0; i < parent.getChildCount(); i++) {
			if (parent.getType(i) == Element.ELEMENT) {
				result[j++] = parent.getElement(i);
			}
		}
		return result;
	}

	protected static String text(Element element) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.isText(i)) {
				text.append(element.getText(i));
			}
		}
		return text.toString();
	}

	private static String text(Element parent, String name) {
		for (Element child : elements(parent)) {
			if (name.equals(child.getName())) {
				return text(child);
			}
		}
		return null;
	}
}
