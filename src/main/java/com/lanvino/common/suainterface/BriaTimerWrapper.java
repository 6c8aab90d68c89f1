package com.lanvino.common.suainterface;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Delayed messages kept per handler under a category, an id and a key, so that a later call can
 * cancel the one scheduled under the same key, or all of the category and id when the key is
 * null.
 */
public final class BriaTimerWrapper {
	private static final HashMap<Handler, HashMap<String, Object>> sScheduled = new HashMap<Handler, HashMap<String, Object>>();

	private BriaTimerWrapper() {
	}

	public static synchronized void scheduleADelayedMessage(String category, int id, String key, Handler handler,
			Message msg, long delayMillis) {
		HashMap<String, Object> scheduled = sScheduled.get(handler);
		if (scheduled == null)
			sScheduled.put(handler, scheduled = new HashMap<String, Object>());
		scheduled.put(category + "/" + id + "/" + key, msg.obj);
		handler.sendMessageDelayed(msg, delayMillis);
	}

	public static synchronized void cancelADelayedMessage(String category, int id, String key, Handler handler,
			int what, Object obj) {
		HashMap<String, Object> scheduled = sScheduled.get(handler);
		if (scheduled == null)
			return;
		String prefix = category + "/" + id + "/";
		for (Iterator<Map.Entry<String, Object>> it = scheduled.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			if (key == null ? entry.getKey().startsWith(prefix) : entry.getKey().equals(prefix + key)) {
				handler.removeMessages(what, entry.getValue());
				it.remove();
			}
		}
	}
}
