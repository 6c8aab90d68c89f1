package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the help desk's remote debug server, which cannot be reached. Two servers on
 * 127.0.0.1 with free ports:
 * - login (authUrl()): a JDK HttpServer taking the phone's POST of user, spid and device. Without
 *   the help desk's credentials (HTTP Basic) it answers 401 with a Basic challenge; with them it
 *   opens a session and answers 200 with the session's JSESSIONID cookie.
 * - session (webSocketUrl()): a WebSocket server (Java-WebSocket) that takes a connection only
 *   with the cookie of an open session. The help desk's agent sends commands (send) and reads
 *   what the phone sent (nextMessage), as JSON objects with type, content, source, user.
 * Point the app at it with the settings RemoteDebugAuthUrl = authUrl(), RemoteDebugUrl =
 * webSocketUrl(), RemoteDebugAuthUser and RemoteDebugAuthPassword = the credentials given here.
 */
public class HelpDeskServer {
	private final String mUser;
	private final String mPassword;
	private final HttpServer mLogin;
	private final Sessions mSessions;
	/** session id -> the login form (user, spid, device) */
	private final Map<String, Map<String, String>> mLogins = new HashMap<String, Map<String, String>>();
	private final BlockingQueue<JSONObject> mReceived = new LinkedBlockingQueue<JSONObject>();
	private volatile WebSocket mPhone;

	public HelpDeskServer(String user, String password) throws IOException, InterruptedException {
		mUser = user;
		mPassword = password;
		mLogin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mLogin.createContext("/login", this::login);
		mLogin.start();
		mSessions = new Sessions();
		mSessions.setReuseAddr(true);
		mSessions.start();
		mSessions.started.await(5, TimeUnit.SECONDS);
	}

	public String authUrl() {
		return "http://127.0.0.1:" + mLogin.getAddress().getPort() + "/login";
	}

	public String webSocketUrl() {
		return "ws://127.0.0.1:" + mSessions.getPort() + "/session";
	}

	public void stop() throws InterruptedException {
		mLogin.stop(0);
		mSessions.stop(1000);
	}

	/** The login form of the phone now connected, or null. */
	public synchronized Map<String, String> connectedLogin() {
		WebSocket phone = mPhone;
		return phone == null ? null : mLogins.get(phone.<String>getAttachment());
	}

	/** Sends the agent's command to the phone now connected. */
	public void send(String content) throws JSONException {
		mPhone.send(new JSONObject().put("type", "REQUEST").put("content", content).put("source", "HELP_DESK").toString());
	}

	/** Sends text that is not a message. */
	public void sendRaw(String text) {
		mPhone.send(text);
	}

	/** Ends the session from the help desk's side. */
	public void hangUp() {
		mPhone.close();
	}

	/** The next message the phone sent, or null while there is none. */
	public JSONObject nextMessage() {
		return mReceived.poll();
	}

	private void login(HttpExchange exchange) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString((mUser + ":" + mPassword).getBytes(StandardCharsets.ISO_8859_1));
		if (!"POST".equals(exchange.getRequestMethod()) || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"helpdesk\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		try (InputStream in = exchange.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		synchronized (this) {
			mLogins.put(sessionId, form);
		}
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private synchronized String sessionOf(ClientHandshake handshake) {
		String cookies = handshake.getFieldValue("Cookie");
		for (String cookie : cookies.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals("JSESSIONID") && mLogins.containsKey(pair[1]))
				return pair[1];
		}
		return null;
	}

	private class Sessions extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Sessions() {
			super(new InetSocketAddress("127.0.0.1", 0));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			String session = sessionOf(handshake);
			if (session == null) {
				conn.close(1008, "no session");
				return;
			}
			conn.setAttachment(session);
			mPhone = conn;
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				mReceived.add(new JSONObject(message));
			} catch (JSONException e) {
				mReceived.add(new JSONObject());
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			if (conn == mPhone)
				mPhone = null;
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}
	}
}
