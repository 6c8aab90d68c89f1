/*
 * Wraps a native socket handle with Java-side state flags, a queue for messages that cannot go out
 * at once, and a retry throttle. connect() or createServer() gets a handle from native code and
 * stores it under the instance lock. send() checks the message and either passes it straight to
 * native code or queues it. close() clears the flags and leaves the native release to a
 * CloseThread. The instance monitor guards handle, port and the flags, while sendLock guards the
 * sending flag.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Socket connection backed by native code. Instance should be first
 * constructed. Then endpoints should be set by the setEndpoints()
 * function, then either a client should be connected using
 * connect(port) or a server created using createServer()
 * 
 */

public final class IccConnection {
	/**
	 * A deferred send; params is copied so later changes to the caller's array do not alter it,
	 * and null params stays null.
	 */
	private final class QueuedMessage {
		public String message;
		public String[] params;
		
		public QueuedMessage(String msg, String[] p) {
			message = msg;
			if (p != null) {
				params = new String[p.length];
				System.arraycopy(p, 0, params, 0, p.length);
			}
		}
	}

	/**
	 * Unbounded, so put() does not block for capacity; send() puts messages here when it cannot
	 * send at once.
	 */
	private LinkedBlockingQueue<QueuedMessage> pendingQueue = new LinkedBlockingQueue<QueuedMessage>();
	
	private boolean sending = false;
	
	private boolean connected = false;
	
	
	private boolean receiving = false;
	
	private boolean ready = false;
	private byte[] readBuffer  = new byte[32 * 1024];
	private byte[] sendBuffer;
	private boolean serviceFlag;
	
	private String name;
	private String host;
	private int port;
	private String endpoint;
	
	private boolean serverSide;
	
	private String pendingText = new String("");
	
	private boolean hasServiceId = false;
	
	public byte[] sessionKey;
	public byte[] sessionSalt;
	
	public String serviceId;
	
	private String lastError = null;
	
	private Vector<String> log = new Vector<String>();
	
	private long lastAttemptTime = 0; 
	
	/**
	 * Native handle, zero meaning none; written under the instance lock by connect(),
	 * createServer() and CloseThread.
	 */
	long handle;
	private boolean closed;
	
	private Object sendLock = new Object();
	private Object receiveLock = new Object();
	
	/**
	 * Goes through close(), whose closed check makes closing again only log.
	 */
	@Override
	public final void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	native final void _close(long h);
	
	native final private  long _createServer(String host, int receiveBufferSize, int sendBufSize);
	
	native final private long  _createClient(int port, String host, int receiveBufferSize, int sendBufSize);
	
	native final private boolean _send(long h,String str, String[] param);
																						
	native final private int _getPort(long conn);
	
	private final IccConnectionRegistry owner;
	
	/**
	 * The side flag decides which call may run: connect() requires it true, createServer()
	 * requires it false.
	 */
	IccConnection(String n, IccConnectionRegistry var, boolean side) {
		GTLog.log(16, "IccConnection::", "IccConnection ( " + n + " ) IN\n");
		name = n;
		owner = var;
		serverSide = side;
	}
	
	final synchronized boolean isReady() {
		return ready;
	}
	
	final synchronized boolean isClosed() {
		return closed;
	}
	
	final synchronized boolean isConnected() {
		return connected;
	}
	
	final void setEndpoints(String n, String h, String e) {
		name = n;
		host = h;
		endpoint = e;
	}
	
	final void setServiceFlag(final boolean value) {
		serviceFlag = value;
	}

	
	/**
	 * Returns true only when p is positive and the native call gives a handle above zero; a result
	 * of zero or below is logged as the error.
	 */
	final boolean connect(final int p) {
		boolean result = false;
		GTLog.log(16, "IccConnection::", "+ IccConnection.connect port=" + p + "\n");
		if (serverSide) {
			if (p > 0) {
				long conn = _createClient(p, host, 32 * 1024, 8 * 1024); 
				if (conn > 0) {
					synchronized (this) {
						handle = conn;
					}
					result = true;
					GTLog.log(16, "IccConnection::", "- IccConnection.connect ok\n");
				} else {
					GTLog.log(12, "IccConnection::", "- IccConnection.connect FAILED error=" + conn + "\n");
				}
			} else {
				GTLog.log(12, "IccConnection::", "- IccConnection.connect - can't connect as port not set\n");
			}
		} else {
			GTLog.log(12, "IccConnection::", "- IccConnection.connect - client can't be created as server\n");
		}
		return result;
	}
	
	final boolean createServer() {
		boolean result = false;
		GTLog.log(16, "IccConnection::", "+ IccConnection.createServer\n");
		if (!serverSide) {
			long conn = _createServer(host, 32 * 1024, 8 * 1024);
			if (conn > 0) {
				// The handle and the port it reports are set under one lock; a reported port of
				// zero or below makes this return false with port unchanged.
				synchronized(this) {
					handle  = conn;
					int newPort = _getPort(conn);
					if (newPort <= 0) {
						GTLog.log(12, "IccConnection::", "- IccConnection.createServer Invalid port: " + newPort + "\n");
						return result;
					}
					port = newPort;
				}
				result = true;
				GTLog.log(16, "IccConnection::", "- IccConnection.createServer port=" + port + "\n");
			} else {
				GTLog.log(12, "IccConnection::", "- IccConnection.createServer - SERVER CREATION FAILED error=" + conn + "\n\n\n");
			}
		} else {
			GTLog.log(12, "IccConnection::", "- IccConnection.createServer - client can't be created as server\n");
		}
		return result;
	}
	
	public final synchronized int getPort() {
		return port;
	}
	
	public final void close() {
		GTLog.log(16, "IccConnection::", "+ IccConnection close");
		// Only the first close starts a CloseThread; the flags drop first, so isConnected() and
		// isReady() report false before the native release runs.
		if (!isClosed()) {
			synchronized(this) {
				connected = false;
				receiving = false;
				ready = false;
				closed = true;
			}
			CloseThread _closer = new CloseThread(this);
			_closer.start();
		}
		GTLog.log(16, "IccConnection::", "- IccConnection close");
	}
	
	final int send(String str, String[] param) {
		int errorCode = 0;
		// The message is parsed as JSON first to record whether it has a service-id; text that is
		// not valid JSON returns 500 before any state check.
		try {
			if (str != null) {
				JSONObject message = new JSONObject(str);
				if (message.has("service-id")) {
					hasServiceId = true;
				} else {
					hasServiceId = false;
				}
			}
		} catch (JSONException e) {
			GTLog.log(12, "IccConnection::", "Can't determine sending message type\n");
			return 500;
		}
		GTLog.log(16, "IccConnection::", "+ send\n");
		// Returns 0 on success, 500 for a null, closed or unconnected send, and 503 when the
		// native send or the queue put fails.
		if (str == null) {
			GTLog.log(12, "IccConnection::", "- send failed - command is null\n");
			errorCode = 500;
		} else if (isClosed()) {
			GTLog.log(12, "IccConnection::", "- send failed - connection/socket closed\n");
			errorCode = 500;
		} else if (!isConnected()) {
			GTLog.log(12, "IccConnection::", "- send failed - connection/socket not connected\n");
			errorCode = 500;
		} else {	
			if (sendBuffer == null) {
				sendBuffer = new byte[8 * 1024];
			}
			boolean sendNow;
			boolean wasSending;
			// Reading and claiming the sending flag happen together under sendLock, so of two
			// concurrent callers at most one gets sendNow.
			synchronized (sendLock) {
				wasSending = sending;
				// Example: sending false and ready false sends now; either flag true queues the
				// message instead.
				sendNow = !sending && !isReady();
				if (sendNow) {
					sending = true;
				}
			}
			if (sendNow) {
				GTLog.log(16, "IccConnection::", "****** Clear - process immediately");
				if (!_send(handle, str, param)) {
					errorCode = 503;
				}
			} else {
				if (wasSending) {
					GTLog.log(16, "IccConnection::", "***** Sending - put on queue");
				} else {
					GTLog.log(16, "IccConnection::", "***** Receiving - put on queue");
				}
				QueuedMessage queued = new QueuedMessage(str, param);
				try {
					pendingQueue.put(queued);
				} catch (Exception e1) {
					GTLog.log(12, "IccConnection::", "Exception on put: " + e1.getMessage());
					errorCode = 503;
				} 
			} 
		}
		return errorCode;
	}
	
	final String getName () {
		return name;
	}
	
	final String getHost() {
		return host;
	}
	
	final String getEndpoint() {
		return endpoint;
	}
	
	/**
	 * Allows one attempt per 10 seconds: with the last allowed attempt at 0 ms, a call at 9999 ms
	 * gets false and one at 10000 ms gets true and becomes the new reference.
	 */
	final boolean allowAttempt() {
		Date curDate = new Date();
		long now = curDate.getTime();
		
		if ((now - lastAttemptTime) < 10000) {
			return false;
		} else {
			lastAttemptTime = now;
			return true;
		}
	}
	
	final void markAsClient() {
		serverSide = false;
	}
}
