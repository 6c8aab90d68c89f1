/*
 * Builds every feature controller exactly once, records each in a list as it is created, and hands
 * each out through a typed getter, so other code reaches any feature through this one object. Most
 * controllers get the hub itself in their constructor and can look up siblings through it, which
 * is why a controller may only rely on siblings built before it. The SIP stack is started midway,
 * once the settings, accounts, licence and phone controllers exist. The hub also plays dial-pad
 * tones, turns volume key presses into stack volume steps and places calls taken over from the
 * device dialer.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.analytics.AnalyticsController;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.bluetooth.BluetoothController;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.broadworks.BroadWorksCommLogController;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactsCtrlNew;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactController;
import com.lanvino.common.controller.contact.discovery.ContactDiscoveryController;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.callmanagement.CallManagementCtrl;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.dialog.DialogCtrl;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.e911.E911AddressManagementCtrl;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.IMAPSyncController;
import com.lanvino.common.controller.sync.im.IImIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.im.ImIMAPSyncController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.cast.CastCtrl;
import com.lanvino.common.controller.cast.ICastCtrlActions;
import com.lanvino.common.controller.cast.ICastCtrlObserver;
import com.lanvino.common.controller.contact.bw.BWContactController;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.StackInitException;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
 * The controller hub. It builds the controllers in dependency order, settings first since nearly
 * every other controller reads them, hands them out, and shuts them down in reverse order after
 * telling its lifetime observers.
 */
public class Controller extends RCtrlBase<IControllerObserver, IController> implements IController {
	/**
	 * Kept only to be handed out by getContext; the controllers that need a context receive it
	 * directly in their constructors.
	 */
	private final Context mContext;
	/**
	 * Holds every controller in construction order; shutDown walks it backwards, so the order of
	 * the add calls in the constructor is also the teardown order.
	 */
	private final ArrayList<IRealCtrlBase<?, ?>> mControllers = new ArrayList<IRealCtrlBase<?, ?>>();
	/**
	 * Built first and passed straight into the billing and network constructors; AccountsCtrl
	 * reads it through getSettingsCtrl() while being constructed.
	 */
	private final SettingsCtrl mSettingsCtrl;
	private final BillingCtrl mBillingCtrl;
	private final NetworkController mNetworkCtrl;
	private final AccountsCtrl mAccountsCtrl;
	private final PhoneController mPhoneCtrl;
	private final ProvisioningCtrl mProvisioningCtrl;
	private final LocalCommLogController mLocalCommLogCtrl;
	private final BroadWorksCommLogController mBroadWorksCommLogCtrl;
	private final CallManagementCtrl mCallManagementCtrl;
	private final E911AddressManagementCtrl mE911AddressCtrl;
	private final DialogCtrl mDialogCtrl;
	private final VideoController mVideoCtrl;
	private final BluetoothController mBluetoothCtrl;
	private final ContactsController_new mContactsCtrl;
	private final ContactDiscoveryController mContactDiscoveryCtrl;
	private final LicenseController mLicenseCtrl;
	private final PushController mPushCtrl;
	private final BWServiceMgtController mBWServiceMgtCtrl;
	private final NabSyncController mNabSyncCtrl;
	private final RemoteDebugController mRemoteDebugCtrl;
	private final AnalyticsController mAnalyticsCtrl;
	private final FacebookController mFacebookCtrl;
	private final SmsSyncController mSmsSyncCtrl;
	private final BuddyController mBuddyCtrl;
	private final PresenceController mPresenceCtrl;
	private final GenbandContactsCtrlNew mGenbandContactCtrl;
	private final ImController mImCtrl;
	private final ImIMAPSyncController mImIMAPSyncCtrl;
	private final IMAPSyncController mIMAPSyncCtrl;
	private final LdapContactController mLdapContactCtrl;
	private final CastCtrl mCastCtrl;
	private final BWContactController mBWContactCtrl;

	/**
	 * Observers of the hub's lifetime that are not controller observers, such as the UI
	 * controller root.
	 */
	private final RCtrlBase<IRealCtrlObserver, IController> mLifeTime = new RCtrlBase<IRealCtrlObserver, IController>() {
		// The hub is the events interface its lifetime observers receive.
		@Override
		public IController getEvents() {
			return Controller.this;
		}

		@Override
		public void shutDown() {
		}
	};

	/**
	 * While this constructor runs, a getter for a controller not yet assigned returns null, so a
	 * controller that looks up a sibling in its own constructor must come after that sibling here.
	 */
	public Controller(Context context) {
		mContext = context;
		// Passing this lets the settings controller reach the hub even though every other field is
		// still null at this point.
		mSettingsCtrl = add(new SettingsCtrl(this, context));
		mBillingCtrl = add(new BillingCtrl(context, mSettingsCtrl));
		mNetworkCtrl = add(new NetworkController(context, mSettingsCtrl));
		// AccountsCtrl loads the stored accounts and reads the settings in its constructor, so it
		// has to follow the settings controller.
		mAccountsCtrl = add(new AccountsCtrl(this));
		// The licence decides whether the accounts register, from the SIP stack's start on.
		mLicenseCtrl = add(new LicenseController(this));
		// The call manager reads the settings and reaches the phone controller through the hub.
		CallManager.setController(this);
		mPhoneCtrl = add(new PhoneController(this));
		try {
			// The stack is given the settings and accounts controllers directly, so both must
			// already exist; everything built after this point can assume a stack exists, unless
			// initialisation failed.
			SipStackManager.getInstance().init(this, mSettingsCtrl, mAccountsCtrl);
		} catch (StackInitException e) {
			// A failed stack start is only logged: construction carries on and every controller
			// below is still created, just without a running stack.
			Log.e("Controller", "SIP stack not started", e);
		}
		mProvisioningCtrl = add(new ProvisioningCtrl(this));
		mLocalCommLogCtrl = add(new LocalCommLogController(this));
		mBroadWorksCommLogCtrl = add(new BroadWorksCommLogController(this, context));
		mCallManagementCtrl = add(new CallManagementCtrl(this));
		mE911AddressCtrl = add(new E911AddressManagementCtrl(this));
		// The dialog and contact discovery controllers take no arguments, so they do not depend on
		// the hub or on anything built before them.
		mDialogCtrl = add(new DialogCtrl());
		mVideoCtrl = add(new VideoController(this));
		mBluetoothCtrl = add(new BluetoothController(this));
		mContactsCtrl = add(new ContactsController_new(this));
		mContactDiscoveryCtrl = add(new ContactDiscoveryController());
		mPushCtrl = add(new PushController(this));
		mBWServiceMgtCtrl = add(new BWServiceMgtController(this));
		mNabSyncCtrl = add(new NabSyncController(this));
		mRemoteDebugCtrl = add(new RemoteDebugController(this, context));
		mAnalyticsCtrl = add(new AnalyticsController(this));
		mFacebookCtrl = add(new FacebookController(this));
		mSmsSyncCtrl = add(new SmsSyncController(this));
		mBuddyCtrl = add(new BuddyController(this));
		mPresenceCtrl = add(new PresenceController(this));
		mGenbandContactCtrl = add(new GenbandContactsCtrlNew(this, context));
		mImCtrl = add(new ImController(this));
		mImIMAPSyncCtrl = add(new ImIMAPSyncController(this));
		mIMAPSyncCtrl = add(new IMAPSyncController(this));
		mLdapContactCtrl = add(new LdapContactController(this));
		mCastCtrl = add(new CastCtrl(this));
		// Last in the list, so it is the first one shut down.
		mBWContactCtrl = add(new BWContactController(this, context));
	}

	/**
	 * Appends and returns the same object, so each final field is assigned and recorded in the
	 * shutdown list in a single expression; a controller created without going through add is
	 * never shut down.
	 */
	private <T extends IRealCtrlBase<?, ?>> T add(T ctrl) {
		mControllers.add(ctrl);
		return ctrl;
	}

	/**
	 * The hub serves as its own events interface, so observers and controllers get the full
	 * IController.
	 */
	@Override
	public IController getEvents() {
		return this;
	}

	/**
	 * Observers attached here hear onRCShuttingDown before the hub's own observers do, and they
	 * are never handed to a feature controller.
	 */
	public IRealCtrlBase<IRealCtrlObserver, IController> getLifeTimeObservable() {
		return mLifeTime;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * Like every getter below, this returns the field set in the constructor: non-null once
	 * construction has finished, null if read by a controller built earlier, during construction.
	 */
	@Override
	public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
		return mSettingsCtrl;
	}

	@Override
	public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl() {
		return mNetworkCtrl;
	}

	@Override
	public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
		return mAccountsCtrl;
	}

	@Override
	public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl() {
		return mPhoneCtrl;
	}

	@Override
	public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl() {
		return mBillingCtrl;
	}

	@Override
	public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl() {
		return mProvisioningCtrl;
	}

	@Override
	public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl() {
		return mLocalCommLogCtrl;
	}

	@Override
	public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl() {
		return mBroadWorksCommLogCtrl;
	}

	@Override
	public IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl() {
		return mCallManagementCtrl;
	}

	@Override
	public IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl() {
		return mE911AddressCtrl;
	}

	@Override
	public IRealCtrlBase<IRealCtrlObserver, IDialogCtrlActions> getDialogCtrl() {
		return mDialogCtrl;
	}

	@Override
	public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl() {
		return mVideoCtrl;
	}

	@Override
	public IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl() {
		return mBluetoothCtrl;
	}

	@Override
	public IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl() {
		return mContactsCtrl;
	}

	@Override
	public IRealCtrlBase<IRealCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl() {
		return mContactDiscoveryCtrl;
	}

	@Override
	public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl() {
		return mLicenseCtrl;
	}

	@Override
	public IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl() {
		return mPushCtrl;
	}

	@Override
	public IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl() {
		return mBWServiceMgtCtrl;
	}

	@Override
	public IRealCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> getNabSyncCtrl() {
		return mNabSyncCtrl;
	}

	@Override
	public IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl() {
		return mRemoteDebugCtrl;
	}

	@Override
	public IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl() {
		return mAnalyticsCtrl;
	}

	@Override
	public IRealCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> getFacebookCtrl() {
		return mFacebookCtrl;
	}

	@Override
	public IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl() {
		return mSmsSyncCtrl;
	}

	@Override
	public IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl() {
		return mBuddyCtrl;
	}

	@Override
	public IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl() {
		return mPresenceCtrl;
	}

	@Override
	public IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl() {
		return mGenbandContactCtrl;
	}

	@Override
	public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
		return mImCtrl;
	}

	@Override
	public IRealCtrlBase<IRealCtrlObserver, IImIMAPSyncCtrlActions> getImIMAPSyncCtrl() {
		return mImIMAPSyncCtrl;
	}

	@Override
	public IRealCtrlBase<IIMAPSyncCtrlObserver, IIMAPSyncCtrlActions> getIMAPSyncCtrl() {
		return mIMAPSyncCtrl;
	}

	@Override
	public IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl() {
		return mLdapContactCtrl;
	}

	@Override
	public IRealCtrlBase<ICastCtrlObserver, ICastCtrlActions> getCastCtrl() {
		return mCastCtrl;
	}

	/** Plays a dial pad key's tone (0-9, 10 for '*', 11 for '#') to the user. */
	@Override
	public void playDTMF(int digit) {
		// The tone generator is created on the first key press at half the maximum volume and then
		// reused; shutDown releases it and sets it to null, so a key press after shutDown builds a
		// new one.
		if (mDtmfTone == null)
			mDtmfTone = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME / 2);
		// Each tone lasts DTMF_TONE_MS, which is 150 ms.
		mDtmfTone.startTone(digit, DTMF_TONE_MS);
	}

	private static final int DTMF_TONE_MS = 150;
	private ToneGenerator mDtmfTone;
	/**
	 * Minus one means no volume index has been seen yet on the call stream.
	 */
	private int mLastVolumeIndex = -1;

	/** A number dialed in the device's dialer and taken over: called from the primary account. */
	public void callIntercepted(String number) {
		// The second argument is null; a false return is only logged together with the phone
		// controller's last error, and nothing is reported back to the caller.
		if (!mPhoneCtrl.call(number, null))
			Log.e("Controller", "intercepted call not placed: " + mPhoneCtrl.getLastError());
	}

	/** The volume keys on the call stream step the stack's playback volume the same way. */
	public void handleVolumeChange(int stream, int index) {
		// Changes on any stream other than the stack's playback stream are ignored and leave the
		// remembered index as it was.
		if (stream != SipStackManager.getInstance().getSoundMgr().getPlaybackStream())
			return;
		// The first change only records a baseline. After that the difference is passed on: going
		// from 5 to 7 calls changeVolume(2), going from 7 to 4 calls changeVolume(-3), and an
		// unchanged index calls nothing.
		if (mLastVolumeIndex >= 0 && index != mLastVolumeIndex)
			mPhoneCtrl.changeVolume(index - mLastVolumeIndex);
		// The new index is stored even when nothing was sent, so the next step is measured from
		// here.
		mLastVolumeIndex = index;
	}

	/** Stops the SIP stack after shutDown, if it still runs. */
	public void stop() {
		// Touches no feature controller; shutDown also calls destroyInstance, so calling this
		// afterwards destroys the stack instance a second time.
		SipStackManager.destroyInstance();
	}

	@Override
	public IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl() {
		return mBWContactCtrl;
	}

	@Override
	public void shutDown() throws Throwable {
		// Order matters here: observers hear about the shutdown while every controller is still
		// alive, then the stack goes, then the controllers.
		Log.d("Controller", "shutDown()");
		// The lifetime observers, such as the UI root, are told before the controller observers.
		mLifeTime.notifyObserver(new INotificationAction<IRealCtrlObserver>() {
			@Override
			public void execute(IRealCtrlObserver observer) {
				observer.onRCShuttingDown(Controller.this);
			}
		});
		notifyObserver(new INotificationAction<IControllerObserver>() {
			@Override
			public void execute(IControllerObserver observer) {
				observer.onRCShuttingDown(Controller.this);
			}
		});
		// The stack is destroyed before any controller shuts down, so no controller's shutDown can
		// rely on the stack still running.
		SipStackManager.destroyInstance();
		// Goes from newest to oldest: the last-built controller shuts down first and the settings
		// controller last, so every controller can still read settings while it shuts down. If one
		// shutDown throws, the loop stops, the rest are not shut down, the list is not cleared and
		// the tone generator is not released.
		for (int i = mControllers.size() - 1; i >= 0; i--)
			mControllers.get(i).shutDown();
		// Emptying the list means a second shutDown call notifies the observers and destroys the
		// stack again, but shuts down no controller.
		mControllers.clear();
		if (mDtmfTone != null) {
			// The tone generator holds a native audio resource until release is called.
			mDtmfTone.release();
			mDtmfTone = null;
		}
	}
}
