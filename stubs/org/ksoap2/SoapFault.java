package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2-android (not served): a SOAP 1.1 Fault read from a response body. Its
 * message is the fault string.
 */
public class SoapFault extends IOException {
	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
