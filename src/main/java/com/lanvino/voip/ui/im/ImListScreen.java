/*
 * Drives the instant-message session list screen, switching between IM and SMS modes and starting
 * new conversations. On create it registers with the IM, buddy and optional SMS-sync observables,
 * and on destroy it removes itself from them. Their callbacks reload the session adapter from
 * mImUICtrl, update the header and tabs, or toggle the sync progress bar. Tapping the new-session
 * button checks the active accounts and settings for the current mode, then opens a buddy
 * selection dialog or goes straight to the SMS screen. The selection starts a session through
 * addNewSession and hands it to mImUICtrl before the conversation screen is shown.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

public class ImListScreen extends IMBaseScreen implements View.OnClickListener, IBuddyUICtrlObserver, IContactsUICtrlObserver, IImUICtrlObserver,
ISmsSyncUICtrlObserver {

	/**
	 * This log tag is shared by every log call in the class except the one in onClick that uses
	 * its own literal tag.
	 */
	protected static final String LOG_TAG = "ImSessionScreen";
	
	private ListView mListView;
	private ImSessionListAdapter mAdapter;
	private Button mSwitchToSMS;
	private Button mSwitchToIM;
	private ImSessionScreenHeaderWrapper mHeader;
	private ProgressBar mSmsSyncProgress;
	/**
	 * Upper bound in seconds on the configured delivery-error display time that
	 * onMessageDeliveryFailed will honour.
	 */
	private final int maxErrorDisplayTime = 10;
	
	private Dialog mBuddySelectDialog;
	/**
	 * A single watcher instance is reused for every buddy dialog this screen opens.
	 * activateBuddySelector rebinds its adapter and clear button before attaching it, so filtering
	 * always targets the most recently built dialog. Both fields start null, and each use checks
	 * for null, so text typed before binding is ignored.
	 */
	private DialogSearchWatcher mBuddySearchTextWatcher = new DialogSearchWatcher()
	{
		private BuddyListAdapter dialogAdapter;
		private View clearButton;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// The filter is trimmed, so input of only spaces counts as empty: the adapter filter
			// is reset to "" and the clear button is hidden.
			String filter = (s == null) ? "" : s.toString().trim();
			
			if (!filter.isEmpty())
			{
				if (dialogAdapter != null)
					dialogAdapter.setSearchFilter(filter);	
				if (clearButton != null)
					clearButton.setVisibility(View.VISIBLE);
			}
			else
			{
				if (dialogAdapter != null)
					dialogAdapter.setSearchFilter("");
				if(clearButton != null)
					clearButton.setVisibility(View.GONE);
				
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
		@Override
		public void afterTextChanged(Editable s) {	}
		
		@Override
		public void setClearButton(View clearButton)
		{
			this.clearButton=clearButton;
		}
		@Override
		public void setAdapter(BuddyListAdapter dialogAdapter)
		{
			this.dialogAdapter = dialogAdapter;
		}
	};
	/**
	 * Adds setters to TextWatcher so the shared anonymous watcher above can be pointed at a new
	 * dialog's adapter and clear button each time one is built.
	 */
	public abstract class DialogSearchWatcher implements TextWatcher{
		public abstract void setClearButton(View button);
		public abstract void setAdapter(BuddyListAdapter dialogAdapter);
	}
	

	/**
	 * All views come from the base class's inflated layout. The session adapter is used as the
	 * list's item-click and context-menu listener as well as its data source.
	 */
	public ImListScreen(MainActivity parent) {
		super(parent);
		mAdapter = new ImSessionListAdapter(this);
		
		mListView = (ListView) getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		mSwitchToSMS = (Button) getScreenLayout().findViewById(R.id.im_session_screen_b_switch_to_sms);
		mSwitchToIM = (Button) getScreenLayout().findViewById(R.id.im_session_screen_b_switch_to_im);
		mSmsSyncProgress = (ProgressBar) getScreenLayout().findViewById(R.id.im_session_screen_pbSmsSyncing);
		
		mSwitchToSMS.setOnClickListener(this);
		mSwitchToIM.setOnClickListener(this);

		// The header wrapper exposes the presence icon, personal note and new-session button. All
		// three route to onClick on this screen.
		mHeader = new ImSessionScreenHeaderWrapper(getScreenLayout());
		mHeader.getPresenceStatus().setOnClickListener(this);
		mHeader.getNewImSession().setOnClickListener(this);
		mHeader.getPersonalStatus().setOnClickListener(this);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnCreateContextMenuListener(mAdapter);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_session_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImSessionScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// The SMS-sync observable is only attached when that controller exists; onDestroy applies
		// the same null check when detaching.
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		if(getMainActivity().getUIController().getSmsSyncUICBase() != null) 
		getMainActivity().getUIController().getSmsSyncUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy() - ImSessionScreen");
		// The adapter reference is dropped before the observers are detached.
		mAdapter = null;
		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		if(getMainActivity().getUIController().getSmsSyncUICBase() != null) 
			getMainActivity().getUIController().getSmsSyncUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Any stored type other than eIM or eSMS, including null, is logged and treated as eIM for
		// the tab highlight only. The stored value in mImUICtrl is not changed here.
		ESessionType sType = mImUICtrl.getSessionType();
		if( sType == null || (sType != ESessionType.eIM && sType != ESessionType.eSMS) ) {
			Log.e(LOG_TAG, "ESessionType is not set properly");
			sType = ESessionType.eIM;
		}
		_updateSwitchToImAndSmsButtons( sType == ESessionType.eSMS );
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
		// setSessionScreenHeader may itself force the session type to eIM or eSMS when only one of
		// the two features is enabled.
		setSessionScreenHeader(mImUICtrl.getPresence());
		// Reloads the full session list on every start rather than relying on callbacks received
		// while the screen was stopped.
		mAdapter.assignData(mImUICtrl.getAllActiveSessions());
		mAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		addColorViewMapping(R.id.im_session_screen_navigationBar,	null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.im_session_screen_sms_title,	null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.im_session_screen_ibPresenceStatus,	null, ESetting.ColorBrandDefault);
		
		addColorViewMapping(R.id.im_session_screen_tvMyStatus,	null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.im_session_screen_tvPersonalStatus,	null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.im_session_screen_ibNewSession, null, ESetting.ColorNavBar, EColoringMode.Inverse);	
		
		// The filter bar takes its colour from a dedicated setting when Utils.isRogersAny() is
		// true, and from the navigation-bar colour otherwise.
		if(Utils.isRogersAny()) {
			addColorViewMapping(R.id.im_session_screen_llSessionFilter, null, ESetting.ColorFilterBar);
		} else {
			addColorViewMapping(R.id.im_session_screen_llSessionFilter, null, ESetting.ColorNavBar );			
		}
		
		addColorViewMapping(R.id.im_session_screen_lvSessionList,	null, ESetting.ColorSelection);
		

	}	
	
	@Override
	protected void recolorTabs() {
		super.recolorTabs();
		// Recolours the two mode buttons as one tab row inside the filter bar container. This must
		// run again after their backgrounds change.
		ColoringHelper.colorTabsRow(
				new int[] {
						R.id.im_session_screen_b_switch_to_sms,
						R.id.im_session_screen_b_switch_to_im	}, 
						(ViewGroup) getScreenLayout().findViewById( R.id.im_session_screen_llSessionFilter ) );
	}
	
	@Override
	protected void onStop() {
		// Closes any open buddy selection dialog so it does not outlive the visible screen.
		dismissDialog(mBuddySelectDialog);
		super.onStop();
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	public void onClick(View v) {
		boolean canStartSession = false;
		// Default toast text, used in SMS mode when sending is not possible; the IM branches
		// overwrite it.
		int reason = R.string.tNoBuddiesToastAccountsSMS;
		
		Log.d("ImScreen", "OnClick clicked !!!!");
		
		if(v.getId() == R.id.im_session_screen_ibNewSession)	{
			Log.d(LOG_TAG, "Create new IM Session !");
			ArrayList<IBuddy> buddies = null;
			ESessionType sType = mImUICtrl.getSessionType();
			if (sType == ESessionType.eIM) {
				// In IM mode, usable accounts are every active XMPP account plus each active SIP
				// account with IM/presence enabled. For example, 0 XMPP accounts and 2 SIP
				// accounts with only one IM-enabled gives 1, so the buddy check runs.
				int activeAccountsCount = mAccountsUICtrl.getActiveAccounts(EAccountType.Xmpp).size();

				List<Account> sipAccounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
				for (Account account : sipAccounts) {
					if (account.getIsIMPresence()) {
						activeAccountsCount++;
					}
				}
				
				if (activeAccountsCount > 0) {
					// When this settings check holds, the buddy count comes from
					// mGenbandContactUICtrl instead, and buddies stays null. A failure there shows
					// the exception message and aborts the click.
					if(mSettingsUICtrl.genbandEnabled()) {
						try {
							if( mGenbandContactUICtrl.getListSize(true, true) == 0 ) {
								reason = R.string.tNoBuddiesToast;
							}
							else {
								canStartSession = true;
								reason = R.string.tNoBuddiesToastAccountsSMS;
							}
						} catch (GenbandException e) {
							CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
							Log.e(LOG_TAG, "", e);
							return;
						}
					}
					else {
						// Only subscribed buddies are offered. An empty list blocks the dialog and
						// shows the no-buddies toast.
						buddies = mBuddyUICtrl.getListOfSubscribedBuddies();
						if (buddies.size() == 0) {
							reason = R.string.tNoBuddiesToast;
						}
						else {
							canStartSession = true;
							reason = R.string.tNoBuddiesToastAccountsSMS;
						}						
					}
				}
				else {
					reason = R.string.tNoBuddiesToastAccountsIM;
				}

			} else {
				// SMS needs the global Sms setting plus at least one active SIP account that
				// supports SMS; the OR accumulates across accounts. buddies stays null on this
				// path.
				boolean isSmsSupported = false;
				boolean isSmsAvaiable = mSettingsUICtrl.getBool(ESetting.Sms);
				List<Account> sipAccounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
				for (Account account : sipAccounts) {
					isSmsSupported |= account.getIsSms();
					
				}
				canStartSession = isSmsAvaiable && isSmsSupported;
				if ( canStartSession )
					sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
			}
			
			if( canStartSession ) {
				activateBuddySelector(buddies);
			} else {
				CustomToast.makeCustText(getMainActivity(), reason, Toast.LENGTH_SHORT).show();
			}
			
			
		
		} else if (v.getId() == R.id.im_session_screen_ibPresenceStatus ||
				v.getId() == R.id.im_session_screen_tvPersonalStatus) {
			// When the special mode is enabled, the primary account's own setting replaces the
			// global disable flag, but only if a primary account exists.
			boolean disableStatusChange = mSettingsUICtrl.getBool(ESetting.FeatureDisableStatusChange);
			if(mSettingsUICtrl.genbandEnabled()){
				Account genAcc = mAccountsUICtrl.getPrimaryAccount();
				if(genAcc != null)
				disableStatusChange = genAcc.getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
							
			}
			
			boolean disableCustomStatusChange = mSettingsUICtrl.getBool(ESetting.FeatureDisableMyStatusNote);
			
			int activeAccounts = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getActiveImAccounts().size();
			
			// The status screen opens only if at least one of status or note editing is allowed
			// and there is at least one active IM account.
			if  (disableStatusChange && disableCustomStatusChange)
			{
				Log.d(LOG_TAG, "Both Status and CustomNote change are disabled, so no ImStatusChangeScreen screen!");
			}
			else if (activeAccounts==0)
			{
				Log.d(LOG_TAG, "There are no registered accounts, so no ImStatusChangeScreen screen!");
				CustomToast.makeCustText(getMainActivity(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show();
			}
			else{
				Log.d(LOG_TAG, "Change presence status dialog!");
				getMainActivity().getScreenManager().showScreen(
						EScreenContainer.DetailsScreen,	EScreen.ImStatusChangeScreen);
			}
		} else if(v.getId() == R.id.im_session_screen_b_switch_to_sms) {
			// The tab visuals are updated before the stored session type changes.
			_updateSwitchToImAndSmsButtons(true);
			mImUICtrl.setSessionType(ESessionType.eSMS);
			
		} else if(v.getId() == R.id.im_session_screen_b_switch_to_im) {
			_updateSwitchToImAndSmsButtons(false);
			mImUICtrl.setSessionType(ESessionType.eIM);
		}
	}
	
	@Override
	public void onPresenceUpdate(final Presence presence)
	{
		// The navigation screen is fetched from the screen manager and cast, so its IM tab badge
		// reflects the new local presence.
		setSessionScreenHeader(presence);
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).updateNotificationInIMTab(presence);
	}
	
	@Override
	public void onRemotePartyPresenceUpdate(final Presence presence) {

		// Refreshes the session rows and, while the buddy dialog is showing, that dialog's
		// presence entries as well. Any exception is only logged, so a failed refresh leaves the
		// lists as they were.
		try {
			mAdapter.assignData(mImUICtrl.getAllActiveSessions());
			mAdapter.notifyDataSetInvalidated();			
			if (mBuddySelectDialog != null && mBuddySelectDialog.isShowing()) {
				ListView listView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
				BuddyListAdapter buddyListAdapter = (BuddyListAdapter) listView.getAdapter();
				buddyListAdapter.updateBuddyPresence(presence);
				buddyListAdapter.notifyDataSetInvalidated();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void onMessageQueued(InstantMessage message, String sessionKey) {
	}

	@Override
	public void onMessageDeliveryFailed(InstantMessage message) {
		
		CustomToast toast = null;
		Log.e(LOG_TAG, "onMessageDeliveryFailed "+message.getErrorType());
		ISettingsUiCtrlActions uiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		
		// When the setting is on, the SIP error's user message is shown, branded according to
		// FeatureBrandedSipErrors. Otherwise the error type selects one of three fixed strings.
		if (uiCtrl.getBool(ESetting.SipErrMsgOnMsgDeliveryFailure)) {
			boolean isNormalFeatureBranding = uiCtrl.getBool(ESetting.FeatureBrandedSipErrors);
			toast = CustomToast.makeCustText(getMainActivity(), message.getSipError().getUserMsg(isNormalFeatureBranding), Toast.LENGTH_SHORT);
		} else if (message.getErrorType() == EImErrorType.eNotFound) {
			toast = CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryNotFound, Toast.LENGTH_SHORT);
		} else if (message.getErrorType() == EImErrorType.eNotImplemented) {
			toast = CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryNotImplemented, Toast.LENGTH_SHORT);
		} else {
			toast = CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryFailed, Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.show();
			// The toast is shown again repeatedly to stretch a short toast over the configured
			// time. For 7 s the timer runs (7-2)*1000+10 = 5010 ms with 1 s ticks. A value above
			// 10 is capped first, so 15 gives 8010 ms. Values of 2 or less give only the single
			// show above.
			int errorDisplayTime = uiCtrl.getInt(ESetting.MsgDelErrorDisplayTime);
			if (errorDisplayTime > 2) {
				if (errorDisplayTime > maxErrorDisplayTime) 
					errorDisplayTime = maxErrorDisplayTime;
				final CustomToast errorToast = toast;
				errorDisplayTime -= 2;
				new CountDownTimer(errorDisplayTime*1000+10, 1000) {
					     public void onTick(long millisUntilFinished) {
					         errorToast.show();
					     }
					     public void onFinish() {
					    	 errorToast.show();
					     }
					  }.start();
			}			
		}		
	}

	@Override
	public void onUserTyping(ImSession session) {

	}

	@Override
	public void onMessageReceived(InstantMessage message) {
		// The data is not reassigned here; the list is redrawn from the adapter's current data and
		// scrolled to the top row.
		mAdapter.notifyDataSetInvalidated();
		mListView.setSelection(0);
	}

	@Override
	public void onImSessionListChanged() {
		Log.d(LOG_TAG, "onImSessionListChanged called");
		try {
			// Any failure while reloading is only logged.
			mAdapter.assignData(mImUICtrl.getAllActiveSessions());
			mAdapter.notifyDataSetInvalidated();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void onAccountChangedDeletedOrAdded() {
		// Redraws the rows without reloading the sessions.
		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onUnreadMessageNumberUpdated(int new_val) {
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).updateNotificationInIMTab(new_val);
	}


	@Override
	public void onMessagesAddedToSession() {
	}

	@Override
	public void onError(EImErrorType errType, BriaError err, Object data) {
	
	}

	@Override
	public void onImUIShutdown() {
	
	}

	@Override
	public void onContactListChanged() {
		// Reloads the sessions so rows reflect changed contact data.
		mAdapter.assignData(mImUICtrl.getAllActiveSessions());
		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onContactDeleted() {

	}

	public void onNewContactAdded(ContactData newContact) {
	
	}

	@Override
	public void onContactsLoaded() {
		
	}
	
	@Override
	public void onSmsSyncStarted() {
		// The four sync callbacks only toggle the progress bar: visible on start, and hidden on
		// success, failure or pause.
		mSmsSyncProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSmsSyncSucceeded() {
		mSmsSyncProgress.setVisibility(View.GONE);
	}

	@Override
	public void onSmsSyncFailed() {
		mSmsSyncProgress.setVisibility(View.GONE);
	}

	@Override
	public void onSmsSyncPaused() {
		mSmsSyncProgress.setVisibility(View.GONE);
	}

	@Override
	public void onBuddyListUpdated() {
		// Only redraws; the session data is not reloaded.
		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onBuddyRequestNumberChanged(int oldVal, int newVal) {
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType newType) {
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType type) {
	}

	/**
	 * Exactly one of the two buttons gets its pressed drawable. Setting a background resource
	 * replaces the styled background, which is why recolorTabs runs afterwards.
	 */
	private void _updateSwitchToImAndSmsButtons( boolean isSmsSelected )
	{
		mSwitchToSMS.setBackgroundResource(isSmsSelected ? R.drawable.btn_filter_left_pressed	: R.drawable.btn_filter_left_normal);
		mSwitchToIM.setBackgroundResource(isSmsSelected ? R.drawable.btn_filter_right_normal : R.drawable.btn_filter_right_pressed);
		// update style
		recolorTabs();
	}

	/**
	 * Start new Buddy Selection Dialog. If in SMS mode only one entry is available 
	 * the pop up will not be shown and the new session will be opened/created for 
	 * that entry. 
	 */
	private void activateBuddySelector(ArrayList<IBuddy> buddies) {
		// In SMS mode the adapter's entries are Presence objects. With exactly one entry the
		// session is created and opened directly, using the presence's account id as the local
		// account, and no dialog is built.
		boolean startDialog = true;
		int title = R.string.tChooseBuddyRecipient;
		
		// buddies may be null here in SMS mode and in the special contact mode. The adapter is
		// also given the Sms setting.
		final BuddyListAdapter buddyListAdapter = new BuddyListAdapter(getMainActivity(), buddies,mSettingsUICtrl.getBool(ESetting.Sms));
		final ESessionType lSessionType = mImUICtrl.getSessionType();
		if (lSessionType == ESessionType.eSMS) {
			if (buddyListAdapter.getCount() == 1) {
				Presence bp = (Presence) buddyListAdapter.getItem(0);
				ImSession session = addNewSession(bp.getAccountId(), bp.getAddress(), lSessionType);
				session.setPresence(bp);
				mImUICtrl.setLastIMSession(session);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen, false);
				startDialog = false;
			} else {
				title = R.string.tChooseAccountRecipient;
			}
		} else if (lSessionType == ESessionType.eIM) {
			title = R.string.tChooseBuddyRecipient;
		}
		
		if (startDialog) {
			// Devices with API level 10 or lower get a custom dialog style; newer ones use the
			// default theme.
			if (Utils.getApiLevel() > 10) {
				mBuddySelectDialog = new Dialog(getMainActivity());
			} else {
				mBuddySelectDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
			}
			mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
			mBuddySelectDialog.getWindow().setBackgroundDrawableResource(R.color.white);
			mBuddySelectDialog.setTitle(title);
			final EditText searchView = (EditText) mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_edit); 

			
			// The clear button empties the search box. That fires the shared watcher, which resets
			// the filter and hides the button.
			final View cancelButton = mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_cancel);
			// drop any previously set listener first
			cancelButton.setOnClickListener(null);
			cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if (searchView != null)
						searchView.setText("");
				}
			});
			mBuddySearchTextWatcher.setClearButton(cancelButton);
			mBuddySearchTextWatcher.setAdapter(buddyListAdapter);
			// Removing before adding keeps the shared watcher from being registered twice on the
			// same field.
			searchView.removeTextChangedListener(mBuddySearchTextWatcher);
			searchView.addTextChangedListener(mBuddySearchTextWatcher);
			

			final  ListView buddyList = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
			buddyList.setAdapter(buddyListAdapter);
			System.gc();
			final ViewGroup root = (ViewGroup) mBuddySelectDialog.findViewById(android.R.id.content);
			
			ArrayList<ColoringData> coloringList = new ArrayList<ColoringData>();
			coloringList.add(new ColoringData(R.id.im_buddy_list_lvBuddies,	null, ESetting.ColorSelection, EColoringMode.Simple, true));
			// Only the buddy list inside the dialog's content root is recoloured, using the
			// selection colour.
			ColoringHelper.colorViews(root, coloringList);
			
			final IDialogUiCtrlActions dialogUiCtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
			// The dialog is shown through the dialog UI controller under the "buddy_selector" tag,
			// and the item handler below dismisses it through the same controller.
			dialogUiCtrl.show(mBuddySelectDialog, "buddy_selector");
			
			buddyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					Presence selectedAccount = (Presence) buddyListAdapter.getItem(position);	
					// If the entry's own account is missing or unregistered, the first active IM
					// account for the entry's domain is used. If there is none, the
					// no-active-account toast is shown.
					Account account = mAccountsUICtrl.getAccount(selectedAccount.getAccountId());	
					if (account == null || !account.isRegistered()) {
						List<Account> accounts = mAccountsUICtrl.getActiveImAccountsForDomain(selectedAccount.getDomain());
						if(accounts.size() != 0){
							account = accounts.get(0);
						}
					}
					if (account != null && account.isRegistered()) {
						// Here the account nickname, not the account id, is passed as the local
						// account. For SIP entries the matching buddy's contact id is attached
						// when the buddy is found.
						ImSession session = addNewSession(account.getNickname(), selectedAccount.getAddress(), lSessionType);
						session.setPresence(selectedAccount);
						if(selectedAccount.getAccountType() == EAccountType.Sip) {
							SipBuddy buddy = (SipBuddy) mBuddyUICtrl.getBuddy(selectedAccount.getAddress(), selectedAccount.getAccountId());
							if( buddy != null) session.setContactId(buddy.getContactId());
						}
						mImUICtrl.setLastIMSession(session);
						
						// The target screen follows the session's own type, not lSessionType.
						final EScreen screen = (session.getSessionType() == ESessionType.eSMS) ?  
															EScreen.ImSmsScreen : EScreen.ImConversationScreen;
						getMainActivity().getScreenManager().showScreen(
								EScreenContainer.DetailsScreen,	screen);
					}
					else {
						CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
					}
					// The dialog is dismissed and its field cleared whether or not a session was
					// started.
					dialogUiCtrl.dismiss(mBuddySelectDialog);
					mBuddySelectDialog = null;
				}
			});
	
			// SMS account selection hides the search container, so the watcher is bound but its
			// field is not visible.
			if (lSessionType == ESessionType.eSMS) {
				mBuddySelectDialog.findViewById(R.id.im_buddy_list_searchContainer).setVisibility(View.GONE);
			}
		}
	}

	private ImSession addNewSession(String localAccount, String address, ESessionType aType) {
		Log.d(LOG_TAG, "addNewSession "+localAccount + " address "+address);
		
		// A null type falls back to the type currently stored in mImUICtrl.
		if(aType == null) aType = mImUICtrl.getSessionType();
		
		ImSession session = mImUICtrl.startImSession(localAccount, address, aType);

		// Reloads the list right away so the new session appears before any list-changed callback
		// arrives.
		mAdapter.assignData(mImUICtrl.getAllActiveSessions());
		mAdapter.notifyDataSetChanged();

		return session;
	}
	
	private void setSessionScreenHeader(Presence presence)
	{

		// There are three header layouts. With both IM presence and SMS enabled, the mode filter
		// is shown and the stored type is left unchanged. With only one of them enabled, the
		// filter is hidden and the session type is forced to that mode. With neither, nothing
		// changes. presence must be non-null in the first two cases.
		if(mSettingsUICtrl.getBool(ESetting.ImPresence) && mSettingsUICtrl.getBool(ESetting.Sms) ) {

			mHeader.getSessionFilter().setVisibility(View.VISIBLE);
			
			mHeader.getPresenceStatus().setVisibility(View.VISIBLE);
			mHeader.getPresenceStatus().setImageResource(presence.getStatus().getIconResourceId());
			mHeader.getPersonalStatusLayout().setVisibility(View.VISIBLE);
			mHeader.getPersonalStatus().setVisibility(View.VISIBLE);
			mHeader.getPersonalStatus().setText(presence.getPresenceNote());
			mHeader.getSmsTitle().setVisibility(View.INVISIBLE);
		} else if(mSettingsUICtrl.getBool(ESetting.ImPresence)) {
			mImUICtrl.setSessionType(ESessionType.eIM);
			
			mHeader.getSessionFilter().setVisibility(View.GONE);
			
			mHeader.getPresenceStatus().setVisibility(View.VISIBLE);
			mHeader.getPresenceStatus().setImageResource(presence.getStatus().getIconResourceId());
			
			mHeader.getPersonalStatus().setVisibility(View.VISIBLE);
			mHeader.getPersonalStatusLayout().setVisibility(View.VISIBLE);
			mHeader.getPersonalStatus().setText(presence.getPresenceNote()+ " ");
			mHeader.getSmsTitle().setVisibility(View.INVISIBLE);
		} else if(mSettingsUICtrl.getBool(ESetting.Sms)) {
			// SMS-only mode hides the presence icon and note and shows the SMS title instead.
			mImUICtrl.setSessionType(ESessionType.eSMS);
			mHeader.getSessionFilter().setVisibility(View.GONE);
			
			mHeader.getPersonalStatus().setVisibility(View.GONE);
			mHeader.getPersonalStatusLayout().setVisibility(View.INVISIBLE);
			mHeader.getPresenceStatus().setVisibility(View.GONE);
			mHeader.getSmsTitle().setVisibility(View.VISIBLE);
		}
	}
}
