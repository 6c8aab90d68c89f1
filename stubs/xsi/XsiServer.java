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

/**
 * Stand-in for the BroadWorks Xsi-Actions server, which cannot be reached: a JDK HttpServer on
 * 127.0.0.1 (a free port) that keeps each user's password and call logs (placed, received,
 * missed) and answers the call-log requests of BroadWorksConnectionManager from that state:
 * GET and DELETE of /com.broadsoft.xsi-actions/v2.0/user/{user}/directories/CallLogs, and DELETE
 * of .../CallLogs/{Placed|Received|Missed}/{id} for one entry. Requests authenticate with HTTP
 * Basic as the user of the path; a wrong password is answered 401, another user's path 403.
 * Point the app at it with the setting BroadWorksXsiServer = url().
 */
public class XsiServer {
	private static final String PREFIX = "/com.broadsoft.xsi-actions/v2.0/user/";

	private final HttpServer mServer;
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	/** user -> list name (placed, received, missed) -> entries */
	private final Map<String, Map<String, List<String[]>>> mCallLogs = new HashMap<String, Map<String, List<String[]>>>();
	private int mNextId = 1;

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
		} else if (path.length == 5 && method.equals("DELETE") && mCallLogs.get(user).containsKey(path[3].toLowerCase())) {
			status = 404;
			for (Iterator<String[]> it = mCallLogs.get(user).get(path[3].toLowerCase()).iterator(); it.hasNext();) {
				if (it.next()[3].split(":")[0].equals(path[4].split(":")[0])) {
					it.remove();
					status = 200;
				}
			}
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

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
