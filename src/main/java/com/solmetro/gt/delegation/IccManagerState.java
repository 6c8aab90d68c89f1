/*
 * Holds one int state code behind a synchronized getter and setter. toString maps the codes 0 to 8
 * to readable names. Because the code constants are private, callers outside this class pass raw
 * ints.
 */
package com.solmetro.gt.delegation;

import com.solmetro.gt.ndkproxy.util.GTLog;

public class IccManagerState
{
	private static final String TAG = IccManagerState.class.getSimpleName();

	/**
	 * Starts at 0, Idle. setState accepts any int without range checking.
	 */
	private int state = IccManagerState.IccManagerState_Idle;

	private static final int IccManagerState_Idle = 0;
	private static final int IccManagerState_IntentWaiting = 1;
	private static final int IccManagerState_IntentProcessing = 2;
	private static final int IccManagerState_IntentSending = 3;
	private static final int IccManagerState_WaitingResponse = 4;
	private static final int IccManagerState_IdleFrontRequestReceived = 5;
	private static final int IccManagerState_IntentStreamConReqWaiting = 6;
	private static final int IccManagerState_IntentStreamConRspWaiting = 7;
	private static final int IccManagerState_IntentStreamPending = 8;

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState( int newState )
	{
		state = newState;
		// toString reads state while the lock is still held, so the logged name matches the value
		// just written.
		GTLog.log( 16, TAG, "setIccManagerState( ) = " + toString() + "\n" );
	}

	@Override
	public String toString()
	{
		// Stays null for a code outside 0 to 8; for example, setState(9) logs the text null.
		String str = null;

		switch( state )
		{
			case IccManagerState_Idle :
				str = "IccManagerState::Idle";
				break;
			case IccManagerState_IntentWaiting :
				str = "IccManagerState::IntentWaiting";
				break;
			case IccManagerState_IntentProcessing :
				str = "IccManagerState::IntentProcessing";
				break;
			case IccManagerState_IntentSending :
				str = "IccManagerState::IntentSending";
				break;
			case IccManagerState_WaitingResponse :
				str = "IccManagerState::WaitingResponse";
				break;
			case IccManagerState_IdleFrontRequestReceived :
				str = "IccManagerState::IdleFrontRequestReceived";
				break;
			case IccManagerState_IntentStreamConReqWaiting :
				str = "IccManagerState::IntentStreamConReqWaiting";
				break;
			case IccManagerState_IntentStreamConRspWaiting :
				str = "IccManagerState::IntentStreamConRspWaiting";
				break;
			case IccManagerState_IntentStreamPending :
				str = "IccManagerState::IntentStreamPending";
				break;
			default :
				break;
		}

		return str;
	}
}
