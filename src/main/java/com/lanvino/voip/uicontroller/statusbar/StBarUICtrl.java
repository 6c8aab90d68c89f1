/*
 * Keeps the app's Android status-bar notifications in step with account registration, calls,
 * missed calls, voicemail, unread IM and SMS, buddy requests and remote debugging, and relays
 * status and error messages to its own observers. The constructor registers it as an observer of
 * the accounts, phone, settings, log and provisioning UI controllers. Their callbacks test a
 * cached global switch and a per-type switch, then call one update method per notification type.
 * Each update method fills the single shared NotificationParams and calls
 * updateNotificationParams, which picks flags by type and hands off to updateStatusBarNotification
 * to post. Every type except Ongoing is posted with its enum ordinal as the id, so a later post of
 * the same type replaces the earlier one and cancel(ordinal) removes it.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.R;

import java.util.Set;

/**
 * Status bar notifications
 */
public class StBarUICtrl
		extends
		SpecUICtrl<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState>
		implements IUIBaseType.StatusBar, IAccountsUiCtrlObserver,
		ICommLogUICtrlObserver, INabSyncUICtrlObserver, IPhoneUIObserver,
		IProvisioningUiCtrlObserver, ISettingsUiObserver, IStBarUICtrlEvents {

	// Dependencies 
	private IUIController mUICtrl;
	/**
	 * Phone, accounts and settings controllers are cached from mUICtrl in the constructor.
	 * checkNotificationsEnabled reads the phone and settings ones, so they must be set before it
	 * first runs; onUiCtrlShutDown nulls all three.
	 */
	private IPhoneUIEvents mPhoneUiCtrl;
	private IAccountsUiCtrlActions mAccountsUICtrl;
	private ISettingsUiCtrlActions mSettingsUICtrl;
	
	// Own vars
	private Context mAppContext;
	private NotificationManager mNotificationManager;
	/**
	 * Account (Ongoing) notification object, reused across updates so that only its fields change.
	 * updateStatusBarNotification creates it lazily unless setAccountNotification has already
	 * supplied one.
	 */
	private Notification mNotification;
	
	/**
	 * One scratch holder shared by every notification type. Each update overwrites its fields and
	 * then posts, so posting always reads whatever the latest update wrote.
	 */
	private final NotificationParams mNotificationParams = new NotificationParams();

	/**
	 * Global switch cached from checkNotificationsEnabled. It is refreshed on data connection
	 * changes, service status changes and NotificationsEnabled or BatterySaver setting changes,
	 * and the callback paths test it before posting.
	 */
	private boolean mNotificationsEnabled = true;
	/**
	 * Per-type switches read from settings in the constructor. onSettingsChanged refreshes each
	 * one and also cancels that type's notification whenever its setting changes.
	 */
	private boolean mNotificationsActiveCallEnabled = true;
	private boolean mNotificationsMissedCallEnabled = true;
	private boolean mNotificationsVoicemailEnabled = true;
	private boolean mNotificationsIMEnabled = true;
	private boolean mNotificationsSMSEnabled = true;
	/**
	 * True means the next logged-out (or null-text) update refreshes the timestamp once and then
	 * sets this false, so repeated logged-out updates keep the first time. Any other text sets it
	 * back to true.
	 */
	private boolean mNotificationsFirstTimeLoggedOut = true;

    /**
     * Holder only; set and returned through setBriaSendLog and getBriaSendLog.
     */
    private BriaSendLog mBSL;

	/**
	 * Plain mutable record of what the next post should show; mNotificationParams is its only
	 * instance.
	 */
	private class NotificationParams {
		public int id = -1;
		/**
		 * Intent action delivered to MainActivity on tap. Every PendingIntent here uses request
		 * code 0, so the action is what tells one tap target from another.
		 */
		public String action = null;								// required, for click actions
		public int iconResId = R.drawable.ic_stat_notify_notregistered;
		public String tickerText = null;
		public String contentTitle = null;
		public String contentText = null;
		public String secondaryText = null; 		// big text, shown when user pull down status bar
		/**
		 * Timestamp copied into the Ongoing notification's when field; updateNotificationParams
		 * sets it.
		 */
		public long now = 0;
		public eNotificationType type = null;

		public int count = 0;
		/**
		 * Notification.FLAG_* bits chosen by type in updateNotificationParams. The builder path
		 * turns them back into auto-cancel, ongoing, priority and light settings.
		 */
		public int flags = 0;
		
	}
	
	/**
	 * Each constant's ordinal is the notify and cancel id for its type, except Ongoing, which
	 * posts under R.id.notificaitonId. Ordinals run from Ongoing 0 to XmppSubscRequest 8, so
	 * reordering or inserting constants changes the ids used for notify and cancel.
	 */
	public static enum eNotificationType {
		Ongoing, Call, MissedCall, VoiceMail, UnreadIM, UnreadSMS, ContactSync, RemoteDebug, XmppSubscRequest
	}
	
	/**
	 * Wraps the message in a notification action so that the inherited notifyObserver can run it
	 * against the attached IStBarUICtrlObserver instances. The parameter is final because the
	 * anonymous class captures it.
	 */
	void fireOnNewStatusMessage(final StatusMessage msg) {
		notifyObserver(new INotificationAction<IStBarUICtrlObserver>() {
			@Override
			public void execute(IStBarUICtrlObserver observer) {
				observer.onNewStatusMessage(msg);
			}
		});
	}
	
	public StBarUICtrl(IUIController uiCtrl,
			IRealCtrlBase<IControllerObserver, IController> ctrl) {

		mUICtrl = uiCtrl;
		
		// The application context is kept rather than the given context, because it lives as long
		// as the process and every Intent and PendingIntent built later needs it.
		mAppContext = mUICtrl.getContext().getApplicationContext();

		// Lists the accounts and phone UI controllers in the inherited mDependentUics array.
		mDependentUics = new Class[]{
				AccountsUiCtrl.class,
				PhoneUICtrl.class};
		
		mNotificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		// These assignments must come before checkNotificationsEnabled below, which reads
		// mSettingsUICtrl and mPhoneUiCtrl.
		mPhoneUiCtrl = mUICtrl.getPhoneUICBase().getUICtrlEvents();
		mAccountsUICtrl = mUICtrl.getAccountsUICBase().getUICtrlEvents();
		mSettingsUICtrl = mUICtrl.getSettingsUICBase().getUICtrlEvents();

    mNotificationsEnabled = checkNotificationsEnabled();
		// Per-type switches are read once here; later changes arrive through onSettingsChanged.
		mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
		mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
		mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
		mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
		mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);

		// Registers for the callbacks further down. onUiCtrlShutDown detaches from the same five
		// sources.
		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().attachObserver(this);
		mUICtrl.getSettingsUICBase().getObservable().attachObserver(this);
        mUICtrl.getLogUICBase().getObservable().attachObserver(this);
		mUICtrl.getProvisioningUICBase().getObservable().attachObserver(this);
		
		// if it's Rogers then we need NabSync UIC
		if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
			// Attached only when FeatureRogersNabSync is on; shutdown repeats the same test before
			// detaching.
			mUICtrl.getNabSyncUICBase().getObservable().attachObserver(this);
		}
		
		// Posts the current state last, once all dependencies and switches are in place.
		setupNotifications();
	}
	
	/**
	 * Posts only positive counts and cancels nothing, so stale notifications must be cleared
	 * elsewhere. It checks the global switch directly and skips types whose per-type flag is off.
	 */
	private void setupNotifications() {

		// Calls checkNotificationsEnabled fresh instead of reading mNotificationsEnabled, so the
		// result follows current settings even if no callback has refreshed the cache yet.
		if (checkNotificationsEnabled()) { 
			
			// The account notification has no per-type switch; it is posted whenever the global
			// test passes.
			updateAccountNotification();
			
			int missedCall = mUICtrl.getLogUICBase().getUICtrlEvents().getMissedCallCount();
			// hasVoicemail, not numVM, decides whether voicemail is shown. numVM is passed on, and
			// a value of -1 there selects the undefined-count text.
			boolean hasVoicemail = mAccountsUICtrl.isThereVMForActiveAccounts();
			int numVM = mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts();
			int unreadIm = 0;
			int unreadSms = 0;
						
			if (missedCall > 0 && mNotificationsMissedCallEnabled) {
				updateMissedCallNotification(missedCall);
			}
			
			// IM and SMS counts are queried only when FeatureImps is on. Otherwise both stay 0 and
			// nothing is posted for them.
			if(mSettingsUICtrl.getBool(ESetting.FeatureImps)) {
				unreadIm = mUICtrl.getImUICBase().getUICtrlEvents().getNumberOfUnreadIMMessages();
				unreadSms = mUICtrl.getImUICBase().getUICtrlEvents().getNumberOfUnreadSMSMessages();

				if (unreadIm > 0 && mNotificationsIMEnabled) {
					updateUnreadImNotification(unreadIm);
				}
				if (unreadSms > 0 && mNotificationsSMSEnabled) {
					updateUnreadSmsNotification(unreadSms);
				}
			}

			if (hasVoicemail && mNotificationsVoicemailEnabled) {
				updateNewVoicemailNotification(numVM);
			}
		}
	}
	
	/**
	 * Removes the six per-event types. Ongoing (under R.id.notificaitonId), ContactSync and
	 * RemoteDebug are left in place.
	 */
	private void cancelNotifications() {
		mNotificationManager.cancel(eNotificationType.Call.ordinal());
		mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
		mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());
		mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
		mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		mNotificationManager.cancel(eNotificationType.XmppSubscRequest.ordinal());
	}
	
	/**
	 * Chooses the account notification's text, icon and tap action from the logged-in, total and
	 * push account counts and the primary account's status. The branches are tested in order and
	 * the first match wins; the push icon is the default unless a branch replaces it.
	 */
	private void updateAccountNotification() {
		
		String action = null;
		String contentTitle = null;
		String contentText = null;
		int iconResId = R.drawable.ic_stat_notify_push;

		Log.d("StBarUiCtrl", "account reg status changed");
		contentTitle = LocalString.getStr(R.string.tStatusBarNotification);
		
		Account primaryAccount = mAccountsUICtrl.getPrimaryAccount();
		int accountsCount = mAccountsUICtrl.getAccountsSize();
		int sipAccountsInactive = mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Sip);
		int xmppAccountsInactive = mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp);
		// loggedAccounts adds the SIP and XMPP results of getNumberActiveAccounts. partialLogIn
		// holds when fewer are counted than getAccountsSize returns, e.g. 2 of 3.
		int loggedAccounts = sipAccountsInactive + xmppAccountsInactive;
		int pushAccounts = mAccountsUICtrl.getAccountsWithActivePush(EAccountType.Sip).size();
		boolean partialLogIn = loggedAccounts < accountsCount;
		
		if (loggedAccounts == 0 
				&& (primaryAccount == null 
					|| primaryAccount.getAccountStatus() == EAccountStatus.Disabled
					|| primaryAccount.getAccountStatus() == EAccountStatus.Deregistered
					|| primaryAccount.getAccountStatus() == EAccountStatus.Unregistered
					|| primaryAccount.getAccountStatus() == EAccountStatus.RegistrationFailed
					|| primaryAccount.getAccountStatus() == EAccountStatus.TryingToRegister))
				{
					// First case: nothing logged in, and the primary account is missing or not
					// registered. With FeaturePush and PushRegistered on and at least one SIP
					// account with active push, it reports push reachability and keeps the push
					// icon; otherwise it shows the logged-out text and icon.
					if (mSettingsUICtrl.getBool(ESetting.FeaturePush) && mSettingsUICtrl.getBool(ESetting.PushRegistered) 
							&& pushAccounts > 0) {
						if (pushAccounts == 1) {
							contentText = LocalString.getStr(R.string.tSingleLoggedInPush);
							action = "NOTIFICATION_REGISTERED_ACCOUNT";
						} else {							
							// e.g. a pushAccounts value of 3 formats tMultipleLoggedInPush with 3.
							contentText = String.format(LocalString.getStr(R.string.tMultipleLoggedInPush),pushAccounts);
							action = "NOTIFICATION_REGISTERED_ACCOUNT";
						}
					} else {
						contentText = LocalString.getStr(R.string.tLoggedOut);
						iconResId = R.drawable.ic_stat_notify_notregistered;
						action = "NOTIFICATION_UNREGISTERED_ACCOUNT";
					}
				} else if ((primaryAccount != null
						&& (primaryAccount.getAccountStatus() == EAccountStatus.Unregistered
						|| primaryAccount.getAccountStatus() == EAccountStatus.Deregistered
						|| primaryAccount.getAccountStatus() == EAccountStatus.RegistrationFailed)
						? false : true) == false && partialLogIn) {
					// Reached when the primary account exists with status Unregistered,
					// Deregistered or RegistrationFailed and partialLogIn holds. The inner ternary
					// yields false for exactly that status case, and "== false" turns it into
					// true. Example: 3 accounts, 1 logged in and a RegistrationFailed primary give
					// tPartialLoggedIn with the registered icon.
					contentText = LocalString.getStr(R.string.tPartialLoggedIn);
					action = "NOTIFICATION_REGISTERED_ACCOUNT";
					iconResId = R.drawable.ic_stat_notify_registered;
				} else if (loggedAccounts == 1) {
					if (pushAccounts > 0) {
						// With one logged-in account and any push accounts, the multiple-with-push
						// text is formatted with 1 and the push count, and the push icon stays.
						contentText = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush),loggedAccounts, pushAccounts);
						action = "NOTIFICATION_REGISTERED_ACCOUNT";
					} else {						
						contentText = LocalString.getStr(R.string.tSingleLoggedIn);
						action = "NOTIFICATION_REGISTERED_ACCOUNT";
						iconResId = R.drawable.ic_stat_notify_registered;
					}
				} else if (loggedAccounts > 1) {
					if (pushAccounts > 0) {
						// e.g. 2 logged in and 1 with push formats tMultipleLoggedInWithPush with
						// 2 and 1, keeping the push icon.
						contentText = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush),loggedAccounts, pushAccounts);
						action = "NOTIFICATION_REGISTERED_ACCOUNT";
					} else {						
						contentText = String.format(LocalString.getStr(R.string.tMultipleLoggedIn),loggedAccounts);
						action = "NOTIFICATION_REGISTERED_ACCOUNT";
						iconResId = R.drawable.ic_stat_notify_registered;
					}
				} else {
					// Reached when no account is logged in but the primary's status is none of
					// those tested first. Text and action stay null, and icon 0 is posted as is.
					iconResId = 0;
				}
		
		// Posted as Ongoing with count -1 and with no ticker or secondary text.
		updateNotificationParams(iconResId, null, contentTitle, contentText, null, -1, action, eNotificationType.Ongoing);
	}
	
	private void updatePhoneNotification(IPhoneUIEvents.EPhoneUIState newState) {
		Log.d("StBarUiCtrl", "phone status changed");

		IPhoneUIEvents phoneUiCtrl = mUICtrl.getPhoneUICBase().getUICtrlEvents();

		// The current state and the call count are read fresh from the phone controller here; the
		// newState argument is not consulted.
		IPhoneUIEvents.EPhoneUIState currentState = mUICtrl.getPhoneUICBase().getState();

		String contentTitle = null;
		String contentText = null;
		
		int phoneCallCount = phoneUiCtrl.getOngoingCallCount();
		
		// Posts only when there is at least one ongoing call and the phone state is not eIdle;
		// every other case cancels the Call notification.
		if(phoneCallCount > 0 && IPhoneUIEvents.EPhoneUIState.eIdle != currentState) {

			if (phoneCallCount > 1) {
				// TODO: show several lines:
				// Call with John Smith
				// Call with Simon Green
				// and so on; how many lines? when notification menu wraps content?
				contentTitle = String.format(LocalString.getStr(R.string.tMultipleCallsInProgress), phoneCallCount);
				contentText = "";
			} else {
				contentTitle = LocalString.getStr(R.string.tCallInProgress);
				// A single call uses the first entry of the call list copy. An empty display name
				// falls back to the remote user, and an empty list leaves the text null.
				if (phoneUiCtrl.getCallListCopy().size() > 0) {
					
					// TODO: use conference.getconfrerencename() 
					contentText = phoneUiCtrl.getCallListCopy().get(0).getContactDisplayName();
					
					if (contentText.equals("")) {	// TODO use Utils.isEmpty();
						contentText = phoneUiCtrl.getCallListCopy().get(0).getRemoteUser();
					}
				} else {
					contentText = null;
				}
			}
			
			int iconResId = R.drawable.ic_stat_notify_incall;

			
			// Tapping opens MainActivity with the phone-tab action; the Call type later gets the
			// ongoing and high-priority flags.
			updateNotificationParams(iconResId, null, contentTitle, contentText, null, -1, "com.lanvino.voip.action.PHONE_TAB", eNotificationType.Call);
		} else {
			mNotificationManager.cancel(eNotificationType.Call.ordinal());
		}
	}
	
	private void updateUnreadImNotification(int unreadIm) {
		Log.d("StBarUiCtrl", "IM status changed");

		String contentTitle = null;
		
		String contentText = null;
		String secondaryText = null;
		
		// Counts above 0 post the UnreadIM notification, exactly 0 cancels it, and negative counts
		// do nothing. One message shows the last unread sender's display name, with its body as
		// big text; several show only the count in the title.
		if (unreadIm > 0) {
			// If the IM UI controller base is null, nothing is posted.
			if (mUICtrl.getImUICBase() != null) {
				if (unreadIm > 1) {
					contentTitle = String.format(LocalString.getStr(R.string.tMultipleUnreadIm),unreadIm);
					contentText = "";
					secondaryText = "";
				} else {
					contentTitle = LocalString.getStr(R.string.tSingleUnreadIm);	 
					contentText = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageDisplayName();
					secondaryText = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageBodyText();
				}
				
				int iconResId = R.drawable.ic_stat_notify_im;
				
				// For several messages the secondary text is empty, so no big-text style is
				// applied.
				updateNotificationParams(iconResId, null, contentTitle, contentText, secondaryText, unreadIm, "NOTIFICATION_UNREAD_IM", eNotificationType.UnreadIM);
			}
		} else if (unreadIm == 0) {
			mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
		}
	}
	
	/**
	 * Works like updateUnreadImNotification but for SMS: the same count rules, with its own
	 * strings, icon, action and UnreadSMS id.
	 */
	private void updateUnreadSmsNotification(int unreadSms) {
		Log.d("StBarUiCtrl", "SMS status changed");

		String contentTitle = null;
		
		String contentText = null;
		String secondaryText = null;
		
		if (unreadSms > 0) {
			if (mUICtrl.getImUICBase() != null) {
				if (unreadSms > 1) {
					contentTitle = String.format(LocalString.getStr(R.string.tMultipleUnreadSms),unreadSms);
					contentText = "";
					secondaryText = "";
				} else {
					contentTitle = LocalString.getStr(R.string.tSingleUnreadSms);	 
					contentText = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageDisplayName();
					secondaryText = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageBodyText();
				}
				
				int iconResId = R.drawable.ic_stat_notify_sms;
				
				updateNotificationParams(iconResId, null, contentTitle, contentText, secondaryText, unreadSms, "NOTIFICATION_UNREAD_SMS", eNotificationType.UnreadSMS);
			}
		} else if (unreadSms == 0) {
			mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		}
	}
	
	private void updateNewVoicemailNotification(int vmCount) {
		Log.d("StBarUiCtrl", "VM status changed");
		// vmCount matters only when it is -1, where it selects the undefined text. The number
		// shown comes from this fresh query of MWI-subscribed active accounts, and
		// isThereVMForActiveAccounts decides whether anything is shown at all.
		int numUnreadVM = mUICtrl.getAccountsUICBase().getUICtrlEvents().getVMCountForAllMwiSubscribedActiveAccounts();
			
		String contentTitle = null;
		String contentText = null;
		int iconResId = R.drawable.ic_stat_notify_vm;
		
		if (mUICtrl.getAccountsUICBase().getUICtrlEvents().isThereVMForActiveAccounts()) {
						
			contentTitle = LocalString.getStr(R.string.tStatusBarNotification);	 
		
			// Trace: a vmCount of -1 gives tUndefinedNumberOfVoiceMessage. Otherwise a numUnreadVM
			// of 1 gives tSingleVoiceMessage, 4 gives tMultipleVoiceMessages with 4, and 0 also
			// falls back to tSingleVoiceMessage.
			contentText = vmCount == -1 ? LocalString.getStr(R.string.tUndefinedNumberOfVoiceMessage) : (numUnreadVM > 0 ? (numUnreadVM == 1 ? LocalString.getStr(R.string.tSingleVoiceMessage) : String.format(LocalString.getStr(R.string.tMultipleVoiceMessages),numUnreadVM)) : LocalString.getStr(R.string.tSingleVoiceMessage));

			updateNotificationParams(iconResId, null, contentTitle, contentText, null, numUnreadVM, "NOTIFICATION_VOIP_VOICE_MAIL", eNotificationType.VoiceMail);					
			
		} else {
			mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());
		}
	}
	
	private void updateMissedCallNotification(int missedCalls) {
		Log.d("StBarUiCtrl", "missed call status changed - " + missedCalls+" "+mUICtrl.getMainActivityState());

		String contentTitle = null;
		String contentText = null;

		int iconResId = R.drawable.ic_stat_notify_call_missed;
		
		if (missedCalls > 0) {
			// e.g. 3 missed calls formats tMultipleMissedCalls with 3 and leaves the text empty. A
			// single call names the last missed call, using its remote name when the stored name
			// is empty.
			if (missedCalls > 1) {
				contentTitle = String.format(LocalString.getStr(R.string.tMultipleMissedCalls),missedCalls);
				contentText = "";
			} else {
				contentTitle = LocalString.getStr(R.string.tSingleMissedCall);	 
				CommLogDataObject missedCall = mUICtrl.getLogUICBase().getUICtrlEvents().getLastMissedCall ();
				contentText = (TextUtils.isEmpty(missedCall.getName()) ? missedCall.getRemoteName() : missedCall.getName());
			}
			updateNotificationParams(iconResId, null, contentTitle, contentText, null, missedCalls, "NOTIFICATION_VOIP_MISSED_CALL", eNotificationType.MissedCall);
			
		} else if (missedCalls == 0) {	 
			// A zero count removes the notification only while MainActivity is Running, or when
			// mUICtrl is null; otherwise the notification stays up.
			if (mUICtrl == null || mUICtrl.getMainActivityState() == EActivityState.Running) {
				mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
			}
		}	

	}

	@Override
	public IStBarUICtrlEvents getUICtrlEvents() {
		// This controller is its own events interface, so callers get this instance.
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// cancelAll removes every notification this app has shown through the manager, the account
		// notification included.
		mNotificationManager.cancelAll();
		
		// Detaching happens before the fields below are nulled, because these calls go through
		// mUICtrl and mSettingsUICtrl. It mirrors the attach calls in the constructor, including
		// the NabSync condition.
		mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().detachObserver(this);
		mUICtrl.getSettingsUICBase().getObservable().detachObserver(this);
	    mUICtrl.getLogUICBase().getObservable().detachObserver(this);
		mUICtrl.getProvisioningUICBase().getObservable().detachObserver(this);
		
		if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
			mUICtrl.getNabSyncUICBase().getObservable().detachObserver(this);
		}
		
		mPhoneUiCtrl = null;
		mAccountsUICtrl = null;
		mSettingsUICtrl = null;
		mNotificationManager = null;
		mAppContext = null;
		mUICtrl = null;

	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {

	}

	/**
	 * Copies the arguments into mNotificationParams, picks flags for the type, then posts through
	 * updateStatusBarNotification. The timestamp logic applies to every type, not just the account
	 * one.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText, String secondaryText, int count, String action, eNotificationType type) {
		
			// notification time is refreshed on every change, but only once while logged out
			if (contentText != null && !contentText.equals(LocalString.getStr(R.string.tLoggedOut))) {
				mNotificationParams.now = System.currentTimeMillis();
				// Example: the sequence logged out, logged out, logged in, logged out sets the
				// time on the first update, keeps it on the second, and refreshes it on the third
				// and again on the fourth.
				mNotificationsFirstTimeLoggedOut = true; // next time it is first one
			} else if (mNotificationsFirstTimeLoggedOut) {
				// A null contentText, which buddy requests and the last account case pass, also
				// lands here, so it shares the once-only timestamp rule with the logged-out text.
				mNotificationParams.now = System.currentTimeMillis();
				mNotificationsFirstTimeLoggedOut = false;
			}
		
		mNotificationParams.iconResId = iconResId;
		mNotificationParams.tickerText = tickerText;
		mNotificationParams.contentTitle = contentTitle;
		mNotificationParams.contentText = contentText;
		mNotificationParams.secondaryText = secondaryText;
		mNotificationParams.action = action;
		mNotificationParams.type = type;
		mNotificationParams.count = count;
		
		// RemoteDebug, ContactSync and Ongoing are ongoing. Call adds high priority. MissedCall,
		// IM, SMS and buddy requests auto-cancel and show lights. VoiceMail is no-clear.
		switch (type) {
		case RemoteDebug: //If Remote Debug notification is added - put it in here
		case ContactSync: {
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
		}break;
		case Ongoing: {
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
		} break;
		case Call: {	
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_HIGH_PRIORITY;
		} break;

		case XmppSubscRequest:
		case UnreadIM:
		case UnreadSMS:
		case MissedCall: {
			mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		} break;
		case VoiceMail: {
			mNotificationParams.flags = Notification.FLAG_NO_CLEAR; 
		} break;
		// Every current constant has a case. The default only logs, keeps the previous flags, and
		// still posts.
		default: Log.e("StBarUiCtrl", "Notification type is unknown.");
		}
		
		updateStatusBarNotification ();
	}	

	/**
	 * Takes one of two paths. Ongoing updates the reusable legacy Notification under the fixed
	 * R.id.notificaitonId; every other type builds a fresh NotificationCompat notification and
	 * posts it under its type ordinal.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void updateStatusBarNotification() {
		
		if (mNotificationParams.type == eNotificationType.Ongoing) {	
				if ( mNotification == null) {
					mNotification = new Notification();
					// Flags are set only when the object is created here; a notification supplied
					// through setAccountNotification keeps its own flags.
					mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
				}

				mNotification.when = mNotificationParams.now;

				Intent intent = new Intent(mAppContext, MainActivity.class);
				intent.setAction(mNotificationParams.action); // different intents for different notifications
				// FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching this intent and
				// creates a new one, so the tap target follows the latest action.
				PendingIntent pi = PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				mNotification.icon = mNotificationParams.iconResId;
				mNotification.tickerText = mNotificationParams.tickerText;
				mNotification.setLatestEventInfo(mAppContext, mNotificationParams.contentTitle, mNotificationParams.contentText, pi);
				// Posting under the same id each time updates the single account notification in
				// place.
				mNotificationManager.notify(R.id.notificaitonId, mNotification);
				  
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext);
			// Only buddy requests get a fresh timestamp plus sound and vibration defaults here;
			// the LED branch differs only by its extra setLights call.
			if (mNotificationParams.type == eNotificationType.XmppSubscRequest) {
				builder.setWhen(System.currentTimeMillis()).setAutoCancel(true);
				if (mSettingsUICtrl.getBool(ESetting.UseLEDNotifications)) {
					builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
					builder.setLights(android.R.color.white, 300, 1000);
				} else {
					builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				}
			}
			builder.setSmallIcon(mNotificationParams.iconResId);
			builder.setContentTitle(mNotificationParams.contentTitle);
			builder.setContentText(mNotificationParams.contentText);
			// The large icon is the company logo, looked up through Utils by its resource entry
			// name.
			builder.setLargeIcon(Utils.getResourceBitmapDrawable(mAppContext.getResources().getResourceEntryName(R.drawable.ic_company_logo)).getBitmap());
			// The big-text style is used only when the secondary text is non-empty, and it repeats
			// contentText as its summary.
			if (!TextUtils.isEmpty(mNotificationParams.secondaryText)) {
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mNotificationParams.secondaryText).setSummaryText(mNotificationParams.contentText));
			}
			// Only the auto-cancel, ongoing and high-priority bits become builder calls here; the
			// lights bit is handled below.
			builder.setAutoCancel((mNotificationParams.flags & Notification.FLAG_AUTO_CANCEL) > 0);
			builder.setOngoing((mNotificationParams.flags & Notification.FLAG_ONGOING_EVENT) > 0);
			builder.setPriority((mNotificationParams.flags & Notification.FLAG_HIGH_PRIORITY) != 0 ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
                
			int color;
			int light = mNotificationParams.flags & Notification.FLAG_SHOW_LIGHTS;
			// Example: "FF2196F3" parses to the long 0xFF2196F3, and the int cast keeps its low 32
			// bits as an ARGB colour. A null setting falls back to R.color.primaryColor.
			final String initialColor = mSettingsUICtrl.getStr(ESetting.ColorBrandDefault);
			if(initialColor != null) {
				// branding color is a hex string
				color = (int) Long.parseLong(initialColor, 16);
			} else {
				color = Utils.getResources().getColor(R.color.primaryColor);
			}
			
			// LEDs are set only for types carrying FLAG_SHOW_LIGHTS (missed calls, IM, SMS and
			// buddy requests) and only when UseLEDNotifications is on, blinking 300 ms on and 1000
			// ms off.
			if(mSettingsUICtrl.getBool(ESetting.UseLEDNotifications) && light > 0) {
				builder.setLights(color, 300, 1000);
			}
			Intent intent = new Intent(mAppContext, MainActivity.class);
			intent.setAction(mNotificationParams.action); // different intents for different notifications
			// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and updates its extras.
			// Because request code 0 is shared, only the action separates the types.
			PendingIntent pi = PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setContentIntent(pi);
				// With the ordinal as id, reposting a type replaces its previous notification.
				mNotificationManager.notify(mNotificationParams.type.ordinal(), builder.build());
		}
	}

	@Override
	public void onPhoneUIShutdown() {
		
	}

	@Override
	public void onGoodQualityProven() {
		
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType) {
		
	}

	@Override
	public void onNewCommLog(ICommLog commLog) {
		
	}
	
	@Override
	public void updateRemoteDebugNotification (boolean isEnabled) {
		// Shown or cancelled purely on isEnabled; tapping it uses the same action as the
		// registered-account notification.
		if (isEnabled) {
			int iconResId = R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging;
			String contentTitle = LocalString.getStr(R.string.tRemoteDebug);
			String contentText = LocalString.getStr(R.string.tRemoteDebugIsConnected);
			updateNotificationParams(iconResId, null, contentTitle, contentText, null, 0, "NOTIFICATION_REGISTERED_ACCOUNT", eNotificationType.RemoteDebug);
		} else {
			mNotificationManager.cancel(eNotificationType.RemoteDebug.ordinal());
		}
	}
		
	@Override
    public void updateUnreadMessagesNotification(int unreadMessagesCount, ImSession.ESessionType type) {
		
		// Only eIM goes to the IM path; every other session type is handled as SMS.
		if (type == ImSession.ESessionType.eIM) {
			if(mNotificationsEnabled && mNotificationsIMEnabled) {
				updateUnreadImNotification(unreadMessagesCount);
			} else {
				Log.d("StBarUiCtrl", "IM notification suppressed due to disabled setting");
			}
		} else {
			if(mNotificationsEnabled && mNotificationsSMSEnabled) {
				updateUnreadSmsNotification(unreadMessagesCount);
			} else {
				Log.d("StBarUiCtrl", "SMS notification suppressed due to disabled setting");
			}
		}	
	}
	
	@Override
	public void updateBuddySubscReqNotification (boolean isEnabled) {
		// The request count is read even when isEnabled is false. Either a false flag or a zero
		// count cancels the notification.
		final int unreadRequestsCount = mUICtrl.getBuddyUICBase().getUICtrlEvents().getNewRequestsCount();
		if (isEnabled && unreadRequestsCount > 0) {
			String contentTitle = null;
			int iconResId = R.drawable.ic_stat_notify_new_buddy;
			if (unreadRequestsCount > 1) {
				// e.g. 3 requests passes 3 to LocalString.getStr together with
				// tNewBuddyRequestMultiple.
				contentTitle = LocalString.getStr(R.string.tNewBuddyRequestMultiple, unreadRequestsCount);
			} else {
				contentTitle = LocalString.getStr(R.string.tNewBuddyRequest);
			}
			// Posted with a title only. Its null contentText puts it under the once-only timestamp
			// rule, though the builder path sets its own time for this type.
			updateNotificationParams(iconResId, null, contentTitle, null, null, 0, "NOTIFICATION_NEW_BUDDY_REQUEST", eNotificationType.XmppSubscRequest);
		} else {
			mNotificationManager.cancel(eNotificationType.XmppSubscRequest.ordinal());
		}
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
		
	}

	@Override
	public void onPktLossInfo(int pktLossVal) {
		

	}

	////////////////////////////////////////////////////////////////////
	// IAccountsUiCtrlObserver
	////////////////////////////////////////////////////////////////////
	
	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		// Any account that is added, changed or removed rebuilds the account notification; no
		// switch is checked here.
		updateAccountNotification();		
	}

	////////////////////////////////////////////////////////////////////
	// IPhoneUIObserver									
	////////////////////////////////////////////////////////////////////
	
	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {
        // Data connection changes can change the Wi-Fi and cellular conditions in
        // checkNotificationsEnabled, so the cached switch is recomputed. Nothing is posted or
        // cancelled here.
        mNotificationsEnabled = checkNotificationsEnabled();
		
	}

	private boolean checkNotificationsEnabled() {
	    // Example: with NotificationsEnabled on and BatterySaver at MobileNetwork, being on Wi-Fi
	    // with no cellular service gives true, and the same with cellular service gives false. Any
	    // mode other than Never or MobileNetwork gives false.
	    EBatterySaverMode batterSaverMode =
	        (EBatterySaverMode) mSettingsUICtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
	   
	    boolean celularServiceAvalaible = true;
	    // If isCellServiceAvailable throws, cellular service is taken as available, which makes
	    // the MobileNetwork case false.
	    try {
	        celularServiceAvalaible = mPhoneUiCtrl.isCellServiceAvailable();
	    } catch(Exception e) {
	        // no-op
	    }
	    
	    // enabled only when battery saver is never active, or on Wi-Fi without cellular service
	    return mSettingsUICtrl.getBool(ESetting.NotificationsEnabled)
	            && (batterSaverMode == EBatterySaverMode.Never
	                || (batterSaverMode == EBatterySaverMode.MobileNetwork
	                    && Utils.isConnectedToWiFi()
	                    && !celularServiceAvalaible));
	}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail updatedVM) {

		if(mNotificationsEnabled && mNotificationsVoicemailEnabled) {
			// Passes the account's new-message count, which changes the text only when it is -1.
			updateNewVoicemailNotification(updatedVM.getNewMessageCount());
		} else {
			Log.d("StBarUiCtrl", "Voicemail notification suppressed due to disabled setting");
		}
	}

	@Override
	public void setAccountNotification(Notification n) {
		// Replaces the object reused for the Ongoing notification. updateStatusBarNotification
		// then skips creating its own and keeps the flags of the supplied object.
		mNotification = n;
		
	}

	@Override
	public Notification getAccountNotification() {
		return mNotification;
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus eAccountStatus, int nCode, String sValue) {
		// Tests the account's own current status, not the eAccountStatus argument. While that
		// status is TryingToRegister, the account notification is left unchanged.
		if(account.getAccountStatus()!=EAccountStatus.TryingToRegister) {
			updateAccountNotification();
		}
		
		// Like onAccountVMNumberChanged, this path checks the notification settings.
		if (account.getType() == EAccountType.Sip && mNotificationsEnabled && mNotificationsVoicemailEnabled) { 
			// Only SIP accounts trigger a voicemail refresh, which uses the total across
			// MWI-subscribed active accounts.
			updateNewVoicemailNotification(mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts());
		}

	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
        updateAccountNotification();
    }
	
	@Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState phoneState, Object[] args) {

		// Gated by the active-call switch alone; a phone state change with calls present posts or
		// refreshes the Call notification.
		if (mNotificationsActiveCallEnabled) {
			updatePhoneNotification(phoneState);
		} else {
			Log.d("StBarUiCtrl", "Active call notification suppressed due to disabled setting");
		}
	}

	@Override
	public void OnCallVideoStateChanged(CallData callData) {
		
	}

	@Override
	public void onSetPhoneNumber(String phoneNumber) {
		
	}

	@Override
	public void onSetAddCallPhoneNumber(String phoneNumber) {		
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean connected) {
		
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
		
	}
	
	
	////////////////////////////////////////////////////////////////////////
	// IStBarUIObject
	////////////////////////////////////////////////////////////////////////
	
	@Override
	public void sendNewMsg(StatusMessage message) {
		// Every send variant below funnels into this and reaches the observers through
		// fireOnNewStatusMessage.
		fireOnNewStatusMessage(message);
	}
	
	@Override
	public void sendNewErrorMsg(String message, StatusMessage.EStatusMsgCategory eStatusMsgCategory) {
		// Uses the application name as the sender and marks the message as an error.
		sendNewMsg(
				new StatusMessage(message, 
				Utils.getApplicationName(), 
				eStatusMsgCategory, 
				StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));		
	}

	@Override
	public void sendNewStatusMsg(String message, StatusMessage.EStatusMsgCategory eStatusMsgCategory) {
		// Uses the application name as the sender and types the message MSG_TYPE_STATUS.
		sendNewMsg(
				new StatusMessage(message, 
				Utils.getApplicationName(), 
				eStatusMsgCategory, 
				StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));		
	}
	
	@Override
	public void sendNewErrorMsg(String sender, String message, StatusMessage.EStatusMsgCategory eStatusMsgCategory) {
		// The caller supplies the sender; the message is typed MSG_TYPE_ERROR.
		sendNewMsg(
				new StatusMessage(message, 
				sender, 
				eStatusMsgCategory, 
				StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
	}
	
	@Override
	public void sendNewUrgentMsg(String sender, String message, StatusMessage.EStatusMsgCategory eStatusMsgCategory) {
		// The caller supplies the sender; the message is typed MSG_TYPE_URGENT.
		sendNewMsg(
				new StatusMessage(message, 
				sender, 
				eStatusMsgCategory, 
				StatusMessage.EStatusMsgType.MSG_TYPE_URGENT));
	}
	
	@Override
	public void onLogListUpdated() {
	}
	
	@Override
	public void onChangeCallLogFilterType(LocalCommLogController.ECallLogFilterType type) {
	}
	
    @Override
    public void onCallLogCursorRefreshed() {     
    }

	@Override
	public void onMissedCallListUpdated(int missedCalls) {
		// Zero counts also reach updateMissedCallNotification, which cancels only while
		// MainActivity is Running.
		if(mNotificationsEnabled && mNotificationsMissedCallEnabled) {
			updateMissedCallNotification(missedCalls);
		} else {
			Log.d("StBarUiCtrl", "Missed call notification suppressed due to disabled setting");
		}
	}	

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {

		// Either setting can change the global result, so the switch is recomputed and the six
		// per-event notifications are cleared. Nothing is reposted here, so they return only
		// through later callbacks or setupNotifications.
		if (changedSettings.contains(ESetting.NotificationsEnabled) 
		    || changedSettings.contains(ESetting.BatterySaver)) {
            mNotificationsEnabled = checkNotificationsEnabled();
		    cancelNotifications();

		}

		// Each per-type block rereads its switch and cancels that type whether the setting was
		// turned on or off.
		if (changedSettings.contains(ESetting.NotificationsActiveCallEnabled)) {
			mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
			mNotificationManager.cancel(eNotificationType.Call.ordinal());
		}
		
		if (changedSettings.contains(ESetting.NotificationsMissedCallEnabled)) {
			mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
			mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
		}
		
		if (changedSettings.contains(ESetting.NotificationsVoicemailEnabled)) {
			mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
			mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());
		}
		
		if (changedSettings.contains(ESetting.NotificationsIMEnabled)) {
			mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
			mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
		}
		
		if (changedSettings.contains(ESetting.NotificationsSMSEnabled)) {
			mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);
			mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		}
	}
	
    @Override
    public void onProvisioningError(ProvisioningError error) {
        
    }

    @Override
    public void onNativeCallTerminated() {
        
    }
    
    @Override
    public void showRegeventDialog() {
        return;
    }

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState enabledAndUp) {
		// Service state changes recompute the cached global switch, the same way data connection
		// changes do.
		mNotificationsEnabled = checkNotificationsEnabled();
    }
    
    @Override
    public void setBriaSendLog(BriaSendLog bsl) {
        mBSL = bsl;
    }

    @Override
    public BriaSendLog getBriaSendLog() {
        return mBSL;
    }
    
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
        // Logging out of provisioning clears the six per-event notifications but leaves the
        // account notification. Logging in reposts current counts through setupNotifications, and
        // other states do nothing.
        if (state == EProvisioningLoginState.LoggedOut) {
           cancelNotifications();
        } else if (state == EProvisioningLoginState.LoggedIn) {
            setupNotifications();
        }
    }

    @Override
    public void onLocaleChanged() {
        // Reposts the account notification and any positive counts so that their strings are
        // rebuilt for the new locale; the Call notification is not rebuilt here.
        setupNotifications();
    }

	@Override
	public void onPoorNetworkQuality(boolean poorQuality) {
		
	}

	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncComplete(boolean success, String reason) {
	}

}
