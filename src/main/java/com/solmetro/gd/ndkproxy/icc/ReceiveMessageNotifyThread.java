/*
 * Moves a received-message event onto its own thread, where run passes the sender, message,
 * channel, topic, data, payloads and tag to IccProvider's static listener.
 */
package com.solmetro.gd.ndkproxy.icc;

/** package */ final class ReceiveMessageNotifyThread extends Thread { 
	final IccProvider owner;
	final String sender;
	final String message;
	final String channel;
	final String topic;
	final Object data;
	final String[] payloads;
	final String tag;
	
	ReceiveMessageNotifyThread(
			IccProvider owner,
			String sender,
			String message,
			String channel,
			String topic,
			Object data,
			String[] payloads,
			String tag) {
		this.owner = owner;
		this.sender = sender;
		this.message = message;
		this.channel = channel;
		this.topic = topic;
		this.data = data;
		this.payloads = payloads;
		this.tag = tag;
	}

	@Override
	public final void run() {
		// The listener is class-wide rather than taken from owner, so events from any owning
		// provider reach the same listener.
		IccProvider.listener.onReceiveMessage(sender, message, channel, topic, data, payloads, tag);
	}

}
