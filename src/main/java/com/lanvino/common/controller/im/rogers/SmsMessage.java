package com.lanvino.common.controller.im.rogers;

import java.util.Date;

/**
 * One message of a thread in the carrier's message store.
 */
public class SmsMessage {
	public String messageId;
	public SmsSyncController.ESmsMessageDirection direction;
	public Date date;
	public String body;
}
