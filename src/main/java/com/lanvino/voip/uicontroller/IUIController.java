package com.lanvino.voip.uicontroller;

import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;

/**
 * The root UI controller as the service, the activity and the screens see it: every UI
 * controller (null when its feature is off), the main activity and its state, and the app's
 * foreground/background switches.
 */
public interface IUIController extends IUIControllerBase {
	void playDTMF(int digit);

	IUIBaseType.Settings getSettingsUICBase();
	IUIBaseType.Accounts getAccountsUICBase();
	IUIBaseType.Phone getPhoneUICBase();
	IUIBaseType.Tab getTabUICBase();
	IUIBaseType.StatusBar getStatusBarUICBase();
	IUIBaseType.CommLog getLogUICBase();
	IUIBaseType.License getLicenseUICBase();
	IUIBaseType.MoreTab getMoreTabUICBase();
	IUIBaseType.Billing getBillingUICBase();
	IUIBaseType.Im getImUICBase();
	IUIBaseType.E911AddressManagement getE911AddressManagementUICBase();
	IUIBaseType.Contacts getContactsUICBase();
	IUIBaseType.BWContact getBWContactUICBase();
	IUIBaseType.BWServiceMgt getBWServiceMgtUICBase();
	IUIBaseType.GenbandContact getGenbandContactUICBase();
	IUIBaseType.LdapContact getLdapContactUICBase();
	IUIBaseType.BuddyInterface getBuddyUICBase();
	IUIBaseType.Provisioning getProvisioningUICBase();
	IUIBaseType.PresenceInterface getPresenceUICBase();
	IUIBaseType.VideoInterface getVideoUICBase();
	IUIBaseType.ImageInterface getImageUICBase();
	IUIBaseType.DialogInterface getDialogUICBase();
	IUIBaseType.SmsSyncInterface getSmsSyncUICBase();
	IUIBaseType.CallManagementinterface getCallManagementUICBase();
	IUIBaseType.NabSyncInterface getNabSyncUICBase();
	IUIBaseType.AnalyticsInterface getAnalyticsUICBase();
	IUIBaseType.Facebook getFacebookUICBase();
	IUIBaseType.WebViewUI getWebViewUICBase();
	IUIBaseType.PushInterface getPushUICBase();
	IUIBaseType.Cast getCastUICBase();
	IUIBaseType.RemoteDebug getRemoteDebugUICBase();

	void apkGoesToBackground(boolean force);
	void apkGoesToForeground();
	void bringMainActivityToForeground(String intentAction);

	EActivityState getMainActivityState();
	void setMainActivityState(EActivityState state);
	MainActivity getMainActivity();
	void setMainActivity(MainActivity mainActivity);
	int getScreenClassId();
	void setScreenClassId(int screenClassId);

	/** Shows the notification in a dialog, or keeps it for the next activity when none is shown. */
	void showNotification(int dlgId, SimpleNotification notification);
	SimpleNotification getNotificationsToShow();

	IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl();
}
