/*
 * The envelope is serialized into memory before connecting so its length is known for fixed-length
 * streaming. On status 500 the error body is still parsed, so a SOAP Fault shows up in bodyIn.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for ksoap2-android (not served): posts a SOAP 1.1 envelope to the URL over HTTP(S)
 * (text/xml, the SOAPAction header and the given headers) and parses the answer into the
 * envelope. A status other than 200, or 500 with a SOAP Fault, throws an IOException naming it.
 */
public class HttpTransportSE {
	protected final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Returns nothing, whereas ksoap2-android's call with a header list gives back the response
	 * headers as a list.
	 */
	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		KXmlSerializer writer = new KXmlSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		if (headers != null) {
			for (HeaderProperty header : headers) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		connection.setFixedLengthStreamingMode(request.size());
		OutputStream out = connection.getOutputStream();
		out.write(request.toByteArray());
		out.close();

		int status = connection.getResponseCode();
		InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
		try {
			if (in == null || (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR)) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			envelope.parse(parser);
			if (status != HttpURLConnection.HTTP_OK && !(envelope.bodyIn instanceof IOException)) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
