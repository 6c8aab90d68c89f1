package com.lanvino.common.util.broadworks;

import android.net.Uri;
import android.util.Base64;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.util.broadworks.object.CallLogsEntries;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.EnterpriseDirectory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Requests to the BroadWorks Xsi-Actions interface of the server given by the BroadWorksXsiServer
 * setting, as the user "user@domain" (or the user name as given when it holds a domain) with HTTP
 * Basic authentication. Any failure, a refused login included, throws BroadWorksException.
 */
public class BroadWorksConnectionManager {

	private static final String[] CALL_LOG_TYPES = { "Received", "Placed", "Missed" };

	/**
	 * The user's call logs: received, placed and missed, keyed by the call status they stand for.
	 */
	public static Map<ICommLog.ECallStatus, CallLogsEntries> loadCallLogs(String user, String domain, String password, String xsiServer) throws BroadWorksException {
		Document document = request("GET", callLogsUrl(user, domain, xsiServer), user, domain, password);
		Map<ICommLog.ECallStatus, CallLogsEntries> callLogs = new EnumMap<ICommLog.ECallStatus, CallLogsEntries>(ICommLog.ECallStatus.class);
		for (ICommLog.ECallStatus status : ICommLog.ECallStatus.values()) {
			CallLogsEntries entries = new CallLogsEntries();
			NodeList lists = document.getElementsByTagName(CALL_LOG_TYPES[status.ordinal()].toLowerCase());
			for (int i = 0; i < lists.getLength(); i++) {
				NodeList items = ((Element) lists.item(i)).getElementsByTagName("callLogsEntry");
				for (int j = 0; j < items.getLength(); j++) {
					Element item = (Element) items.item(j);
					entries.addCallLogsEntry(new CallLogsEntry(Integer.parseInt(text(item, "countryCode")),
							text(item, "phoneNumber"), text(item, "name"), text(item, "time"), text(item, "callLogId")));
				}
			}
			callLogs.put(status, entries);
		}
		return callLogs;
	}

	public static void deleteAllCallLogs(String user, String domain, String password, String xsiServer) throws BroadWorksException {
		request("DELETE", callLogsUrl(user, domain, xsiServer), user, domain, password);
	}

	/**
	 * Deletes one entry: callStatus 0 received, 1 placed, 2 missed, and the id the entry was loaded
	 * with.
	 */
	public static void deleteCallLog(String user, String domain, String password, String xsiServer, int callStatus, int callLogId) throws BroadWorksException {
		request("DELETE", callLogsUrl(user, domain, xsiServer) + "/" + CALL_LOG_TYPES[callStatus] + "/" + callLogId, user, domain, password);
	}

	/**
	 * The enterprise directory as the server gives it to the user: each entry's first and last
	 * name, number and user id.
	 */
	public static EnterpriseDirectory loadEnterprise(String user, String domain, String password, String xsiServer) throws BroadWorksException {
		Document document = request("GET", xsiServer + "/com.broadsoft.xsi-actions/v2.0/user/" + userId(user, domain) + "/directories/Enterprise",
				user, domain, password);
		EnterpriseDirectory directory = new EnterpriseDirectory();
		NodeList items = document.getElementsByTagName("directoryDetails");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			directory.addDirectoryDetails(new DirectoryDetails(text(item, "firstName"), text(item, "lastName"), text(item, "number"), text(item, "userId")));
		}
		return directory;
	}

	private static String userId(String user, String domain) {
		return user.contains("@") ? user : user + "@" + domain;
	}

	private static String callLogsUrl(String user, String domain, String xsiServer) {
		return xsiServer + "/com.broadsoft.xsi-actions/v2.0/user/" + userId(user, domain) + "/directories/CallLogs";
	}

	/**
	 * The summary of the server's ErrorInfo answer, after a new line, or "" when there is none.
	 */
	private static String errorSummary(HttpURLConnection connection) {
		try {
			InputStream in = connection.getErrorStream();
			if (in == null)
				return "";
			try {
				String summary = text(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), "summary");
				return (summary == null) ? "" : "\n" + summary;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return "";
		}
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/**
	 * The user's settings of one service (CallForwardingAlways, DoNotDisturb, ...).
	 */
	public static Document getService(String user, String domain, String password, String xsiServer, String service) throws BroadWorksException {
		return request("GET", servicesUrl(user, domain, xsiServer) + service, user, domain, password, null);
	}

	/**
	 * Changes the user's settings of one service to those of the given document; the server answers
	 * a change it rejects with an error, thrown here.
	 */
	public static void putService(String user, String domain, String password, String xsiServer, String service, String xml) throws BroadWorksException {
		request("PUT", servicesUrl(user, domain, xsiServer) + service, user, domain, password, xml);
	}

	public static void addAnywhereLocation(String user, String domain, String password, String xsiServer, String xml) throws BroadWorksException {
		request("POST", servicesUrl(user, domain, xsiServer) + "BroadWorksAnywhere/Location", user, domain, password, xml);
	}

	public static void deleteAnywhereLocation(String user, String domain, String password, String xsiServer, String phoneNumber) throws BroadWorksException {
		request("DELETE", servicesUrl(user, domain, xsiServer) + "BroadWorksAnywhere/Location/" + Uri.encode(phoneNumber), user, domain, password, null);
	}

	/**
	 * Has the server place a call from the user's phone to the number (click to dial).
	 */
	public static void call(String user, String domain, String password, String xsiServer, String number) throws BroadWorksException {
		request("POST", xsiServer + "/com.broadsoft.xsi-actions/v2.0/user/" + userId(user, domain) + "/calls/new?address=" + Uri.encode(number), user, domain, password, null);
	}

	private static String servicesUrl(String user, String domain, String xsiServer) {
		return xsiServer + "/com.broadsoft.xsi-actions/v2.0/user/" + userId(user, domain) + "/services/";
	}

	private static Document request(String method, String url, String user, String domain, String password) throws BroadWorksException {
		return request(method, url, user, domain, password, null);
	}

	/**
	 * Sends the request, with the XML body when there is one, and returns the parsed XML answer of
	 * a GET. A refused request throws with the server's status and its error summary.
	 */
	private static Document request(String method, String url, String user, String domain, String password, String body) throws BroadWorksException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			String credentials = userId(user, domain) + ":" + password;
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
				throw new BroadWorksException(status + " " + connection.getResponseMessage() + errorSummary(connection));
			}
			if (!method.equals("GET")) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new BroadWorksException(e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
