package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push server, which cannot be had: a JDK HTTP server on 127.0.0.1 (a free port,
 * getUrl()) that keeps the SIP users it serves and their push registrations. A POST of
 * {"pushRequest":{"type","applicationId","token","sipUser","sip.instance","subscribe"}} with HTTP
 * Basic credentials of that SIP user subscribes (subscribe true) or unsubscribes the device and
 * is answered 200; wrong credentials get 401, a request without a token or of another type 400.
 * Point ESetting.PushServerUrl at getUrl().
 */
public class PushServer {
	private final HttpServer mServer;
	private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
	/** sip user -> the registration's push request */
	private final Map<String, JSONObject> mRegistrations = new ConcurrentHashMap<String, JSONObject>();

	public PushServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/push";
	}

	public void stop() {
		mServer.stop(0);
	}

	public void addUser(String sipUser, String password) {
		mPasswords.put(sipUser, password);
	}

	/** The user's current registration, or null when the device is not subscribed. */
	public JSONObject registration(String sipUser) {
		return mRegistrations.get(sipUser);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		try {
			JSONObject request = new JSONObject(read(exchange.getRequestBody())).getJSONObject("pushRequest");
			String user = request.getString("sipUser");
			if (!exchange.getRequestMethod().equals("POST") || !"gcm".equals(request.optString("type"))
					|| request.optString("token").isEmpty()) {
				status = 400;
			} else if (!(user + ":" + mPasswords.get(user)).equals(credentials(exchange))) {
				status = 401;
			} else {
				if (request.getBoolean("subscribe"))
					mRegistrations.put(user, request);
				else
					mRegistrations.remove(user);
				status = 200;
			}
		} catch (JSONException e) {
			status = 400;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static String credentials(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic "))
			return null;
		return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
