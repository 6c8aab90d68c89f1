/*
 * Pins each UI controller's three faces to concrete types, so the getters on IUIController return
 * fully typed objects. Base declares the accessors once, and every nested interface only supplies
 * its observer, events or actions, and state type arguments. Callers chain through these faces, as
 * CallEndHandler does with getPhoneUICBase().getUICtrlEvents().getCallCount(). The nested
 * interfaces add no members of their own, so any change to what a controller face offers is made
 * in Base and reaches all of them.
 */
package com.lanvino.voip.uicontroller;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.IObservable;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlActions;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.cast.ICastUiCtrlActions;
import com.lanvino.voip.uicontroller.cast.ICastUiCtrlObserver;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlActions;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlEvents;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUICtrlEvents;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;
import com.lanvino.voip.uicontroller.push.IPushUICtrlActions;
import com.lanvino.voip.uicontroller.push.IPushUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlActions;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlObserver;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlObserver;

/**
 * The faces of the UI controllers as the root UI controller hands them out: one nested type per
 * UI controller, naming its observer, events and state types.
 */
public interface IUIBaseType {
	/**
	 * What every UI controller offers through the root: its events (actions), its observable and
	 * its state.
	 */
	public interface Base<O extends IUICtrlObserver, E extends IUICtrlEvents, S extends IUIStateEnum> {
		/**
		 * Returns the controller's command side typed as E; the nested interfaces bind E to either
		 * an Events or an Actions interface, and both kinds must extend IUICtrlEvents.
		 */
		E getUICtrlEvents();
		/**
		 * Typed on the controller's own observer interface O, so an observer written for one
		 * controller does not type-check against another controller's observable.
		 */
		IObservable<O> getObservable();
		/**
		 * Returns a value of S, which each nested interface binds to a state type declared inside
		 * its own events or actions interface, such as IPhoneUIEvents.EPhoneUIState.
		 */
		S getState();
	}

	/**
	 * Settings binds an actions interface rather than an events one in the E slot; Base treats
	 * both alike, since only the IUICtrlEvents bound matters to it.
	 */
	public interface Settings extends Base<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, ISettingsUiCtrlActions.ESettingsUiCtrlState> {
	}

	public interface Accounts extends Base<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiCtrlState> {
	}

	/**
	 * The call screens and CallEndHandler depend on this face. When a call ends, a getCallCount
	 * above zero keeps the in-call screens up, while zero sends the activity back to the screen
	 * from before the call, or to the dialer.
	 */
	public interface Phone extends Base<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState> {
	}

	/**
	 * Its state type is named ETamUIState and is nested in ITabUICtrlEvents.
	 */
	public interface Tab extends Base<ITabUICtrlObserver, ITabUICtrlEvents, ITabUICtrlEvents.ETamUIState> {
	}

	public interface StatusBar extends Base<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState> {
	}

	/**
	 * IUIController hands this face out through getLogUICBase, not through a getter named after
	 * CommLog.
	 */
	public interface CommLog extends Base<ICommLogUICtrlObserver, ICommLogUICtrlEvents, ICommLogUICtrlEvents.ECommLogUIState> {
	}

	public interface License extends Base<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState> {
	}

	public interface MoreTab extends Base<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, IMoreTabUiCtrlEvents.EMoreTabUiCtrlState> {
	}

	public interface Billing extends Base<IBillingUiCtrlObserver, IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState> {
	}

	public interface Im extends Base<IImUICtrlObserver, IImUICtrlEvents, IImUICtrlEvents.EImUIState> {
	}

	public interface E911AddressManagement extends Base<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IE911AddressManagementUICtrlActions.E911AddressManagementUiState> {
	}

	/**
	 * CallPhoneScreen reaches this face's events to look up a local contact by the remote user's
	 * number, and shows the contact's name in place of the call's display name.
	 */
	public interface Contacts extends Base<IContactsUICtrlObserver, IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState> {
	}

	/**
	 * This face and the LDAP and buddy contact faces each have their own observer, events and
	 * state types, so an observer written for one source cannot be attached to another's
	 * observable.
	 */
	public interface BWContact extends Base<IBWContactUICtrlObserver, IBWContactUICtrlEvents, IBWContactUICtrlEvents.EBWContactUIState> {
	}

	public interface BWServiceMgt extends Base<IBWServiceMgtUICtrlObserver, IBWServiceMgtUICtrlActions, IBWServiceMgtUICtrlActions.EBWServiceMgtUIState> {
	}

	public interface GenbandContact extends Base<IGenbandContactUICtrlObserver, IGenbandContactUICtrlEvents, IGenbandContactUICtrlEvents.EGenbandContactUIState> {
	}

	public interface LdapContact extends Base<ILdapContactUICtrlObserver, ILdapContactUICtrlEvents, ILdapContactUICtrlEvents.ELdapContactUIState> {
	}

	public interface BuddyInterface extends Base<IBuddyUICtrlObserver, IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState> {
	}

	/**
	 * Its observer slot takes IProvisioningUiCtrlObserverCallMgmt, so any observer of provisioning
	 * must implement that interface.
	 */
	public interface Provisioning extends Base<IProvisioningUiCtrlObserverCallMgmt, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState> {
	}

	public interface PresenceInterface extends Base<IPresenceUIObserver, IPresenceUICtrlEvents, IPresenceUICtrlEvents.EPresenceUIState> {
	}

	/**
	 * Video has a face of its own, apart from Phone, with its own observer and state types.
	 */
	public interface VideoInterface extends Base<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState> {
	}

	public interface ImageInterface extends Base<IImageUICtrlObserver, IImageUICtrlActions, IImageUICtrlActions.EImageUIState> {
	}

	public interface DialogInterface extends Base<IDialogUiCtrlObserver, IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiState> {
	}

	public interface SmsSyncInterface extends Base<ISmsSyncUICtrlObserver, ISmsSyncUICtrlActions, ISmsSyncUICtrlActions.ESmsSyncUIState> {
	}

	/**
	 * Returned by getCallManagementUICBase; its state type is ECallManagementUIState, nested in
	 * ICallManagementUICtrlActions.
	 */
	public interface CallManagementinterface extends Base<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ICallManagementUICtrlActions.ECallManagementUIState> {
	}

	public interface NabSyncInterface extends Base<INabSyncUICtrlObserver, INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState> {
	}

	public interface AnalyticsInterface extends Base<IAnalyticsUICtrlObserver, IAnalyticsUICtrlActions, IAnalyticsUICtrlActions.EAnalyticsUIState> {
	}

	public interface Facebook extends Base<IFacebookUiCtrlObserver, IFacebookUiCtrlEvents, IFacebookUiCtrlEvents.EFacebookUiState> {
	}

	/**
	 * Callers get this face from getWebViewUICBase; its events and state types both come from
	 * IWebViewUICtrlEvents.
	 */
	public interface WebViewUI extends Base<IWebViewUICtrlObserver, IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUIState> {
	}

	public interface PushInterface extends Base<IPushUICtrlObserver, IPushUICtrlActions, IPushUICtrlActions.EPushUIState> {
	}

	/**
	 * Cast binds ICastUiCtrlActions for E and takes its state type from the same interface.
	 */
	public interface Cast extends Base<ICastUiCtrlObserver, ICastUiCtrlActions, ICastUiCtrlActions.ECastUiCtrlState> {
	}

	/**
	 * RemoteDebug is the last face IUIController lists, through getRemoteDebugUICBase. Adding a
	 * controller means a new nested interface here and a matching getter there.
	 */
	public interface RemoteDebug extends Base<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUIState> {
	}
}
