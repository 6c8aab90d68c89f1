/*
 * Moves a sent-message notification onto its own thread, where run hands the sender, message and
 * payloads to the static listener in IccProvider.
 */
package com.solmetro.gd.ndkproxy.icc;

/** package */ final class MessageSentNotifyThread extends Thread { 
	final IccProvider owner;
	final String sender;
	final String message;
	final String[] payloads;
	
	MessageSentNotifyThread(
			IccProvider owner,
			String sender,
			String message,
			String[] payloads) {
		this.owner = owner;
		this.sender = sender;
		this.message = message;
		this.payloads = payloads;
	}

	@Override
	public final void run() {
		// Reads the class-wide IccProvider.listener, not a listener reached through owner.
		IccProvider.listener.onMessageSent(sender, message, payloads);
	}

}
