package com.lanvino.common.controller.im;

/**
 * Told by a TypingNotificator when to send or clear a typing notification.
 */
public interface ITypingNotificator {
	enum ETypingNotification {
		SendTyping,
		StillTyping,
		StopTyping,
		ClearTyping
	}

	void onNotifyEvent(ETypingNotification notification);
}
