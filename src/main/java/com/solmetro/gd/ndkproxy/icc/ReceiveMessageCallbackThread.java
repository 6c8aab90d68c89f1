/*
 * Delivers a received message to an IccConsumer's listener on a separate thread, logging entry and
 * exit around the delivery.
 */
package com.solmetro.gd.ndkproxy.icc;

import com.solmetro.gd.ndkproxy.GDLog;

/** package */ final class ReceiveMessageCallbackThread extends Thread { 
	final IccConsumer owner;
	final String sender;
	final Object data;
	final String[] payloads;
	final String tag;
	
	ReceiveMessageCallbackThread(
			IccConsumer owner,
			String sender,
			Object data,
			String[] payloads,
			String tag) {
		this.owner = owner;
		this.sender = sender;
		this.data = data;
		this.payloads = payloads;
		this.tag = tag;
	}

	@Override
	public final void run() {
		GDLog.log(16,"+ GDIccConsumer.onReceiveMessageCallback.run\n");
		// With no listener the message is dropped, and only the entry line is logged, because the
		// exit log sits inside this branch.
		if (owner.listener != null) { 
			owner.listener.onReceiveMessage(sender, data, payloads, tag);
			GDLog.log(16,"- GDIccConsumer.onReceiveMessageCallback.run\n");
		}
	}

}
