/*
 * Dialog click handler that keeps the host, port, user and session given at construction and, on
 * click, asks the ActivationDelegationProvider to delegate activation with them.
 */
package com.solmetro.gd.ndkproxy.icc;

import android.content.DialogInterface;

/** package */ final class PendingCallClickListener implements DialogInterface.OnClickListener { 
	final ActivationDelegationProvider provider;
	final String host;
	final int port;
	final String userId;
	final String sessionId;
	
	PendingCallClickListener(
			ActivationDelegationProvider provider,
			String host,
			int port,
			String userId,
			String sessionId) {
		this.provider = provider;
		this.host = host;
		this.port = port;
		this.userId = userId;
		this.sessionId = sessionId;
	}

	@Override 
	public final void onClick(DialogInterface dialog, int which) {
		// The which argument is ignored, so any button this listener is attached to starts the
		// same delegation.
		provider.delegateActivation(host, port, userId, sessionId);
	} 

}
