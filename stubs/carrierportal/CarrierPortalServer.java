package carrierportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the carrier's web portal, which cannot be had: a JDK HTTP server on 127.0.0.1 that
 * keeps its subscribers in memory and answers the app's reads from them, for the subscriber whose
 * credentials come as HTTP Basic authentication (401 otherwise):
 * GET callmanagement/activerule answers "true" or "false"; GET e911/address the address as JSON
 * (street, city, province, postalCode), {} when none is set. Point ESetting.CarrierPortalUrl at
 * getUrl().
 */
public class CarrierPortalServer {
	private final HttpServer mServer;
	private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
	private final Map<String, Boolean> mActiveRules = new ConcurrentHashMap<String, Boolean>();
	private final Map<String, JSONObject> mAddresses = new ConcurrentHashMap<String, JSONObject>();

	public CarrierPortalServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/callmanagement/activerule", new Handler() {
			@Override
			String answer(String user) {
				return String.valueOf(mActiveRules.containsKey(user) && mActiveRules.get(user));
			}
		});
		mServer.createContext("/e911/address", new Handler() {
			@Override
			String answer(String user) {
				JSONObject address = mAddresses.get(user);
				return address == null ? "{}" : address.toString();
			}
		});
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public void addSubscriber(String user, String password) {
		mPasswords.put(user, password);
	}

	public void setActiveRule(String user, boolean active) {
		mActiveRules.put(user, active);
	}

	public void setE911Address(String user, String street, String city, String province, String postalCode) throws JSONException {
		mAddresses.put(user, new JSONObject().put("street", street).put("city", city).put("province", province).put("postalCode", postalCode));
	}

	private abstract class Handler implements HttpHandler {
		abstract String answer(String user);

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String user = subscriber(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = user == null ? new byte[0] : answer(user).getBytes("UTF-8");
			exchange.sendResponseHeaders(user == null ? 401 : 200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/**
	 * The subscriber that the Basic credentials name, or null when they are missing or wrong.
	 */
	private String subscriber(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)));
		int colon = credentials.indexOf(':');
		if (colon < 0)
			return null;
		String user = credentials.substring(0, colon);
		return credentials.substring(colon + 1).equals(mPasswords.get(user)) ? user : null;
	}
}
