package com.lanvino.common.controller.im;

import android.os.Handler;

/**
 * Schedules all timers on one Handler, so every callback runs on the thread that built this
 * object. Keypress at t=0 sends SendTyping and blocks another until t=5s. StillTyping follows at
 * t=20s if typing has not stopped. StopTyping comes 15s after the last keypress.
 */
public class TypingNotificator {
	
	private final int TYPING_NOTIFICATION_TIMEOUT = 5000; // 5 seconds
	private final int LAST_TYPING_TIMEOUT = 15000; // 15 seconds 
	private final int STILL_TYPING_TIMEOUT = 20000; // 20 seconds 
	private final int CLIENT_STOPED_TYPING_TIMEOUT = 30000; // 30 seconds 
	
	private ITypingNotificator mCallback;
	private Handler mHandler;
	
	private boolean mUserStillTyping = false;
	private boolean mSendTypingNotification = true;
	
	public TypingNotificator(ITypingNotificator callback)
	{
		mCallback = callback;
		// Binds to the calling thread's Looper, so the constructor must run on a thread that has
		// one.
		mHandler = new Handler();
	}

	// needs to be called whenever the local user types
	// ** initiated by client **
	public void sendTypingNotification()
	{
		if (mSendTypingNotification)
		{	
			// notify session that we started/restared typing 
			mCallback.onNotifyEvent(ITypingNotificator.ETypingNotification.SendTyping);
			
			// don't send typing notification to often
			mSendTypingNotification = false;
			// Until this fires, keypresses only push back the stop timer and send nothing.
			mHandler.postDelayed(mTimerNotifyTyping, TYPING_NOTIFICATION_TIMEOUT);
		}

		// handle last keypress
		resetLastTyping();		
	}

	
	// needs to be called when the local user stops typing
	// ** initiated by client **
	public void stopLastTyping()
	{
		mUserStillTyping = false;
		mSendTypingNotification = true;
		mHandler.removeCallbacks(mTimerLastType);
		// Cancels the pending StopTyping without sending it, and re-enables an immediate
		// SendTyping on the next keypress.
		stopStillTyping();
	}

	
	// needs to be called when a typing notification is received from the remote party
	// there is only one timer for every session
	// ** initiated by server ** 
	public void resetClientStopedTyping()
	{
		mHandler.removeCallbacks(mUserStopedTyping);
		// Each remote notification pushes ClearTyping back to 30s after the latest one.
		mHandler.postDelayed(mUserStopedTyping, CLIENT_STOPED_TYPING_TIMEOUT);
	}
	public void stopClientStopedTyping()
	{
		mHandler.removeCallbacks(mUserStopedTyping);
	}

	
	// reset timer for last type
	private void resetLastTyping() {
		
		// start still-typing timer on the first keypress
		if (!mUserStillTyping)
		{
			mHandler.removeCallbacks(mTimerStillTyping);
			mHandler.postDelayed(mTimerStillTyping, STILL_TYPING_TIMEOUT);	
		}
			
		mUserStillTyping = true;
		mHandler.removeCallbacks(mTimerLastType);
		mHandler.postDelayed(mTimerLastType, LAST_TYPING_TIMEOUT);	

	}
	private void stopStillTyping() {

		mHandler.removeCallbacks(mTimerNotifyTyping);
		mHandler.removeCallbacks(mTimerStillTyping);
	}

	
	// ** timers **
	private Runnable mTimerNotifyTyping = new Runnable(){
		@Override
		public void run() {
			mSendTypingNotification = true;
		}};
	private final Runnable mTimerLastType = new Runnable(){
		@Override
		public void run() {
			mUserStillTyping = false;	
			stopStillTyping();
			
			// notify session that we stoped typing 
			mCallback.onNotifyEvent(ITypingNotificator.ETypingNotification.StopTyping);
		}};
	private final Runnable mTimerStillTyping = new Runnable(){
		@Override
		public void run() {
			if(mUserStillTyping)
			{
				// notify session that we are still typing 
				mCallback.onNotifyEvent(ITypingNotificator.ETypingNotification.StillTyping);
			}
		}};
	private final Runnable mUserStopedTyping = new Runnable(){
		@Override
		public void run() {
			mCallback.onNotifyEvent(ITypingNotificator.ETypingNotification.ClearTyping);
		}};


}
