/*
 * Moves a sent-message notification onto its own thread, where run passes the target, message and
 * payloads to the owning IccConsumer's listener.
 */
package com.solmetro.gd.ndkproxy.icc;

/** package */ final class MessageSentThread extends Thread { 
	final IccConsumer owner;
	final String target;
	final String message;
	final String[] payloads;
	
	MessageSentThread(
			IccConsumer owner,
			String target,
			String message,
			String[] payloads) {
		this.owner = owner;
		this.target = target;
		this.message = message;
		this.payloads = payloads;
	}

	@Override
	public final void run() {
		owner.listener.onMessageSent(target, message, payloads);
	}

}
