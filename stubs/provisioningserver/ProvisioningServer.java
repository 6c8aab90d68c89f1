package provisioningserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the provisioning server, which cannot be had: a JDK HTTP server on 127.0.0.1 (a
 * free port, getUrl()) that keeps its users, each with a password, settings and accounts. A GET
 * with HTTP Basic credentials of a user is answered with the user's configuration in the branding
 * format (settings as setting elements, each account as a template of type Provisioned, named by
 * its account type and place, with its account settings); wrong credentials get 401. Point
 * ESetting.ProvisioningServerUrl at getUrl().
 */
public class ProvisioningServer {
	private final HttpServer mServer;
	private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
	private final Map<String, Map<String, String>> mSettings = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, List<String[]>> mAccounts = new ConcurrentHashMap<String, List<String[]>>();

	public ProvisioningServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/provisioning";
	}

	public void stop() {
		mServer.stop(0);
	}

	public void addUser(String user, String password) {
		mPasswords.put(user, password);
		mSettings.put(user, new LinkedHashMap<String, String>());
		mAccounts.put(user, new ArrayList<String[]>());
	}

	/** A setting (ESetting name) the user gets. */
	public void setSetting(String user, String name, String value) {
		mSettings.get(user).put(name, value);
	}

	/**
	 * An account the user gets: its type (Sip, Xmpp) and its account settings as EAccSetting names
	 * and values, e.g. "AccountName", "Work", "UserName", "alice".
	 */
	public void addAccount(String user, String accountType, String... settingNamesAndValues) {
		String[] account = new String[settingNamesAndValues.length + 1];
		account[0] = accountType;
		System.arraycopy(settingNamesAndValues, 0, account, 1, settingNamesAndValues.length);
		mAccounts.get(user).add(account);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String user = authenticatedUser(exchange);
		if (user == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Provisioning\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<branding><settings>");
		for (Map.Entry<String, String> setting : mSettings.get(user).entrySet())
			xml.append(setting(setting.getKey(), setting.getValue()));
		xml.append("</settings><templates>");
		int number = 0;
		for (String[] account : mAccounts.get(user)) {
			xml.append("<template name=\"").append(escape(account[0] + " " + ++number)).append("\" type=\"Provisioned\" accountType=\"").append(account[0]).append("\">");
			for (int i = 1; i < account.length; i += 2)
				xml.append(setting(account[i], account[i + 1]));
			xml.append("</template>");
		}
		byte[] body = xml.append("</templates></branding>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String setting(String name, String value) {
		return "<setting name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>";
	}

	private String authenticatedUser(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic "))
			return null;
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return (credentials.length == 2 && credentials[1].equals(mPasswords.get(credentials[0]))) ? credentials[0] : null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
