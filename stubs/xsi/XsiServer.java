package xsi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the BroadWorks Xsi-Actions server, which cannot be reached: a JDK HttpServer on
 * 127.0.0.1 (a free port) that keeps each user's password and call logs (placed, received,
 * missed) and answers the call-log requests of BroadWorksConnectionManager from that state:
 * GET and DELETE of /com.broadsoft.xsi-actions/v2.0/user/{user}/directories/CallLogs, and DELETE
 * of .../CallLogs/{Placed|Received|Missed}/{id} for one entry. Requests authenticate with HTTP
 * Basic as the user of the path; a wrong password is answered 401, another user's path 403.
 * Point the app at it with the setting BroadWorksXsiServer = url().
 * It also keeps each user's service settings: GET and PUT of .../user/{user}/services/{service}
 * for CallForwardingAlways, CallForwardingBusy, CallForwardingNoAnswer, DoNotDisturb,
 * RemoteOffice, SimultaneousRingPersonal (with its simRingLocations) and BroadWorksAnywhere,
 * POST .../BroadWorksAnywhere/Location and DELETE .../BroadWorksAnywhere/Location/{phoneNumber};
 * a PUT changes the elements it carries. A change that leaves a service active without its number,
 * a number that is not a phone number or rings outside 2..20 is refused with 400 and an ErrorInfo
 * summary, and nothing changes. POST .../user/{user}/calls/new?address={number} records a
 * click-to-dial call (calls()).
 * GET .../user/{user}/directories/Enterprise answers the enterprise directory, the same for every
 * user: the entries seeded with addDirectoryEntry, in that order, a name or number left out when
 * null.
 */
public class XsiServer {
	private static final String PREFIX = "/com.broadsoft.xsi-actions/v2.0/user/";

	private final HttpServer mServer;
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	/** user -> list name (placed, received, missed) -> entries */
	private final Map<String, Map<String, List<String[]>>> mCallLogs = new HashMap<String, Map<String, List<String[]>>>();
	private int mNextId = 1;
	/** user -> service -> element -> value */
	private final Map<String, Map<String, Map<String, String>>> mServices = new HashMap<String, Map<String, Map<String, String>>>();
	/** user -> BroadWorks Anywhere locations {phoneNumber, description, active} */
	private final Map<String, List<String[]>> mAnywhere = new HashMap<String, List<String[]>>();
	/** user -> simultaneous ring locations {address, answerConfirmationRequired} */
	private final Map<String, List<String[]>> mSimRing = new HashMap<String, List<String[]>>();
	private final List<String> mCalls = new ArrayList<String>();
	/** the enterprise directory: {userId, firstName, lastName, number} */
	private final List<String[]> mDirectory = new ArrayList<String[]>();

	public XsiServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(PREFIX, this::handle);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized void addUser(String userId, String password) {
		mPasswords.put(userId, password);
		Map<String, List<String[]>> lists = new LinkedHashMap<String, List<String[]>>();
		for (String list : new String[] { "placed", "received", "missed" })
			lists.put(list, new ArrayList<String[]>());
		mCallLogs.put(userId, lists);
		Map<String, Map<String, String>> services = new HashMap<String, Map<String, String>>();
		services.put("CallForwardingAlways", fields("active", "false", "ringSplash", "false"));
		services.put("CallForwardingBusy", fields("active", "false"));
		services.put("CallForwardingNoAnswer", fields("active", "false", "numberOfRings", "3"));
		services.put("DoNotDisturb", fields("active", "false", "ringSplash", "false"));
		services.put("RemoteOffice", fields("active", "false"));
		services.put("SimultaneousRingPersonal", fields("active", "false", "incomingCalls", "Ring for all Incoming Calls"));
		services.put("BroadWorksAnywhere", fields("alertAllLocationsForClickToDialCalls", "false"));
		mServices.put(userId, services);
		mAnywhere.put(userId, new ArrayList<String[]>());
		mSimRing.put(userId, new ArrayList<String[]>());
	}

	private static Map<String, String> fields(String... namesAndValues) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			fields.put(namesAndValues[i], namesAndValues[i + 1]);
		return fields;
	}

	/** One element of a user's service as the server keeps it (null when unset). */
	public synchronized String service(String userId, String service, String element) {
		return mServices.get(userId).get(service).get(element);
	}

	/** The user's BroadWorks Anywhere numbers. */
	public synchronized List<String> anywhereNumbers(String userId) {
		List<String> numbers = new ArrayList<String>();
		for (String[] location : mAnywhere.get(userId))
			numbers.add(location[0]);
		return numbers;
	}

	/** The user's simultaneous ring numbers. */
	public synchronized List<String> simRingNumbers(String userId) {
		List<String> numbers = new ArrayList<String>();
		for (String[] location : mSimRing.get(userId))
			numbers.add(location[0]);
		return numbers;
	}

	/** The click-to-dial calls asked for, as "user -> number". */
	public synchronized List<String> calls() {
		return new ArrayList<String>(mCalls);
	}

	/**
	 * Logs a call of the user: list is placed, received or missed. Returns the entry's callLogId.
	 */
	public synchronized String addCallLog(String userId, String list, String phoneNumber, String name, Date time) {
		String id = (mNextId++) + ":0";
		String iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(time);
		mCallLogs.get(userId).get(list).add(new String[] { phoneNumber, name, iso, id });
		return id;
	}

	/**
	 * Adds an entry to the enterprise directory; firstName, lastName and number may be null.
	 */
	public synchronized void addDirectoryEntry(String userId, String firstName, String lastName, String number) {
		mDirectory.add(new String[] { userId, firstName, lastName, number });
	}

	/**
	 * The number of the user's entries in one list.
	 */
	public synchronized int count(String userId, String list) {
		return mCallLogs.get(userId).get(list).size();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
		String user = path[0];
		String method = exchange.getRequestMethod();
		int status;
		String body = null;
		String authenticated = authenticatedUser(exchange);
		if (!user.equals(authenticated)) {
			status = (authenticated == null) ? 401 : 403;
		} else if (path.length == 3 && path[1].equals("directories") && path[2].equals("CallLogs")) {
			status = 200;
			if (method.equals("GET")) {
				body = callLogsXml(mCallLogs.get(user));
			} else {
				for (List<String[]> entries : mCallLogs.get(user).values())
					entries.clear();
			}
		} else if (path.length == 3 && path[1].equals("directories") && path[2].equals("Enterprise") && method.equals("GET")) {
			status = 200;
			body = enterpriseXml();
		} else if (path.length == 5 && method.equals("DELETE") && mCallLogs.get(user).containsKey(path[3].toLowerCase())) {
			status = 404;
			for (Iterator<String[]> it = mCallLogs.get(user).get(path[3].toLowerCase()).iterator(); it.hasNext();) {
				if (it.next()[3].split(":")[0].equals(path[4].split(":")[0])) {
					it.remove();
					status = 200;
				}
			}
		} else if (path.length >= 3 && path[1].equals("services") && mServices.get(user).containsKey(path[2])) {
			String[] answer = service(user, method, path, exchange);
			status = Integer.parseInt(answer[0]);
			body = answer[1];
		} else if (path.length == 3 && path[1].equals("calls") && path[2].equals("new") && method.equals("POST")) {
			String query = exchange.getRequestURI().getQuery();
			mCalls.add(user + " -> " + query.substring(query.indexOf("address=") + 8));
			status = 201;
		} else {
			status = 404;
		}
		if (status == 401)
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"BroadWorks\"");
		byte[] bytes = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Answers a request on one of the user's services: {status, body}.
	 */
	private String[] service(String user, String method, String[] path, HttpExchange exchange) throws IOException {
		String name = path[2];
		Map<String, String> fields = mServices.get(user).get(name);
		if (path.length == 3 && method.equals("GET"))
			return new String[] { "200", serviceXml(user, name, fields) };
		Element request;
		try {
			request = method.equals("DELETE") ? null
					: DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
		} catch (Exception e) {
			return error(400, "Bad request: " + e.getMessage());
		}
		if (path.length == 3 && method.equals("PUT")) {
			Map<String, String> changed = new LinkedHashMap<String, String>(fields);
			for (Node node = request.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && !node.getNodeName().equals("simRingLocations"))
					changed.put(node.getNodeName(), node.getTextContent());
			}
			String problem = check(name, changed);
			NodeList simRing = request.getElementsByTagName("simRingLocation");
			List<String[]> locations = new ArrayList<String[]>();
			for (int i = 0; i < simRing.getLength(); i++) {
				Element location = (Element) simRing.item(i);
				locations.add(new String[] { childText(location, "address"), childText(location, "answerConfirmationRequired") });
				if (!isNumber(locations.get(i)[0]))
					problem = "Invalid simultaneous ring number: " + locations.get(i)[0];
			}
			if (problem != null)
				return error(400, problem);
			fields.putAll(changed);
			if (request.getElementsByTagName("simRingLocations").getLength() > 0)
				mSimRing.put(user, locations);
			return new String[] { "200", null };
		}
		if (name.equals("BroadWorksAnywhere") && path.length >= 4 && path[3].equals("Location")) {
			List<String[]> locations = mAnywhere.get(user);
			if (path.length == 5 && method.equals("DELETE")) {
				for (Iterator<String[]> it = locations.iterator(); it.hasNext();) {
					if (it.next()[0].equals(path[4])) {
						it.remove();
						return new String[] { "200", null };
					}
				}
				return error(404, "No such location: " + path[4]);
			}
			if (path.length == 4 && method.equals("POST")) {
				String number = childText(request, "phoneNumber");
				if (!isNumber(number))
					return error(400, "Invalid phone number: " + number);
				for (String[] location : locations) {
					if (location[0].equals(number))
						return error(409, "Location already exists: " + number);
				}
				locations.add(new String[] { number, childText(request, "description"), String.valueOf(Boolean.parseBoolean(childText(request, "active"))) });
				return new String[] { "201", null };
			}
		}
		return error(404, "Not found");
	}

	/**
	 * Why the service's settings cannot be taken, or null when they can.
	 */
	private static String check(String name, Map<String, String> fields) {
		String numberField = name.startsWith("CallForwarding") ? "forwardToPhoneNumber" : name.equals("RemoteOffice") ? "remoteOfficeNumber" : null;
		if (numberField != null) {
			String number = fields.get(numberField);
			if (number != null && !number.isEmpty() && !isNumber(number))
				return "Invalid phone number: " + number;
			if (Boolean.parseBoolean(fields.get("active")) && (number == null || number.isEmpty()))
				return "A phone number is required to activate " + name;
		}
		if (fields.get("numberOfRings") != null) {
			int rings = Integer.parseInt(fields.get("numberOfRings"));
			if (rings < 2 || rings > 20)
				return "Number of rings out of range 2..20: " + rings;
		}
		return null;
	}

	private static boolean isNumber(String number) {
		return number != null && number.matches("\\+?[0-9*#]{2,30}");
	}

	private static String childText(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String[] error(int status, String summary) {
		return new String[] { String.valueOf(status),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ErrorInfo xmlns=\"http://schema.broadsoft.com/xsi\"><summary>" + escape(summary)
						+ "</summary></ErrorInfo>" };
	}

	private String serviceXml(String user, String name, Map<String, String> fields) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(name).append(" xmlns=\"http://schema.broadsoft.com/xsi\">");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getValue() != null)
				xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue())).append("</").append(field.getKey()).append('>');
		}
		if (name.equals("SimultaneousRingPersonal")) {
			xml.append("<simRingLocations>");
			for (String[] location : mSimRing.get(user))
				xml.append("<simRingLocation><address>").append(escape(location[0])).append("</address><answerConfirmationRequired>")
						.append(location[1]).append("</answerConfirmationRequired></simRingLocation>");
			xml.append("</simRingLocations>");
		} else if (name.equals("BroadWorksAnywhere")) {
			xml.append("<locations>");
			for (String[] location : mAnywhere.get(user))
				xml.append("<location><phoneNumber>").append(escape(location[0])).append("</phoneNumber><description>")
						.append(escape(location[1] == null ? "" : location[1])).append("</description><active>").append(location[2])
						.append("</active></location>");
			xml.append("</locations>");
		}
		return xml.append("</").append(name).append('>').toString();
	}

	/**
	 * The user of the request's Basic credentials when the password matches, else null.
	 */
	private String authenticatedUser(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic "))
			return null;
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return (credentials.length == 2 && credentials[1].equals(mPasswords.get(credentials[0]))) ? credentials[0] : null;
	}

	private static String callLogsXml(Map<String, List<String[]>> lists) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CallLogs xmlns=\"http://schema.broadsoft.com/xsi\">");
		for (Map.Entry<String, List<String[]>> list : lists.entrySet()) {
			xml.append('<').append(list.getKey()).append('>');
			for (String[] e : list.getValue()) {
				xml.append("<callLogsEntry><countryCode>1</countryCode><phoneNumber>").append(escape(e[0]))
						.append("</phoneNumber><name>").append(escape(e[1])).append("</name><time>").append(e[2])
						.append("</time><callLogId>").append(e[3]).append("</callLogId></callLogsEntry>");
			}
			xml.append("</").append(list.getKey()).append('>');
		}
		return xml.append("</CallLogs>").toString();
	}

	private String enterpriseXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Enterprise xmlns=\"http://schema.broadsoft.com/xsi\">");
		xml.append("<startIndex>1</startIndex><numberOfRecords>").append(mDirectory.size()).append("</numberOfRecords><totalAvailableRecords>")
				.append(mDirectory.size()).append("</totalAvailableRecords><enterpriseDirectory>");
		String[] names = { "userId", "firstName", "lastName", "number" };
		for (String[] entry : mDirectory) {
			xml.append("<directoryDetails>");
			for (int i = 0; i < names.length; i++) {
				if (entry[i] != null)
					xml.append('<').append(names[i]).append('>').append(escape(entry[i])).append("</").append(names[i]).append('>');
			}
			xml.append("</directoryDetails>");
		}
		return xml.append("</enterpriseDirectory></Enterprise>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
