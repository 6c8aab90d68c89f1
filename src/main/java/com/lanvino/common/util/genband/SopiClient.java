package com.lanvino.common.util.genband;

import android.util.Base64;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

/**
 * This is a SOPI Web Service Client.
 */
public class SopiClient {

	/**
	 * This method is used to call the web services of PAM.<br>
	 * It creates the request SOAP object and a SOAP Envelope for it.<br>
	 * After generating needed SOAP Envelope Web Service is called, and the deserialized response is returned.
	 * 
	 * @param nameSpace
	 *            This is the namespace.
	 * @param methodName
	 *            This is the name of the method, which Web Service we want to call.
	 * @param userName
	 *            This is the name of the user, who wants to access the resource.
	 * @param password
	 *            This is the password of the user.
	 * @param wsdlUrl
	 *            This is the URL, where WSDL is deployed.
	 * @param soapAction
	 *            This is the SOAP action of the call.
	 * @param httpUserAgent
	 *            This is the user agent to be sent with the web service
	 * @param ignoreSopiCertVerify
	 *            This is boolean value indicating whether we should ignore Sopi Cert Verify or not.
	 * @return This is the Object, which is the answer from WS, and which is deserialized.
	 * @throws Exception
	 *             This is an exception, which could be thrown from this method.
	 */
	public static Object call(String nameSpace, String methodName, String userName, String password, String wsdlUrl, String soapAction, String httpUserAgent, boolean ignoreSopiCertVerify)
	throws Exception {
		// creating soap object called request
		SoapObject request = new SoapObject(nameSpace, methodName);

		// creating soap request envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// The request goes out with no parameters. Callers that need arguments build their own
		// envelope and use the overload below.
		envelope.setOutputSoapObject(request);

		// propagation to pam call
		return call(envelope, nameSpace, methodName, userName, password, wsdlUrl, soapAction, httpUserAgent, ignoreSopiCertVerify);
	}

	/**
	 * This method is used to call the web services of PAM.<br>
	 * It adds the HTTP and SOPI headers to the given SOAP Envelope.<br>
	 * After that Web Service is called, and the deserialized response is returned.
	 * 
	 * @param envelope
	 *            This is already crafted soap object.
	 * @param nameSpace
	 *            This is the namespace.
	 * @param methodName
	 *            This is the name of the method, which Web Service we want to call.
	 * @param userName
	 *            This is the name of the user, who wants to access the resource.
	 * @param password
	 *            This is the password of the user.
	 * @param wsdlUrl
	 *            This is the URL, where WSDL is deployed.
	 * @param soapAction
	 *            This is the SOAP action of the call.
	 * @param httpUserAgent
	 *            This is the user agent to be sent with the web service
	 * @param ignoreSopiCertVerify
	 *            This is boolean value indicating whether we should ignore Sopi Cert Verify or not.
	 * @return This is the Object, which is the answer from WS, and which is deserialized.
	 * @throws Exception
	 *             This is an exception, which could be thrown from this method.
	 */
	public static Object call(SoapSerializationEnvelope envelope, String nameSpace, String methodName, String userName, String password, String wsdlUrl, String soapAction, String httpUserAgent,
	    boolean ignoreSopiCertVerify) throws Exception {

		// http request properties
		List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		// The value is Base64 of "userName:password". For example, "user" and "pw" give
		// "dXNlcjpwdw==", so the header reads "Basic dXNlcjpwdw==".
		String authorizationString = getEncodedAuthorizationString(userName, password);
		headers.add(new HeaderProperty("Authorization", "Basic " + authorizationString));
		headers.add(new HeaderProperty("User-Agent", httpUserAgent));
		headers.add(new HeaderProperty("Connection", "keep-alive"));

		// build and add SOPI headers to SOAP envelope
		envelope.headerOut = new Element[2];
		// The array holds exactly two header elements, version first and locale second. Adding
		// another header means enlarging the array.
		envelope.headerOut[0] = buildSopiVersionHeader(nameSpace);
		envelope.headerOut[1] = buildSopiLocaleHeader(nameSpace);

		// The password appears only as its length ("blank" when null), and the authorization
		// string is never printed.
		Log.d("SopiClient", " nameSpace=" + nameSpace + "\n methodName=" + methodName + "\n userName=" + userName + "\n password=" + (password == null ? "blank" : password.length() + " characters")
		    + "\n authorizationString=<hidden>" + "\n wsdlUrl=" + wsdlUrl + "\n soapAction=" + soapAction + "\n httpUserAgent=" + httpUserAgent + "\n ignoreSopiCertVerify="
		    + ignoreSopiCertVerify);

		// Calling SOAP Service
		BriaSslCertValidationManager.setIgnoreSopiCertVerify(ignoreSopiCertVerify);
		// The certificate flag is set just before the transport is built, so this call's value is
		// in place when the request goes out. Keep that order.
		HttpTransportSE transport = new HttpTransportSE(wsdlUrl);
		transport.call(soapAction, envelope, headers);

		// Returning the answer from Soap Service. A single result comes back as that SoapObject,
		// several as a list; callers read a list either way.
		Object response = envelope.getResponse();
		return response instanceof SoapObject ? Collections.singletonList((SoapObject) response) : response;

	}

	/**
	 * This is method craft the encoded authorization string for http headers.
	 * 
	 * @param userName
	 *            This is the name of the user.
	 * @param password
	 *            This is the password for the authorization of user.
	 * @return This is the encoded authorization string.
	 */
	private static String getEncodedAuthorizationString(String userName, String password) {
		// String concatenation turns a null userName or password into the text "null". NO_WRAP
		// keeps the result on one line, since a line break would split the header value.
		return Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Builds a "version" element in nameSpace that holds a "SOPI" child with the text "1.0".
	 */
	private static Element buildSopiVersionHeader(String nameSpace) {
		Element headerElement = new Element().createElement(nameSpace, "version");

		Element sopiElement = new Element().createElement(nameSpace, "SOPI");
		sopiElement.addChild(Element.TEXT, "1.0");
		headerElement.addChild(Element.ELEMENT, sopiElement);

		return headerElement;
	}

	private static Element buildSopiLocaleHeader(String nameSpace) {
		// Unlike the version header, this element uses the literal "SOPI" as its namespace, and
		// the nameSpace argument is not used.
		Element headerElement = new Element().createElement("SOPI", "locale");

		// Locale.toString joins language and country with an underscore, e.g. "en_US". A locale
		// without a country gives just "en".
		headerElement.addChild(Element.TEXT, Utils.getContext().getResources().getConfiguration().locale.toString());

		return headerElement;
	}

	/**
	 * Gets the property.
	 * 
	 * @param soapObject the soap object
	 * @param propertyName the property name
	 * @return the property, or an empty string if it is missing
	 */
	public static String getProperty(SoapObject soapObject, String propertyName) {
		// A property that comes back null yields "" instead, so callers can pass the result on
		// without a null check.
		return soapObject.getProperty(propertyName) == null ? "" : soapObject.getProperty(propertyName).toString();
	}
}
