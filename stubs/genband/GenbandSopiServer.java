package genband;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the Genband SOPI back-end, which cannot be reached: a JDK HttpServer on 127.0.0.1
 * (a free port) answering SOAP 1.1 requests at url() + service, where url() is also the namespace
 * of the operations (the account setting GenbandAccSopiServer = url()). Requests authenticate with
 * HTTP Basic as "user@domain" and the password given to addUser; others are answered 401.
 * - AddressBookUserService: getAddressBook, addAddressBookEntry, modifyAddressBookEntry (by the
 *   key's name) and removeAddressBookEntry over each user's personal address book, kept as state.
 * - GABUserService: searchGABByNameRange (name, first or last name starts with the text),
 *   searchGABByPhoneNumberRange (a number's digits start with the text's) and
 *   searchGABByUserNameRange (the user part of the primary contact starts with the text) over the
 *   directory entries a run or test seeds, from start up to stop.
 * - PresenceAuthorizationUserService: addAuthorizedUser, addBannedUser, addPoliteBlockedUser of a
 *   watcher's userURI, kept per user, each list's latest answer winning.
 * Entries are maps of the address book entry's fields (name, buddy, businessPhoneNumber,
 * emailAddress, fax, firstName, homePhoneNumber, lastName, mobile, pager, photoURL,
 * primaryContact). A failed operation is answered 500 with a SOAP Fault.
 */
public class GenbandSopiServer {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String[] FIELDS = { "name", "buddy", "businessPhoneNumber", "emailAddress", "fax", "firstName", "homePhoneNumber", "lastName", "mobile", "pager",
	    "photoURL", "primaryContact" };
	private static final String[] PHONES = { "businessPhoneNumber", "homePhoneNumber", "mobile", "fax", "pager" };

	private static final Map<String, String> AUTHORIZATIONS = new HashMap<String, String>();
	static {
		AUTHORIZATIONS.put("addAuthorizedUser", "authorized");
		AUTHORIZATIONS.put("addBannedUser", "banned");
		AUTHORIZATIONS.put("addPoliteBlockedUser", "politeBlocked");
	}

	private final HttpServer mServer;
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, List<Map<String, String>>> mAddressBooks = new HashMap<String, List<Map<String, String>>>();
	private final List<Map<String, String>> mDirectory = new ArrayList<Map<String, String>>();
	/** user -> watcher URI -> authorized, banned or politeBlocked */
	private final Map<String, Map<String, String>> mAuthorizations = new HashMap<String, Map<String, String>>();

	public GenbandSopiServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/sopi/", this::handle);
		mServer.start();
	}

	/** The SOPI server setting: the services' URL prefix and namespace. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/sopi/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized void addUser(String user, String password) {
		mPasswords.put(user, password);
		mAddressBooks.put(user, new ArrayList<Map<String, String>>());
		mAuthorizations.put(user, new LinkedHashMap<String, String>());
	}

	/** Adds an entry to the user's address book: field names and values in turn. */
	public synchronized void addAddressBookEntry(String user, String... fieldsAndValues) {
		mAddressBooks.get(user).add(entry(fieldsAndValues));
	}

	/** Adds an entry to the directory: field names and values in turn. */
	public synchronized void addDirectoryEntry(String... fieldsAndValues) {
		mDirectory.add(entry(fieldsAndValues));
	}

	/** A copy of the user's address book. */
	public synchronized List<Map<String, String>> addressBook(String user) {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : mAddressBooks.get(user))
			copy.add(new HashMap<String, String>(entry));
		return copy;
	}

	/** The user's latest answer to the watcher: authorized, banned, politeBlocked, or null. */
	public synchronized String authorization(String user, String watcherUri) {
		return mAuthorizations.get(user).get(watcherUri);
	}

	private static Map<String, String> entry(String... fieldsAndValues) {
		Map<String, String> entry = new HashMap<String, String>();
		for (int i = 0; i + 1 < fieldsAndValues.length; i += 2)
			entry.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		return entry;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String user = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null || !"POST".equals(exchange.getRequestMethod())) {
				send(exchange, user == null ? 401 : 405, null);
				return;
			}
			String service = exchange.getRequestURI().getPath().substring("/sopi/".length());
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(exchange.getRequestBody(), null);
			Document request = new Document();
			request.parse(parser);
			Element envelope = request.getRootElement();
			Element operation = children(envelope.getElement(envelope.indexOf(ENV, "Body", 0))).get(0);
			if (!url().equals(operation.getNamespace()))
				throw new IllegalArgumentException("Unknown namespace " + operation.getNamespace());
			List<Map<String, String>> result = answer(user, service, operation.getName(), arguments(operation));
			send(exchange, 200, response(operation.getName() + "Response", result, null));
		} catch (RuntimeException | org.xmlpull.v1.XmlPullParserException e) {
			send(exchange, 500, response(null, null, String.valueOf(e.getMessage())));
		}
	}

	/** The operation's result entries (none for a change); throws when it cannot be done. */
	private List<Map<String, String>> answer(String user, String service, String operation, Map<String, Map<String, String>> arguments) {
		List<Map<String, String>> book = mAddressBooks.get(user);
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		String key = service + "/" + operation;
		if (key.equals("AddressBookUserService/getAddressBook")) {
			result.addAll(book);
		} else if (key.equals("AddressBookUserService/addAddressBookEntry")) {
			Map<String, String> entry = arguments.get("AddressBookEntryDO");
			if (find(book, entry.get("name")) != null)
				throw new IllegalArgumentException("Entry " + entry.get("name") + " already exists");
			book.add(entry);
		} else if (key.equals("AddressBookUserService/modifyAddressBookEntry")) {
			Map<String, String> old = existing(book, arguments.get("AddrBookEntryNaturalKeyDO").get("name"));
			book.set(book.indexOf(old), arguments.get("AddressBookEntryDO"));
		} else if (key.equals("AddressBookUserService/removeAddressBookEntry")) {
			book.remove(existing(book, arguments.get("AddrBookEntryNaturalKeyDO").get("name")));
		} else if (key.startsWith("GABUserService/searchGABBy")) {
			String text = arguments.get("SearchCriteriaDO").get("searchCriteria").toLowerCase(Locale.US);
			for (Map<String, String> entry : mDirectory) {
				if (operation.equals("searchGABByNameRange") ? startsWith(entry, text, "name", "firstName", "lastName")
				    : operation.equals("searchGABByPhoneNumberRange") ? phoneStartsWith(entry, text.replaceAll("[^0-9]", ""))
				    : operation.equals("searchGABByUserNameRange") ? userName(entry.get("primaryContact")).startsWith(text) : unknown(key))
					result.add(entry);
			}
			Map<String, String> range = arguments.get("StartStopDO");
			int start = Math.min(Integer.parseInt(range.get("start")), result.size());
			result = new ArrayList<Map<String, String>>(result.subList(start, Math.max(start, Math.min(Integer.parseInt(range.get("stop")), result.size()))));
		} else if (service.equals("PresenceAuthorizationUserService") && AUTHORIZATIONS.containsKey(operation)) {
			mAuthorizations.get(user).put(arguments.get("userURI").get(""), AUTHORIZATIONS.get(operation));
		} else {
			unknown(key);
		}
		return result;
	}

	private static boolean unknown(String operation) {
		throw new IllegalArgumentException("Unknown operation " + operation);
	}

	private static Map<String, String> find(List<Map<String, String>> book, String name) {
		for (Map<String, String> entry : book)
			if (entry.get("name") != null && entry.get("name").equals(name))
				return entry;
		return null;
	}

	private static Map<String, String> existing(List<Map<String, String>> book, String name) {
		Map<String, String> entry = find(book, name);
		if (entry == null)
			throw new IllegalArgumentException("No entry " + name);
		return entry;
	}

	private static boolean startsWith(Map<String, String> entry, String text, String... fields) {
		for (String field : fields)
			if (entry.get(field) != null && entry.get(field).toLowerCase(Locale.US).startsWith(text))
				return true;
		return false;
	}

	private static boolean phoneStartsWith(Map<String, String> entry, String digits) {
		for (String field : PHONES)
			if (!digits.isEmpty() && entry.get(field) != null && entry.get(field).replaceAll("[^0-9]", "").startsWith(digits))
				return true;
		return false;
	}

	private static String userName(String address) {
		String user = address == null ? "" : address.replaceFirst("^sips?:", "");
		return (user.contains("@") ? user.substring(0, user.indexOf('@')) : user).toLowerCase(Locale.US);
	}

	/** Each argument element's child elements by name; a text-only argument under "". */
	private static Map<String, Map<String, String>> arguments(Element operation) {
		Map<String, Map<String, String>> arguments = new HashMap<String, Map<String, String>>();
		for (Element argument : children(operation)) {
			Map<String, String> values = new HashMap<String, String>();
			List<Element> fields = children(argument);
			if (fields.isEmpty())
				values.put("", text(argument));
			for (Element field : fields)
				values.put(field.getName(), "true".equals(field.getAttributeValue(XSI, "nil")) ? null : text(field));
			arguments.put(argument.getName(), values);
		}
		return arguments;
	}

	private String authenticatedUser(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		String user = colon < 0 ? null : credentials.substring(0, colon);
		return user != null && mPasswords.containsKey(user) && mPasswords.get(user).equals(credentials.substring(colon + 1)) ? user : null;
	}

	/** An envelope with the operation's response holding one return element per entry, or a Fault. */
	private String response(String responseName, List<Map<String, String>> entries, String fault) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KXmlSerializer writer = new KXmlSerializer();
		writer.setOutput(out, "UTF-8");
		writer.startDocument("UTF-8", null);
		writer.setPrefix("soapenv", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Body");
		if (fault != null) {
			writer.startTag(ENV, "Fault");
			writer.startTag("", "faultcode").text("soapenv:Server").endTag("", "faultcode");
			writer.startTag("", "faultstring").text(fault).endTag("", "faultstring");
			writer.endTag(ENV, "Fault");
		} else {
			writer.setPrefix("ns", url());
			writer.startTag(url(), responseName);
			for (Map<String, String> entry : entries) {
				writer.startTag("", "return");
				for (String field : FIELDS)
					if (entry.get(field) != null)
						writer.startTag("", field).text(entry.get(field)).endTag("", field);
				writer.endTag("", "return");
			}
			writer.endTag(url(), responseName);
		}
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.endDocument();
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<Element>();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getType(i) == Element.ELEMENT)
				children.add(parent.getElement(i));
		return children;
	}

	private static String text(Element element) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < element.getChildCount(); i++)
			if (element.isText(i))
				text.append(element.getText(i));
		return text.toString();
	}
}
