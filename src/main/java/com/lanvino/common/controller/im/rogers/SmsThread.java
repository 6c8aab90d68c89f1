package com.lanvino.common.controller.im.rogers;

import java.util.ArrayList;

/**
 * One conversation in the carrier's message store with the messages that came with it, oldest
 * first.
 */
public class SmsThread {
	public String threadId;
	public String number;
	public ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();

	public String otherPartysNumber() {
		return number;
	}
}
