package com.lanvino.common.controller.remotedebug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message between the phone and the help desk. On the wire it is a JSON object with the
 * fields type, content, source, connId, user and sender; a field without value is left out.
 */
public class RemoteDebugMessage {
	public enum Type {
		REQUEST,
		RESPONSE,
		ERROR
	}

	public enum Source {
		MOBILE_CLIENT,
		HELP_DESK
	}

	private final Type type;
	private final String content;
	private final Source source;
	private final String connId;
	private final String user;
	private final String sender;

	public RemoteDebugMessage(Type type, String content, Source source, String connId, String user, String sender) {
		this.type = type;
		this.content = content;
		this.source = source;
		this.connId = connId;
		this.user = user;
		this.sender = sender;
	}

	public String getContent() {
		return content;
	}

	public String serialize() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type.name());
		json.putOpt("content", content);
		json.putOpt("source", source == null ? null : source.name());
		json.putOpt("connId", connId);
		json.putOpt("user", user);
		json.putOpt("sender", sender);
		return json.toString();
	}

	/**
	 * Reads a message as serialize writes it; anything else is a RemoteDebugException.
	 */
	public static RemoteDebugMessage deserialize(String text) throws RemoteDebugException {
		try {
			JSONObject json = new JSONObject(text);
			String source = json.optString("source", null);
			return new RemoteDebugMessage(Type.valueOf(json.getString("type")), json.optString("content", null),
					source == null ? null : Source.valueOf(source), json.optString("connId", null),
					json.optString("user", null), json.optString("sender", null));
		} catch (JSONException e) {
			throw new RemoteDebugException("Malformed message: " + text);
		} catch (IllegalArgumentException e) {
			throw new RemoteDebugException("Malformed message: " + text);
		}
	}
}
