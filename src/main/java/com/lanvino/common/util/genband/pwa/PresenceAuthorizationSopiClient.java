package com.lanvino.common.util.genband.pwa;

import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * This is the PAM related presence authorization Soap Client. It answers a presence watcher's
 * request on the back-end: the watcher's URI is authorized to see the user's presence, banned, or
 * politely blocked (it sees the user offline). Calls go through SopiClient like those of
 * AddressBookSopiClient.
 */
public class PresenceAuthorizationSopiClient {

	/**
	 * nameSpace plus this name is used both as the endpoint URL and as the SOAP action.
	 */
	private static String PRESENCE_AUTHORIZATION_USER_SERVICE = "PresenceAuthorizationUserService";
	private static String USER_URI = "userURI";
	private static String ADD_AUTHORIZED_USER_METHOD = "addAuthorizedUser";
	private static String ADD_BANNED_USER_METHOD = "addBannedUser";
	private static String ADD_POLITE_BLOCKED_USER_METHOD = "addPoliteBlockedUser";

	public static void addAuthorizedUserRequest(String userName, String password, String nameSpace, String uri, String userAgent, boolean ignoreSopiCertVerify)
	    throws GenbandException {
		call(ADD_AUTHORIZED_USER_METHOD, userName, password, nameSpace, uri, userAgent, ignoreSopiCertVerify);
	}

	public static void addBannedUserRequest(String userName, String password, String nameSpace, String uri, String userAgent, boolean ignoreSopiCertVerify)
	    throws GenbandException {
		call(ADD_BANNED_USER_METHOD, userName, password, nameSpace, uri, userAgent, ignoreSopiCertVerify);
	}

	public static void addPoliteBlockedUserRequest(String userName, String password, String nameSpace, String uri, String userAgent, boolean ignoreSopiCertVerify)
	    throws GenbandException {
		call(ADD_POLITE_BLOCKED_USER_METHOD, userName, password, nameSpace, uri, userAgent, ignoreSopiCertVerify);
	}

	private static void call(String methodName, String userName, String password, String nameSpace, String uri, String userAgent, boolean ignoreSopiCertVerify)
	    throws GenbandException {

		/* Creating SOAP Request */
		PropertyInfo property = new PropertyInfo();
		property.setName(USER_URI);
		property.setValue(uri);
		property.setType(String.class);

		SoapObject request = new SoapObject(nameSpace, methodName);
		request.addProperty(property);

		// Creating Soap Request Envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		// The response is not read; success simply means no exception was thrown.
		try {
			SopiClient.call(envelope, nameSpace, methodName, userName, password, nameSpace + PRESENCE_AUTHORIZATION_USER_SERVICE, nameSpace + PRESENCE_AUTHORIZATION_USER_SERVICE,
			    userAgent, ignoreSopiCertVerify);
		} catch (Exception e) {
			throw new GenbandException(e.getMessage());
		}
	}
}
