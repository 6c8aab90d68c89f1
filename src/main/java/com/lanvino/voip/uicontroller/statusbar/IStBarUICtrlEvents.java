/*
 * Declares how status messages are posted: plain, error, status or urgent, some with a sender and
 * the helper forms with a category. It also declares updates to the status bar notifications for
 * remote debug, unread messages and buddy requests. Setter and getter pairs expose the account
 * Notification and a BriaSendLog.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.app.Notification;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.util.BriaSendLog;

/**
 * Events of the status bar UI controller: status messages and status bar notifications.
 */
public interface IStBarUICtrlEvents extends IUICtrlEvents {
	public enum EStBarUIState implements IUIStateEnum {
	}

	void sendNewMsg(StatusMessage message);

	void sendNewErrorMsg(String message, StatusMessage.EStatusMsgCategory category);

	void sendNewErrorMsg(String sender, String message, StatusMessage.EStatusMsgCategory category);

	void sendNewStatusMsg(String message, StatusMessage.EStatusMsgCategory category);

	void sendNewUrgentMsg(String sender, String message, StatusMessage.EStatusMsgCategory category);

	void updateRemoteDebugNotification(boolean isEnabled);

	void updateUnreadMessagesNotification(int unreadMessagesCount, ImSession.ESessionType type);

	void updateBuddySubscReqNotification(boolean isEnabled);

	void setAccountNotification(Notification n);

	Notification getAccountNotification();

	void setBriaSendLog(BriaSendLog bsl);

	BriaSendLog getBriaSendLog();
}
