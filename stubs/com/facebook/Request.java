/*
 * Stand-in for the Facebook SDK 3.x (not served): a request to the stand-in service
 * facebook.FacebookServer. It answers the FQL query of status messages
 * ("SELECT message, time FROM status WHERE uid = ID LIMIT N") on /fql; anything else, or a closed
 * session, gets a reply without a graph object. executeAsync answers on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import facebook.FacebookServer;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private static final Pattern STATUS_QUERY = Pattern.compile("SELECT message, time FROM status WHERE uid = (\\S+) LIMIT (-?\\d+)");

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mCallback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallback.onCompleted(new Response(execute()));
			}
		});
	}

	private GraphObject execute() {
		if (mSession == null || !mSession.isOpened() || !"/fql".equals(mGraphPath))
			return null;
		Matcher query = STATUS_QUERY.matcher(mParameters.getString("q", ""));
		if (!query.matches())
			return null;
		try {
			JSONArray data = new JSONArray();
			for (String[] status : FacebookServer.statuses(query.group(1), Integer.parseInt(query.group(2))))
				data.put(new JSONObject().put("message", status[0]).put("time", status[1]));
			return new GraphObject(new JSONObject().put("data", data));
		} catch (JSONException e) {
			return null;
		}
	}
}
