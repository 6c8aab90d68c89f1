package nabserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the carrier's network address book server, which cannot be had: a JDK HTTP server
 * on 127.0.0.1 (a free port, getUrl()) that keeps each subscriber's network address book. A POST
 * of {"trigger", "contacts":[{"name", "numbers":[...]}]} with the subscriber's HTTP Basic
 * credentials merges the contacts into the address book (a contact's numbers are those last sent)
 * and is answered 200; wrong credentials get 401, a body that is not such JSON 400.
 * Point ESetting.NabSyncServerUrl at getUrl().
 */
public class NabServer {
	private final HttpServer mServer;
	private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
	/** subscriber -> contact name -> numbers */
	private final Map<String, Map<String, String>> mAddressBooks = new ConcurrentHashMap<String, Map<String, String>>();

	public NabServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/nab";
	}

	public void stop() {
		mServer.stop(0);
	}

	public void addSubscriber(String user, String password) {
		mPasswords.put(user, password);
		mAddressBooks.put(user, new LinkedHashMap<String, String>());
	}

	/** The subscriber's address book: contact name -> its numbers, comma separated. */
	public Map<String, String> addressBook(String user) {
		synchronized (mAddressBooks.get(user)) {
			return new LinkedHashMap<String, String>(mAddressBooks.get(user));
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = (header == null || !header.startsWith("Basic ")) ? new String[0]
				: new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		int status;
		if (credentials.length != 2 || !credentials[1].equals(mPasswords.get(credentials[0]))) {
			status = 401;
		} else {
			try {
				JSONArray contacts = new JSONObject(read(exchange.getRequestBody())).getJSONArray("contacts");
				Map<String, String> book = mAddressBooks.get(credentials[0]);
				synchronized (book) {
					for (int i = 0; i < contacts.length(); i++) {
						JSONArray numbers = contacts.getJSONObject(i).getJSONArray("numbers");
						StringBuilder joined = new StringBuilder();
						for (int j = 0; j < numbers.length(); j++)
							joined.append(j == 0 ? "" : ",").append(numbers.getString(j));
						book.put(contacts.getJSONObject(i).getString("name"), joined.toString());
					}
				}
				status = 200;
			} catch (JSONException e) {
				status = 400;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
