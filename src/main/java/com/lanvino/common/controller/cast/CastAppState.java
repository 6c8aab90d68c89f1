package com.lanvino.common.controller.cast;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.suainterface.CallData;

/**
 * State of globally interesting objects presented by any of the Android components
 * This class provides app state data that is hard to track otherwise, as all fragments, activities and actions are running asynchronously. 
 * Whoever knows the app state should update this class.
 */
public class CastAppState {
	private CallData mActiveCall = null;
	private boolean mVideoActive = false;
	private String mCallStatsStr = null;
	private ImSession mActiveImSession = null;
	
	public CallData getActiveCall() {
		return mActiveCall;
	}

	/**
	 * Returns true only when the active call changes: none to a call, a call to none, or a call
	 * with a different call id.
	 */
	public boolean setActiveCall(CallData aActiveCall) {
		boolean isDirty = (mActiveCall==null && aActiveCall!=null) || (mActiveCall!=null && aActiveCall==null) ||
				(mActiveCall!=null && aActiveCall != null && mActiveCall.getCallId()!=aActiveCall.getCallId());
		this.mActiveCall = aActiveCall;
		return isDirty;
	}

	public boolean setVideoActive(boolean videoActive) {
		// Dirty only when the flag actually flips.
		boolean isDirty = mVideoActive!=videoActive;
		this.mVideoActive = videoActive;
		return isDirty;
	}

	/**
	 * Always reports a change, because the new string is never compared with the old one.
	 */
	public boolean setCallStatsStr(String callStatsStr) {
		this.mCallStatsStr = callStatsStr;
		return true;
	}

	public boolean setActiveImSession(ImSession mActiveImSession) {
		this.mActiveImSession = mActiveImSession;
		return true;
	}
}
