/*
 * Central UI controller that builds one UI sub-controller per app feature from the real controller
 * and hands each one out through a typed getter. The constructor adds the sub-controllers, some
 * only when their feature setting is on. It also registers a receiver for outgoing calls, which
 * close() removes. apkGoesToBackground and apkGoesToForeground move the feature controllers
 * between background and foreground work, using mAppIsInBackground as the shared switch. The class
 * also tracks the main activity and its lifecycle state, and holds back one notification until an
 * activity can show it.
 */
package com.lanvino.voip.uicontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.UIControllerBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CallInterceptBroadcastReceiver;
import com.lanvino.voip.ui.CustomAlertDialogBuilder;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.analytics.AnalyticsUICtrl;
import com.lanvino.voip.uicontroller.billing.BillingUiCtrl;
import com.lanvino.voip.uicontroller.callmanagement.CallManagementUICtrl;
import com.lanvino.voip.uicontroller.cast.CastUiCtrl;
import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;
import com.lanvino.voip.uicontroller.contact.buddy.BuddyUICtrl;
import com.lanvino.voip.uicontroller.contact.bw.BWContactUICtrl;
import com.lanvino.voip.uicontroller.contact.genband.GenbandContactUICtrl;
import com.lanvino.voip.uicontroller.contact.ldap.LdapContactUICtrl;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.dialog.DialogUiCtrl;
import com.lanvino.voip.uicontroller.e911.E911AddressManagementUICtrl;
import com.lanvino.voip.uicontroller.facebook.FacebookUiCtrl;
import com.lanvino.voip.uicontroller.im.ImUICtrl;
import com.lanvino.voip.uicontroller.im.rogers.SmsSyncUICtrl;
import com.lanvino.voip.uicontroller.image.ImageUICtrl;
import com.lanvino.voip.uicontroller.license.LicenseUiCtrl;
import com.lanvino.voip.uicontroller.more_tab.MoreTabUiController;
import com.lanvino.voip.uicontroller.nabsync.NabSyncUICtrl;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.presence.PresenceUICtrl;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.push.PushUICtrl;
import com.lanvino.voip.uicontroller.remotedebug.RemoteDebugUICtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.SettingsUiCtrl;
import com.lanvino.voip.uicontroller.settings.bw.BWServiceMgtUICtrl;
import com.lanvino.voip.uicontroller.statusbar.StBarUICtrl;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.uicontroller.tab.TabUICtrl;
import com.lanvino.voip.uicontroller.video.VideoUICtrl;
import com.lanvino.voip.uicontroller.webview.WebViewUICtrl;
import com.lanvino.voip.uicontroller.widget.WidgetUICtrl;
import com.solmetro.gd.R;

public class UIController extends UIControllerBase implements IUIController
{
	/**
	 * Starts as Destroyed, so bringMainActivityToForeground launches the activity until
	 * setMainActivityState reports a different state.
	 */
	private EActivityState mMainActivityState = EActivityState.Destroyed;
	/**
	 * Starts true, so the first apkGoesToForeground call runs the full foreground path: battery
	 * saver exit, syncs and push changes.
	 */
	private boolean mAppIsInBackground = true;
	/**
	 * Set to -1 at the end of the constructor and otherwise only changed through setScreenClassId.
	 */
	private int mScreenClassId;

	private MainActivity mMainActivity = null;
	private CustomAlertDialogBuilder mAlertDialog = null;
	/**
	 * At most one pending notification, kept while no main activity exists; a later call replaces
	 * it, and showing one with an activity present clears it.
	 */
	private SimpleNotification mNotificationsToShow = null;
	/**
	 * The real controller passed to the sub-controllers; mController below is its events side and
	 * is used for direct calls.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IController mController;
	/**
	 * Registered on the controller's context in the constructor and unregistered in close().
	 */
	private CallInterceptBroadcastReceiver mBrodcastRecCallIntercept;

	public UIController(IRealCtrlBase<IControllerObserver, IController> ctrl)
	{
		// mController must be set before the feature checks below, because every check reads
		// settings through it.
		mCtrl = ctrl;
		mController = mCtrl.getEvents();

		addSpecificController(new SettingsUiCtrl(this,mCtrl));
		addSpecificController(new AccountsUiCtrl(this,mCtrl));
		addSpecificController(new PresenceUICtrl((IController) mCtrl));
		addSpecificController(new BuddyUICtrl(this,mCtrl));
		// Video is added only when the feature is available; a construction failure is logged and
		// skipped so the remaining controllers are still added.
		if(mController.getSettingsCtrl().getEvents().isFeatureAvailable(ESetting.FeatureVideo)){
			try {
				addSpecificController(new VideoUICtrl(this, mCtrl));
			} catch (Exception e) {
				Log.e("Could not create VideoUICtrl msg: "+e.getMessage());
			}
		}
		addSpecificController(new ImUICtrl(this, (IController) mCtrl));
		addSpecificController(new ContactsUICtrl((IController) mCtrl, "Sip"));
		
		// Both BroadWorks controllers depend on the same setting, so their getters are only usable
		// when broadWorksEnabled() is true.
		if(mCtrl.getEvents().getSettingsCtrl().getEvents().broadWorksEnabled())
		{
			addSpecificController(new BWContactUICtrl(this,mCtrl));
			addSpecificController(new BWServiceMgtUICtrl(this,mCtrl));
		}
		if(mCtrl.getEvents().getSettingsCtrl().getEvents().genbandEnabled())
		{
			addSpecificController(new GenbandContactUICtrl(this,mCtrl));
		}
		
		addSpecificController(new LdapContactUICtrl(this,mCtrl));
		addSpecificController(new PhoneUICtrl(this, (IController) mCtrl));

		addSpecificController(new TabUICtrl(this));
		addSpecificController(new CommLogUICtrl(this, mCtrl));
		
		// Feature-gated controllers are added only when their setting is on; the background and
		// foreground paths check the same setting before using the matching getter.
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersNabSync))
		{
			addSpecificController(new NabSyncUICtrl((IController) mCtrl, this));
		}
		
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePush))
		{
			addSpecificController(new PushUICtrl((IController) mCtrl, this));
		}
		addSpecificController(new LicenseUiCtrl(this,mCtrl));
		addSpecificController(new MoreTabUiController());
		addSpecificController(new BillingUiCtrl(this, mCtrl));
		addSpecificController(new ProvisioningUiCtrl(this,mCtrl));
		addSpecificController(new StBarUICtrl(this,mCtrl));
		addSpecificController(new ImageUICtrl(this,mCtrl));
		addSpecificController(new DialogUiCtrl(this,mCtrl));
		addSpecificController(new WidgetUICtrl(this,mCtrl));
		addSpecificController(new FacebookUiCtrl(this, mCtrl));
		addSpecificController(new WebViewUICtrl(this,mCtrl));
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersE911Address))
		{
			addSpecificController(new E911AddressManagementUICtrl(mController, this));
		}
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersSmsSync) )
		{
			addSpecificController(new SmsSyncUICtrl(this, (IController) mCtrl));
	
		}
		// Call management is added when either the call-management flag or the remote-debug flag
		// is on.
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersCallManagement) || mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug)){
			addSpecificController(new CallManagementUICtrl((IController) mCtrl, this));
		}
		addSpecificController(new AnalyticsUICtrl((IController) mCtrl, this));
		addSpecificController(new CastUiCtrl(this,mCtrl));
		// Only remote debug receives the Android context directly, taken from the controller.
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug))
			addSpecificController(new RemoteDebugUICtrl(this,(IController)mCtrl,getContext()));
	
		// The receiver listens only for ACTION_NEW_OUTGOING_CALL and is given this controller to
		// act on intercepted calls.
		mBrodcastRecCallIntercept = new CallInterceptBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		getContext().registerReceiver(mBrodcastRecCallIntercept, filter);
		// -1 stays in place until a screen sets its class id.
		mScreenClassId = -1;
	}

	@Override
	public Context getContext()
	{
		return mController.getContext();
	}
	
	@Override
	public void playDTMF(int digit) {
		mController.playDTMF(digit);
	}

	@Override
	public IUIBaseType.Settings getSettingsUICBase()
	{
		// Each typed getter looks up the sub-controller registered under its class and casts it to
		// the interface. The cast relies on that class implementing the interface.
		return (IUIBaseType.Settings) getSpecUICtrl(SettingsUiCtrl.class);
	}
	
	@Override
	public IUIBaseType.Accounts getAccountsUICBase()
	{
		return (IUIBaseType.Accounts) getSpecUICtrl(AccountsUiCtrl.class);
	}
	
	@Override
	public IUIBaseType.Phone getPhoneUICBase()
	{
		return (IUIBaseType.Phone) getSpecUICtrl(PhoneUICtrl.class);
	}

	@Override
	public IUIBaseType.Tab getTabUICBase()
	{
		return (IUIBaseType.Tab) getSpecUICtrl(TabUICtrl.class);
	}
	
	@Override
	public IUIBaseType.StatusBar getStatusBarUICBase()
	{
		return (IUIBaseType.StatusBar) getSpecUICtrl(StBarUICtrl.class);
	}
	
	@Override
	public IUIBaseType.CommLog getLogUICBase()
	{
		return (IUIBaseType.CommLog) getSpecUICtrl(CommLogUICtrl.class);
	}
	
	@Override
	public IUIBaseType.License getLicenseUICBase()
	{
		return (IUIBaseType.License) getSpecUICtrl(LicenseUiCtrl.class);
	}
	
	@Override
	public IUIBaseType.MoreTab getMoreTabUICBase()
	{
		return (IUIBaseType.MoreTab) getSpecUICtrl(MoreTabUiController.class);
	}
	
	@Override
	public IUIBaseType.Billing getBillingUICBase()
	{
		return (IUIBaseType.Billing) getSpecUICtrl(BillingUiCtrl.class);
	}
	
	@Override
	public IUIBaseType.Im getImUICBase()
	{
		return (IUIBaseType.Im) getSpecUICtrl(ImUICtrl.class);
	}
	
	@Override
	public IUIBaseType.E911AddressManagement getE911AddressManagementUICBase()
	{
		// Registered only when FeatureRogersE911Address is on, so callers check that setting
		// first, as apkGoesToForeground does.
		return (IUIBaseType.E911AddressManagement) getSpecUICtrl(E911AddressManagementUICtrl.class);
	}
	
	@Override
	public IUIBaseType.Contacts getContactsUICBase()
	{
		return (IUIBaseType.Contacts) getSpecUICtrl(ContactsUICtrl.class);
	}
	@Override
	public IUIBaseType.BWContact getBWContactUICBase()
	{
		return (IUIBaseType.BWContact) getSpecUICtrl(BWContactUICtrl.class);
	}
	@Override
	public IUIBaseType.BWServiceMgt getBWServiceMgtUICBase()
	{
		return (IUIBaseType.BWServiceMgt) getSpecUICtrl(BWServiceMgtUICtrl.class);
	}
	@Override
	public IUIBaseType.GenbandContact getGenbandContactUICBase()
	{
		return (IUIBaseType.GenbandContact) getSpecUICtrl(GenbandContactUICtrl.class);
	}
	@Override
	public IUIBaseType.LdapContact getLdapContactUICBase()
	{
		return (IUIBaseType.LdapContact) getSpecUICtrl(LdapContactUICtrl.class);
	}

	@Override
	public IUIBaseType.BuddyInterface getBuddyUICBase()
	{
		return (IUIBaseType.BuddyInterface) getSpecUICtrl(BuddyUICtrl.class);
	}
	
	@Override
	public IUIBaseType.Provisioning getProvisioningUICBase()
	{
		return (IUIBaseType.Provisioning) getSpecUICtrl(ProvisioningUiCtrl.class);
	}
	
	@Override
	public IUIBaseType.PresenceInterface getPresenceUICBase()
	{
		return (IUIBaseType.PresenceInterface) getSpecUICtrl(PresenceUICtrl.class);
	}
	
	@Override
	public IUIBaseType.VideoInterface getVideoUICBase()
	{
		// Registered only when video is available and its constructor did not throw.
		return (IUIBaseType.VideoInterface) getSpecUICtrl(VideoUICtrl.class);
	}
	
	@Override
	public IUIBaseType.ImageInterface getImageUICBase()
	{
		return (IUIBaseType.ImageInterface) getSpecUICtrl(ImageUICtrl.class);
	}
	
	@Override
	public IUIBaseType.DialogInterface getDialogUICBase()
	{
		return (IUIBaseType.DialogInterface) getSpecUICtrl(DialogUiCtrl.class);
	}
	
	@Override
	public IUIBaseType.SmsSyncInterface getSmsSyncUICBase()
	{
		// Registered only when FeatureRogersSmsSync is on.
		return (IUIBaseType.SmsSyncInterface) getSpecUICtrl(SmsSyncUICtrl.class);
	}
	
	@Override
	public IUIBaseType.CallManagementinterface getCallManagementUICBase()
	{
		// Registered when either the call-management flag or the remote-debug flag is on.
		return (IUIBaseType.CallManagementinterface) getSpecUICtrl(CallManagementUICtrl.class);
	}
	@Override
	public IUIBaseType.NabSyncInterface getNabSyncUICBase()
	{
		// Registered only when FeatureRogersNabSync is on.
		return (IUIBaseType.NabSyncInterface) getSpecUICtrl(NabSyncUICtrl.class);
	}
	
	@Override
	public IUIBaseType.AnalyticsInterface getAnalyticsUICBase()
	{
		return (IUIBaseType.AnalyticsInterface) getSpecUICtrl(AnalyticsUICtrl.class);
	}

	@Override
	public IUIBaseType.Facebook getFacebookUICBase() {
		return (IUIBaseType.Facebook) getSpecUICtrl(FacebookUiCtrl.class);
	}
	
	@Override
	public IUIBaseType.WebViewUI getWebViewUICBase()
	{
		return (IUIBaseType.WebViewUI) getSpecUICtrl(WebViewUICtrl.class);
	}
	
	@Override
	public IUIBaseType.PushInterface getPushUICBase()
	{
		// Registered only when FeaturePush is on.
		return (IUIBaseType.PushInterface) getSpecUICtrl(PushUICtrl.class);
	}	
		

	@Override
	public IUIBaseType.Cast getCastUICBase() {
		return (IUIBaseType.Cast) getSpecUICtrl(CastUiCtrl.class);
	}
	
	@Override
	public IUIBaseType.RemoteDebug getRemoteDebugUICBase()
	{
		// Registered only when FeatureRemoteDebug is on.
		return (IUIBaseType.RemoteDebug) getSpecUICtrl(RemoteDebugUICtrl.class);
	}
	/**
	 * Any Throwable from the real controller's shutdown is caught and logged, so the caller always
	 * returns normally.
	 */
	public void shutdown(){
		try{
			mCtrl.shutDown();
		}catch (Throwable e) {
			Log.e("UiController", "Problems with shutdown msg: "+e.getMessage());
		}
	}
	/**
	 * The receiver is removed before the sub-controllers shut down. A second close() would make
	 * unregisterReceiver throw, because the receiver is no longer registered.
	 */
	public void close(){
		getContext().unregisterReceiver(mBrodcastRecCallIntercept);
		shutDownAll();
	}
	@Override
	public void apkGoesToBackground(final boolean force){
		// Public entry point; it allows one delayed retry if the app still looks to be in the
		// foreground.
		apkGoesToBackground(force,true);
	}
	/**
	 * Enters background mode only if the app is already in the background, the caller forces it,
	 * or the screen is off. Otherwise it schedules at most one retry.
	 */
	private void apkGoesToBackground(final boolean force, final boolean retry) {
		Log.d("UiController", "apkGoesToBackground: force:"+force);
		
		// Example: force=false with the app in front and the screen on posts a retry after 1000
		// ms. If the app is in the background by then, the method proceeds; if not, the retry
		// (retry=false) returns without posting again.
		if (Utils.isApplicationInBackground() || force || !Utils.isScreenOn()) {
			mAppIsInBackground = true;
		} else {
			//Application is currently in foreground; give it a grace period of 1 
			//second before switching to background
			Log.v("UiController", "App not currently in background. retry: "+retry);
			if(retry) {
				// new Handler() binds to the calling thread's Looper, so this path must run on a
				// thread that has one, such as the main thread.
				Handler h = new Handler();
				h.postDelayed(new Runnable(){	
					@Override
					public void run() {
						apkGoesToBackground(force, false);						
					}
				}, 1000);
			}
			return;
		}
		
		//put controllers to background state
		mController.getAccountsCtrl().getEvents().enterBatterySaver(force);	
		ISettingsUiCtrlActions settingsActionsUI = getSettingsUICBase().getUICtrlEvents();
		
		// Contact sync is triggered with the BACKGROUND trigger, and only when the NabSync
		// controller was added.
		if (settingsActionsUI.getBool(ESetting.FeatureRogersNabSync))
		{
			getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.BACKGROUND);
		}
		
		if (settingsActionsUI.getBool(ESetting.FeatureRogersSmsSync))
		{	
			getSmsSyncUICBase().getUICtrlEvents().pauseSmsSync();
		}

		if(settingsActionsUI.getBool(ESetting.FeaturePush)){
			// Starts the push timer with 3000 and then marks push as backgrounded; the same flag
			// is cleared again in apkGoesToForeground.
			mController.getPushCtrl().getEvents().startPushTimer(3000);
			mController.getPushCtrl().getEvents().setIsBackground(true);
		}
		
		// In TSM tunnel mode, the SIP stack is stopped when there are no active SIP accounts. With
		// at least one active account the stack keeps running.
		if(settingsActionsUI.getBool(ESetting.UseTsm) && settingsActionsUI.getBool(ESetting.FeatureTsmTunnel)){
			if(mController.getAccountsCtrl().getEvents().getActiveAccounts(EAccountType.Sip).size()==0){
					Log.d("UiController", "No active accounts, stopping the stack");
				RegistrationManager.getInstance(mController, 
						mController.getSettingsCtrl().getEvents(), 
						mController.getAccountsCtrl().getEvents())
						.stopStack();
			}
		}
	}
	
	@Override
	public void apkGoesToForeground(){
		Log.d("UiController", "apkGoesToForeground");
		
		// Controllers are in background or being in background capacity due to battery save mode
		if(mAppIsInBackground || mController.getAccountsCtrl().getEvents().getInBatterySaver()) {
			mController.getAccountsCtrl().getEvents().exitBatterySaver();
		}
		if(!mAppIsInBackground) {
			Log.v("UiController", "App not in background");
			return; //nothing to do
		}
		
		//flag all controllers as 'foreground'
		mAppIsInBackground = false;
		ISettingsUiCtrlActions settingsActionsUI = getSettingsUICBase().getUICtrlEvents();
		if(settingsActionsUI.getBool(ESetting.FeatureRogersNabSync))
		{	
			getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.FOREGROUND);
		}
		
		// SMS sync starts only when logged in and no incoming call is in progress; otherwise it
		// stays paused from the background path.
		if(getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersSmsSync) 
				&& (EProvisioningLoginState.LoggedIn == getProvisioningUICBase().getUICtrlEvents().getLoginState())) 
		{
			if(!mController.getPhoneCtrl().getEvents().isIncomingCallInProgress())
			{
				getSmsSyncUICBase().getUICtrlEvents().startSmsSync();
			}
		} 
		// The E911 address is requested only when the feature is on and provisioning reports
		// LoggedIn.
		if(settingsActionsUI.getBool(ESetting.FeatureRogersE911Address) && (EProvisioningLoginState.LoggedIn == getProvisioningUICBase().getUICtrlEvents().getLoginState()))
		{
			getE911AddressManagementUICBase().getUICtrlEvents().requestE911Address();
		}
		// Push leaves background mode. If push is registered the accounts are re-enabled;
		// otherwise the timer started when going to background is cancelled.
		if(settingsActionsUI.getBool(ESetting.FeaturePush)){
			mController.getPushCtrl().getEvents().setIsBackground(false);
			if(settingsActionsUI.getBool(ESetting.PushRegistered))
				mController.getPushCtrl().getEvents().enableAccounts(null);
			else
				mController.getPushCtrl().getEvents().cancelPushTimer();
		}
	}

	@Override
	public void bringMainActivityToForeground(String intentAction){
		Log.d("UiController", "#3# -> UiController::bringMainActivityToForeground() intentAction=" + intentAction);
		if (mMainActivityState == EActivityState.Stopped || mMainActivityState == EActivityState.Destroyed) {
			ComponentName componentName = new ComponentName(getContext(), MainActivity.class.getName());
			Intent intent = new Intent().setComponent(componentName);
			// NEW_TASK is required because the activity is started from a non-activity context,
			// and CLEAR_TASK removes any activities left in the existing task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// A null action leaves the intent without one; otherwise MainActivity receives the
			// given action.
			if (intentAction != null) {
				intent.setAction(intentAction);
			}
			getContext().startActivity(intent);			
		}
	}
	
	@Override
	public EActivityState getMainActivityState(){
		return mMainActivityState;
	}
	@Override
	public void setMainActivityState(EActivityState state)
	{
		mMainActivityState = state;
		if(state == EActivityState.Running){
			IBillingImpl billingImpl = ((BillingCtrl)mController.getBillingCtrl()).getBillingImpl();
			if(billingImpl instanceof AmazonBillingImpl){
				((AmazonBillingImpl)billingImpl).onActivityResumed();
			}
		}
	}

	@Override
	public int getScreenClassId(){
		return mScreenClassId;
	}
	@Override
	public void setScreenClassId(int screenClassId){
		mScreenClassId = screenClassId;
	}
	
	@Override
	public MainActivity getMainActivity()
	{
		return mMainActivity;
	}

	@Override
	public void setMainActivity(MainActivity mainActivity)
	{
		mMainActivity = mainActivity;
	}

	@Override
	public void showNotification(int dlgId, SimpleNotification notification)
	{
		if(mMainActivity == null)
		{
			if(dlgId == R.id.dlgIdRegisterStateChange)
				notification.mForBGAlert = true;
			mNotificationsToShow = notification;
			return;
		}
		mNotificationsToShow = null;
		try{
			if(mAlertDialog != null && mAlertDialog.isShowing())
				mAlertDialog.dismiss();
		}catch (Exception e) {
			Log.d("UiController", "showNotification exception - " + e);
		}
		mAlertDialog = mMainActivity.createNotificationDialog(notification.mNotificationTitle, notification.mNotificationMessage, notification.mForBGAlert);
		getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
	}
	
	@Override
	public SimpleNotification getNotificationsToShow()
	{
		return mNotificationsToShow;
	}

	@Override
	public IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl() {
		return mController.getBluetoothCtrl();
	}

}
