package cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Cast receiver device on the network, which cannot be had, with the receiver
 * application it runs. appear() puts its route in the media router; the Cast API stand-in
 * (stubs/com/google/android/gms) launches and stops its application and passes messages to it.
 * It keeps every message the sender sent (messages), sends messages back (send), and reads a
 * frame of the MJPEG video stream the sender serves (readVideoFrame). reset() forgets every
 * device.
 */
public class CastReceiver {
	private static final Map<String, CastReceiver> sDevices = new HashMap<String, CastReceiver>();

	private final CastDevice mDevice;
	private final String mApplicationId;
	private final String mApplicationName;
	private final List<String> mMessages = new ArrayList<String>();
	private final Map<String, Cast.MessageReceivedCallback> mSenders = new HashMap<String, Cast.MessageReceivedCallback>();
	private String mSessionId;
	private Cast.Listener mListener;
	private int mSessions;

	public CastReceiver(String deviceId, String name, String applicationId, String applicationName) {
		mDevice = new CastDevice(deviceId, name);
		mApplicationId = applicationId;
		mApplicationName = applicationName;
		synchronized (CastReceiver.class) {
			sDevices.put(deviceId, this);
		}
	}

	public static synchronized CastReceiver find(String deviceId) {
		return sDevices.get(deviceId);
	}

	public static synchronized void reset() {
		sDevices.clear();
		MediaRouter.reset();
	}

	/** The device's route appears in the media router; returns it. */
	public MediaRouter.RouteInfo appear(Context context) {
		Bundle extras = new Bundle();
		mDevice.putInBundle(extras);
		MediaRouter.RouteInfo route = new MediaRouter.RouteInfo(mDevice.getDeviceId(), mDevice.getFriendlyName(),
				Arrays.asList(CastMediaControlIntent.categoryForCast(mApplicationId)), extras);
		MediaRouter.getInstance(context).addRoute(route);
		return route;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	/** Launches the application; returns the session id, or null for an application it lacks. */
	public synchronized String launch(String applicationId, Cast.Listener listener) {
		if (!mApplicationId.equals(applicationId))
			return null;
		mListener = listener;
		if (mSessionId == null)
			mSessionId = mDevice.getDeviceId() + "-" + (++mSessions);
		return mSessionId;
	}

	public synchronized boolean isRunning() {
		return mSessionId != null;
	}

	public synchronized boolean stop() {
		boolean running = mSessionId != null;
		mSessionId = null;
		mSenders.clear();
		return running;
	}

	/** A message from the sender; kept while the application runs. */
	public synchronized boolean receive(String namespace, String message) {
		if (mSessionId == null)
			return false;
		mMessages.add(message);
		return true;
	}

	public synchronized List<String> messages() {
		return new ArrayList<String>(mMessages);
	}

	public synchronized void setSender(String namespace, Cast.MessageReceivedCallback callback) {
		if (callback == null)
			mSenders.remove(namespace);
		else
			mSenders.put(namespace, callback);
	}

	/** The application sends a message to the sender listening on namespace. */
	public void send(final String namespace, final String message) {
		final Cast.MessageReceivedCallback sender;
		synchronized (this) {
			sender = mSenders.get(namespace);
		}
		if (sender != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					sender.onMessageReceived(mDevice, namespace, message);
				}
			});
		}
	}

	/** The application ends by itself. */
	public void exit() {
		final Cast.Listener listener;
		synchronized (this) {
			listener = mListener;
			stop();
		}
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onApplicationDisconnected(0);
				}
			});
		}
	}

	/**
	 * Connects to the sender's MJPEG stream at url (its host, which may be empty on a sender
	 * without a network address, replaced by host) and returns the first JPEG frame.
	 */
	public static byte[] readVideoFrame(String url, String host) throws IOException {
		try (Socket socket = new Socket(host, new URL(url).getPort())) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = -1;
			String line;
			while ((line = readLine(in)) != null) {
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring("content-length:".length()).trim());
				else if (line.isEmpty() && length >= 0)
					break;
			}
			if (length < 0)
				throw new IOException("no frame");
			byte[] frame = new byte[length];
			in.readFully(frame);
			return frame;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				line.write(c);
		}
		return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
	}
}
