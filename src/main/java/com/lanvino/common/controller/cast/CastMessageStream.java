/*
 * Turns each cast event into a JSON object whose "action" field names the event, and hands the
 * string to the parent CastCtrl's sendMessage. Each public method builds one self-contained
 * message, so the methods can be called in any order; the parent reference is the only state kept.
 * Exceptions thrown while building or sending are caught and logged rather than rethrown.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CastMessageStream {

	/*
	 * Parent
	 */
	private CastCtrl mCastCtrl;
	
	/*
	 * Constructors
	 */
	protected CastMessageStream(CastCtrl castCtrl, String namespace) throws IllegalArgumentException {
		mCastCtrl = castCtrl;
	}
	
	/**
	 * Sends a start_call message with the name, calltime, avatar and both IPs copied from the
	 * record. A null callData throws inside the try block and is only logged. JSONObject.put
	 * leaves out any field whose value is null.
	 */
	public final void startCall(CastData.CastCallData callData)
	{
		JSONObject json_data = new JSONObject();
		try { 
			json_data.put("action", "start_call");
			json_data.put("name", callData.contactName);
			json_data.put("calltime", callData.callTime);
			json_data.put("avatar", callData.contactAvatarBase64);
			json_data.put("local_ip", callData.localIp);
			json_data.put("remote_ip", callData.remoteIp);
			// The message is sent only after the whole object is built, so a failing put sends
			// nothing.
			mCastCtrl.sendMessage(json_data.toString());
		}
		catch (Exception e) {
			Log.e("TestMessageStream", "Error starting call: " + e.toString());
		}		
	}
	
	/**
	 * Carries only the action, with no payload.
	 */
	public final void stopCall()
	{
		JSONObject json_data = new JSONObject();
		try { 
			json_data.put("action", "stop_call");
			mCastCtrl.sendMessage(json_data.toString());
		}
		catch (Exception e) {
			Log.e("TestMessageStream", "Error stopping video stream: " + e.toString());
		}		
	}
	
	public final void startVideo(CastData.CastVideoData videoData)
	{
		JSONObject json_data = new JSONObject();
		try { 
			json_data.put("action", "start_video");
			json_data.put("video_url", videoData.streamUrl);
			// rotate goes out as a JSON boolean; the record's width and height are not included.
			json_data.put("rotate", videoData.rotate);
			mCastCtrl.sendMessage(json_data.toString());
		}
		catch (Exception e) {
			Log.e("TestMessageStream", "Error starting video stream: " + e.toString());
		}		
	}

	public final void stopVideo()
	{
		JSONObject json_data = new JSONObject();
		try { 
			json_data.put("action", "stop_video");
			mCastCtrl.sendMessage(json_data.toString());
		}
		catch (Exception e) {
			Log.e("TestMessageStream", "Error stopping video stream: " + e.toString());
		}		
	}
	
	public final void sendCallStats(String data)
	{
		JSONObject json_data = new JSONObject();
		try { 
			json_data.put("action", "call_stats");
			// The statistics text becomes a JSON string value, so any JSON it holds arrives
			// escaped rather than nested.
			json_data.put("data", data);
			mCastCtrl.sendMessage(json_data.toString());
		}
		catch (Exception e) {
			Log.e("TestMessageStream", "Error sending call statistics: " + e.toString());
		}		
	}
	
	public final void sendMessages(CastData.CastMessagingData data)
	{
		JSONObject json_data = new JSONObject();
		try { 
			json_data.put("action", "messages");
			JSONArray msgData = new JSONArray();
			// Each item becomes an object with message_text, message_direction and message_time,
			// in list order. An empty list yields "data": [], and a null data argument is caught
			// and logged.
			for (CastData.CastMessagingItem item : data.messages)
			{
				JSONObject json_item = new JSONObject();
				json_item.put("message_text", item.text);
				json_item.put("message_direction", item.direction);
				json_item.put("message_time", item.time);
				msgData.put(json_item);
			}
			json_data.put("data", msgData);
			mCastCtrl.sendMessage(json_data.toString());
		}
		catch (Exception e) {
			Log.e("TestMessageStream", "Error sending messages: " + e.toString());
		}		
	}

	public final void sendSocialData(CastData.CastSocialData data)
	{
		JSONObject json_data = new JSONObject();
		try {
			json_data.put("action", "social");
			JSONArray socialData = new JSONArray();
			// Same shape as sendMessages, with social_text and social_time keys.
			for (CastData.CastTextItem item : data.items)
			{
				JSONObject json_item = new JSONObject();
				json_item.put("social_text", item.text);
				json_item.put("social_time", item.time);
				socialData.put(json_item);
			}
			json_data.put("data", socialData);
			mCastCtrl.sendMessage(json_data.toString());
		}
		catch (Exception e) {
			Log.e("TestMessageStream", "Error sending social data: " + e.toString());
		}
	}
}
