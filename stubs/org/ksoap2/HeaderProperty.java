package org.ksoap2;

/**
 * Stand-in for ksoap2-android (not served): one HTTP request header that HttpTransportSE.call
 * sends with the envelope.
 */
public class HeaderProperty {
	private final String key;
	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
