package com.lanvino.common.controller.analytics;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * This class contains the analytics data which comes along with the analytics event
 * 
 */
public class AnalyticsData {
	//mandatory field
	private AnalyticsControllerConstants.EAnalyticsEvents mAnalyticsEvent;
	//optional fields; if not set these will be empty
	private HashMap<String, Object> mParams;
	
	public AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents evt)
	{
		// A null event is stored as EAnalyticsEvent_None, so getAnalyticsEvent never returns null.
		mAnalyticsEvent = evt != null ? evt : AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_None;
		mParams = new HashMap<String, Object>();
	}
	
	/**
	 * @return the analytics event 
	 */
	public AnalyticsControllerConstants.EAnalyticsEvents getAnalyticsEvent()
	{
		return mAnalyticsEvent;
	}

	/**
	 * @return the param value by a given the Param key
	 */
	public Object getParam(String key)
	{
		// Returns null both for a missing key and for a stored null value. Use containsParam to
		// tell them apart.
		return mParams.get(key);
	}
	
	/**
	 * sets the param Object for a given Param key
	 */
	public void setParam(String key, Object val)
	{
		mParams.put(key, val);
	}

	/**
	 * checks if param is set for the given key.
	 * @param key
	 * @return true if set, false otherwise.
	 */
	public boolean containsParam(String key)
	{
		// A null or empty key always gives false, whatever the map holds.
		return TextUtils.isEmpty(key) ? false : mParams.containsKey(key);
	}
}
