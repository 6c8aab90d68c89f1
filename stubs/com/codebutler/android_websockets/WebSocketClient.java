/*
 * Stand-in for the android-websockets WebSocket client (com.codebutler.android_websockets), which
 * is not served: the members the remote debug controller calls, handed on to the served
 * Java-WebSocket client (org.java_websocket). The extra headers go into the opening handshake, and
 * the client's events reach the Listener on the client's own thread.
 */
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {
	public interface Listener {
		void onConnect();
		void onMessage(String message);
		void onMessage(byte[] data);
		void onDisconnect(int code, String reason);
		void onError(Exception error);
	}

	private final org.java_websocket.client.WebSocketClient mClient;

	public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
		Map<String, String> headers = new HashMap<String, String>();
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders)
				headers.put(header.getName(), header.getValue());
		}
		mClient = new org.java_websocket.client.WebSocketClient(uri, headers) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				listener.onError(ex);
			}
		};
	}

	public void connect() {
		mClient.connect();
	}

	public void disconnect() {
		mClient.close();
	}

	public void send(String text) {
		mClient.send(text);
	}
}
