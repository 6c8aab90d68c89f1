/*
 * Groups the plain records that CastMessageStream turns into JSON (a call, a video stream, chat
 * messages, social text and a call statistics string), each held in its own slot on the outer
 * object.
 */
package com.lanvino.common.controller.cast;

import java.util.ArrayList;
import java.util.List;

public class CastData 
{
	/**
	 * Fields have no access modifier, so CastMessageStream, in the same package, reads them
	 * directly when building JSON.
	 */
	public static class CastMessagingItem
	{
		String direction;
		String text;
		String time;
	}
	
	public static class CastMessagingData
	{
		List<CastMessagingItem> messages;
		
		/**
		 * The list starts empty rather than null, so sendMessages can iterate it even when nothing
		 * was added.
		 */
		public CastMessagingData()
		{
			messages = new ArrayList<CastMessagingItem>();
		}
	}
	
	public static class CastTextItem
	{
		String text;
		String time;
	}
	
	public static class CastSocialData
	{
		List<CastTextItem> items;
		
		public CastSocialData()
		{
			items = new ArrayList<CastTextItem>();
		}
	}

	public static class CastCallData
	{
		String contactName;
		String contactAvatarBase64;
		String localIp;
		String remoteIp;
		int callTime;
	}

	public static class CastVideoData
	{
		String streamUrl;
		int width, height;
		boolean rotate;
	}
	
	private CastCallData mCallData;
	private CastVideoData mVideoData;
	private CastSocialData mSocialData;
	private CastMessagingData mMessagingData;
	private String mCallStatsData;
	
	/**
	 * Every slot starts null, so the getters return null until the matching setter has been
	 * called.
	 */
	public CastData()
	{
		mCallData = null;
		mVideoData = null;
		mSocialData = null;
		mMessagingData = null;
		mCallStatsData = null;
	}
	
	public CastVideoData getVideoData()
	{
		return mVideoData;
	}
	
	public CastMessagingData getMessagingData()
	{
		return mMessagingData;
	}

	public void setCallData(CastCallData callData)
	{
		mCallData = callData;
	}
	
	public void setVideoData(CastVideoData videoData)
	{
		mVideoData = videoData;
	}
	
	public void setCallStatsData(String data)
	{
		mCallStatsData = data;
	}
	
	public void setMessagingData(CastMessagingData msgData)
	{
		mMessagingData = msgData;
	}

	public void setSocialData(CastSocialData socialData)
	{
		mSocialData = socialData;
	}
}
