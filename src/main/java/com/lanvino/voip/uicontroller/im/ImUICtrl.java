/*
 * Sits between the IM controller and the IM screens. Screen calls go to the controller's events
 * object mIm and return its answer unchanged, except that deleting a session also forgets it as
 * the last opened one. Controller callbacks arrive through IImCtrlObserver and are handed to
 * notifyObserver as IImUICtrlObserver calls, and account changes from the accounts UI controller
 * are relayed the same way. The constructor attaches this object to both sources and
 * onUiCtrlShutDown detaches it from both. mLastIMSession, set by screens, is cleared when that
 * session is deleted here or by the controller.
 */
package com.lanvino.voip.uicontroller.im;

import android.media.Ringtone;
import android.media.RingtoneManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import java.util.Collection;
import java.util.List;

/**
 * UI side of the IM controller: passes the screens' IM actions on, reports the controller's
 * events to the IM screens, keeps the session opened last and updates the unread-message
 * notification.
 */
public class ImUICtrl extends SpecUICtrl<IImUICtrlObserver, IImUICtrlEvents, IImUICtrlEvents.EImUIState>
		implements IImCtrlObserver, IAccountsUiCtrlObserver, IUIBaseType.Im, IImUICtrlEvents {
	/**
	 * Kept for later use: the accounts UI controller to detach from on shutdown, the status bar UI
	 * controller for the unread notification and the context for the notification sound.
	 */
	private UIController mUIController;
	/**
	 * Base object of the IM controller: its observable is where this class registers for
	 * callbacks, and its getEvents result is cached in mIm.
	 */
	private IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> mImCtrl;
	/**
	 * Read once in the constructor; every pass-through method below calls it.
	 */
	private IImCtrlEvents mIm;
	/**
	 * Session the user opened last, or null. Deletions are matched by reference (==), so it is
	 * cleared only when that same object is deleted, not an equal one.
	 */
	private ImSession mLastIMSession;

	/**
	 * The accounts UI controller must already exist in uiController, since its observable is read
	 * here; both attachments made here are undone in onUiCtrlShutDown.
	 */
	public ImUICtrl(UIController uiController, IController controller) {
		super();
		mUIController = uiController;
		mImCtrl = controller.getImCtrl();
		mIm = mImCtrl.getEvents();
		mImCtrl.getObservable().attachObserver(this);
		mUIController.getAccountsUICBase().getObservable().attachObserver(this);
	}

	@Override
	public IImUICtrlEvents getUICtrlEvents() {
		// This UI controller is its own events object, so screens reach the methods below
		// directly.
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaching first keeps IM and account callbacks from being relayed after screens have
		// been told of the shutdown.
		mImCtrl.getObservable().detachObserver(this);
		mUIController.getAccountsUICBase().getObservable().detachObserver(this);
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onImUIShutdown();
			}
		});
	}

	/**
	 * Nothing is done when a real controller shuts down; this class detaches only in
	 * onUiCtrlShutDown.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	// IImUICtrlEvents

	@Override
	public boolean sendTypingNotification(ImSession imSession) {
		// Like every other pass-through below, this returns the IM controller's answer unchanged.
		return mIm.sendTypingNotification(imSession);
	}

	@Override
	public boolean sendMessage(InstantMessage instantMessage) {
		return mIm.sendMessage(instantMessage);
	}

	@Override
	public boolean sendInvite(ImSession imSession, String instantMessage) {
		return mIm.sendInvite(imSession, instantMessage);
	}

	@Override
	public boolean createMUCRoom(ImSession imSession, String roomName, String roomSubject) {
		return mIm.createMUCRoom(imSession, roomName, roomSubject);
	}

	@Override
	public void updatePresence(Presence presence, boolean cascade) {
		mIm.updatePresence(presence, cascade);
	}

	@Override
	public Presence getPresence() {
		return mIm.getPresence();
	}

	@Override
	public boolean isPresenceChanged() {
		return mIm.isPresenceChanged();
	}

	@Override
	public boolean deleteMessage(InstantMessage instantMessage) {
		return mIm.deleteMessage(instantMessage);
	}

	@Override
	public boolean deleteImSession(ImSession imSession) {
		// The last session is forgotten before the controller is asked and stays forgotten even if
		// the delete returns false; onImSessionDeleted makes the same check when the controller
		// deletes a session itself.
		if (imSession == mLastIMSession)
			mLastIMSession = null;
		return mIm.deleteImSession(imSession);
	}

	@Override
	public ImSession startImSession(String accountId, String remoteAddress, ImSession.ESessionType sessionType) {
		return mIm.startImSession(accountId, remoteAddress, sessionType);
	}

	@Override
	public ImSession startGroupChatSession(String accountId, String remoteAddress, String roomId, ImSession.ESessionType sessionType) {
		return mIm.startGroupChatSession(accountId, remoteAddress, roomId, sessionType);
	}

	@Override
	public Collection<ImSession> getAllActiveSessions() {
		return mIm.getAllActiveSessions();
	}

	@Override
	public ImSession.ESessionType getSessionType() {
		return mIm.getSessionType();
	}

	@Override
	public void setSessionType(ImSession.ESessionType sessionType) {
		mIm.setSessionType(sessionType);
	}

	@Override
	public int getNumberOfUnreadIMandSMSMessages() {
		return mIm.getNumberOfUnreadIMandSMSMessages();
	}

	@Override
	public int getNumberOfUnreadIMMessages() {
		return mIm.getNumberOfUnreadIMMessages();
	}

	@Override
	public int getNumberOfUnreadSMSMessages() {
		return mIm.getNumberOfUnreadSMSMessages();
	}

	@Override
	public void markImSessionAsRead(ImSession imSession) {
		mIm.markImSessionAsRead(imSession);
	}

	@Override
	public void markInstantMessageAsRead(InstantMessage instantMessage) {
		mIm.markInstantMessageAsRead(instantMessage);
	}

	@Override
	public void markInstantMessageAsUnread(InstantMessage instantMessage) {
		mIm.markInstantMessageAsUnread(instantMessage);
	}

	@Override
	public String getLastUnreadMessageBodyText() {
		return mIm.getLastUnreadMessageBodyText();
	}

	@Override
	public String getLastUnreadMessageDisplayName() {
		return mIm.getLastUnreadMessageDisplayName();
	}

	@Override
	public List<InstantMessage> getMessages4Session(ImSession imSession) {
		return mIm.getMessages4Session(imSession);
	}

	@Override
	public boolean resendFailedMessage(InstantMessage instantMessage) {
		return mIm.resendFailedMessage(instantMessage);
	}

	@Override
	public void setLastIMSession(ImSession imSession) {
		// Stored as given; passing null clears the last session.
		mLastIMSession = imSession;
	}

	@Override
	public ImSession getLastIMSession() {
		// Null until a session is set, and again after that same session is deleted.
		return mLastIMSession;
	}

	@Override
	public void playNotificationSound() {
		// Any Exception from the lookup or playback is logged with its message and not passed to
		// the caller.
		try {
			// Looks up the device's default notification sound with the UI controller's context.
			Ringtone ringtone = RingtoneManager.getRingtone(mUIController.getContext(),
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// getRingtone returns null when the sound cannot be resolved; then nothing plays.
			if (ringtone != null)
				ringtone.play();
		} catch (Exception e) {
			Log.e("ImUICtrl", "playNotificationSound: " + e.getMessage());
		}
	}

	// IImCtrlObserver

	@Override
	public void onError(final EImErrorType imErrorType, final BriaError error, final Object errorObject) {
		// Each controller callback is relayed with the same arguments; the parameters are final so
		// the anonymous notification action can capture them.
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onError(imErrorType, error, errorObject);
			}
		});
	}

	@Override
	public void onPresenceUpdate(final Presence presence) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onPresenceUpdate(presence);
			}
		});
	}

	@Override
	public void onRemotePartyPresenceUpdate(final Presence presence) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onRemotePartyPresenceUpdate(presence);
			}
		});
	}

	@Override
	public void onUserTyping(final ImSession imSession) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onUserTyping(imSession);
			}
		});
	}

	@Override
	public void onImSessionListChanged() {
		// List changes, deleted sessions and read sessions all reach screens as the same
		// onImSessionListChanged callback.
		fireOnImSessionListChanged();
	}

	@Override
	public void onImSessionDeleted(ImSession imSession) {
		// A session deleted by the controller itself is also forgotten, by the same reference
		// check as deleteImSession.
		if (imSession == mLastIMSession)
			mLastIMSession = null;
		fireOnImSessionListChanged();
	}

	@Override
	public void onImSessionRead(ImSession imSession) {
		fireOnImSessionListChanged();
	}

	@Override
	public void onMessageQueued(final InstantMessage instantMessage, final String result) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				// The controller's second argument is passed on as the observer's sessionKey.
				observer.onMessageQueued(instantMessage, result);
			}
		});
	}

	@Override
	public void onMessageDeliveryFailed(final InstantMessage instantMessage) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onMessageDeliveryFailed(instantMessage);
			}
		});
	}

	@Override
	public void onMessageReceived(final InstantMessage instantMessage) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onMessageReceived(instantMessage);
			}
		});
	}

	/**
	 * Send, read and delete events for single messages are not relayed to screens.
	 */
	@Override
	public void onMessageSend(InstantMessage instantMessage) {
	}

	@Override
	public void onMessageRead(InstantMessage instantMessage) {
	}

	@Override
	public void onMessageDeleted(InstantMessage instantMessage) {
	}

	@Override
	public void onUnreadMessageNumberUpdated(final int numberOfUnreadMessages, ImSession.ESessionType sessionType) {
		// The status bar UI controller is checked for null; when present, it gets the count and
		// session type before screens are told.
		if (mUIController.getStatusBarUICBase() != null)
			mUIController.getStatusBarUICBase().getUICtrlEvents().updateUnreadMessagesNotification(numberOfUnreadMessages, sessionType);
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				// Screens receive only the count, not the session type.
				observer.onUnreadMessageNumberUpdated(numberOfUnreadMessages);
			}
		});
	}

	@Override
	public void onMessagesAddedToSession() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onMessagesAddedToSession();
			}
		});
	}

	// IAccountsUiCtrlObserver

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		// Relayed without the account that changed.
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onAccountChangedDeletedOrAdded();
			}
		});
	}

	/**
	 * Status, primary account and voicemail number changes are not relayed.
	 */
	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int code, String message) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	/**
	 * Shared by the three session callbacks above.
	 */
	private void fireOnImSessionListChanged() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onImSessionListChanged();
			}
		});
	}
}
