package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.Map;

/**
 * Owns the SIP stack's configuration and the SIP accounts' registrations. The stack reports each
 * registration through OnRegState, which is handed on to the accounts controller. When the data
 * connection goes away the accounts are dropped from the stack, and registered again when it
 * comes back. XMPP accounts are connected and disconnected through the XMPP manager instead,
 * which reports to the accounts controller in the same way.
 */
public class RegistrationManager implements INetworkCtrlObserver {
	private static final String LOG_TAG = "RegistrationManager";
	/**
	 * checkNetworkConnectivity's answer while a data connection is up: a registration failure is
	 * then the server's, not the network's.
	 */
	public static final int NETWORK_CONNECTED = -3;
	public static final int NETWORK_NONE = -1;

	private static RegistrationManager sInstance;

	private final IController mController;
	private final ISettingsCtrlActions mSettingsCtrl;
	private final IAccountsCtrlActions mAccountsCtrl;
	private boolean mStackUp = false;
	private boolean mNetworkLost = false;

	private RegistrationManager(IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountsCtrl) {
		mController = controller;
		mSettingsCtrl = settingsCtrl;
		mAccountsCtrl = accountsCtrl;
		startStack();
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
		if (networkCtrl != null)
			networkCtrl.getObservable().attachObserver(this);
	}

	/**
	 * Creates the manager on first use, which starts the stack and registers the enabled SIP
	 * accounts.
	 */
	public static synchronized RegistrationManager getInstance(IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountsCtrl) {
		if (sInstance == null)
			sInstance = new RegistrationManager(controller, settingsCtrl, accountsCtrl);
		return sInstance;
	}

	/**
	 * Null until the stack was set up.
	 */
	public static synchronized RegistrationManager getInstance() {
		return sInstance;
	}

	public static synchronized boolean isInitialized() {
		return sInstance != null;
	}

	private void startStack() {
		SipMain_swig.RegistrationManager_setGlobalReference(this);
		int result = SipMain_swig.initStack();
		mStackUp = (result == 0);
		if (!mStackUp) {
			Log.e(LOG_TAG, "initStack failed: " + result);
			return;
		}
		configureStack();
		for (Account account : mAccountsCtrl.getAccounts()) {
			addAccount(account);
			if (account.isEnabled())
				enableAccount(account);
		}
	}

	private static int flag(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Hands the stack the settings it works with.
	 */
	private void configureStack() {
		SipMain_swig.setUserAgent(mSettingsCtrl.getStr(ESetting.SipUserAgentPrefix) + " " + Utils.getVersion());
		SipMain_swig.setDnsServers(mSettingsCtrl.getStr(ESetting.DnsServer1), mSettingsCtrl.getStr(ESetting.DnsServer2),
				mSettingsCtrl.getStr(ESetting.DnsServer3), mSettingsCtrl.getStr(ESetting.DnsServer4));
		SipMain_swig.setStunServer(mSettingsCtrl.getBool(ESetting.UseStun) ? mSettingsCtrl.getStr(ESetting.StunSrv) : "", "");
		SipMain_swig.setRport(flag(mSettingsCtrl.getBool(ESetting.UseRport)));
		SipMain_swig.setPrack(flag(mSettingsCtrl.getBool(ESetting.UsePrack)));
		SipMain_swig.setHashInUri(flag(mSettingsCtrl.getBool(ESetting.UseHashInUri)));
		SipMain_swig.setIgnoreTlsCertVerify(!mSettingsCtrl.getBool(ESetting.VerifyTlsCert));
		SipMain_swig.setDestinationIpAffinity(mSettingsCtrl.getBool(ESetting.UseDestinationIpAffinity));
		SipMain_swig.setQosSipDscpValue(mSettingsCtrl.getInt(ESetting.QosSipDscpValue));
		SipMain_swig.setQosRtpDscpValue(mSettingsCtrl.getInt(ESetting.QosRtpDscpValue));
		SipMain_swig.setMicrophoneGain(mSettingsCtrl.getFloat(ESetting.MicrophoneGain));
		SipMain_swig.setSpeakerGain(mSettingsCtrl.getFloat(ESetting.SpeakerGain));
		SipMain_swig.setSipTimers(mSettingsCtrl.getInt(ESetting.SipT1Timeout), mSettingsCtrl.getInt(ESetting.SipT2Timeout),
				mSettingsCtrl.getInt(ESetting.SipT4Timeout), mSettingsCtrl.getInt(ESetting.SipTransactionTimeout),
				mSettingsCtrl.getInt(ESetting.SipTransactionTimeout), mSettingsCtrl.getInt(ESetting.SipTCPConnectTimeout),
				mSettingsCtrl.getInt(ESetting.SipTransactionTimeout), mSettingsCtrl.getInt(ESetting.SipTDTimeout));
		enableCodecs();
		setECParameters();
	}

	/**
	 * Each codec is handed on with its priority, or 0 when it is off. The stack takes them in the
	 * order G.711u, G.711a, G.722, G.729, iLBC, GSM, Speex, Opus, AMR, AMR-WB, then DTMF events.
	 */
	private void enableCodecs() {
		boolean cell = isCellConnection();
		Map<ECodecType, Integer> priorities = mSettingsCtrl.getMap(cell ? ESetting.CodecPrioritiesCell : ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		SipMain_swig.enableCodecs(priority(ECodecType.G711u, priorities, cell), priority(ECodecType.G711a, priorities, cell),
				priority(ECodecType.G722, priorities, cell), priority(ECodecType.G729, priorities, cell),
				priority(ECodecType.ILBC, priorities, cell), priority(ECodecType.GSM, priorities, cell), 0,
				priority(ECodecType.OPUSFB, priorities, cell), 0, priority(ECodecType.AMRWB, priorities, cell), 1);
	}

	private int priority(ECodecType codec, Map<ECodecType, Integer> priorities, boolean cell) {
		Integer priority = priorities.get(codec);
		boolean enabled = mSettingsCtrl.getBool(cell ? codec.getCellSetting() : codec.getWifiSetting());
		return (enabled && priority != null) ? priority : 0;
	}

	private boolean isCellConnection() {
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
		if (networkCtrl == null)
			return false;
		INetworkCtrlObserver.EConnType type = networkCtrl.getEvents().getConnectionStatus();
		return type != INetworkCtrlObserver.EConnType.Wifi && type != INetworkCtrlObserver.EConnType.None;
	}

	/**
	 * Hands the echo canceller mode and tail length to the stack.
	 */
	public void setECParameters() {
		SipMain_swig.SetECParams(mSettingsCtrl.getInt(ESetting.AECMode), mSettingsCtrl.getInt(ESetting.ECTailLen));
	}

	/**
	 * Adds a SIP account to the stack; other accounts are not registered here.
	 */
	public void addAccount(Account account) {
		if (!mStackUp || account.getType() != EAccountType.Sip)
			return;
		String proxy = account.getOutboundProxy();
		boolean hasProxy = proxy != null && proxy.length() > 0;
		// The arguments follow the stack's order: name, id, user, password, domain, extension,
		// proxy address and port, transport, registration interval, keep-alive interval and
		// timeout, session timer expiry, min-SE, q value, forced codec, DTMF method, SRTP use,
		// IP protocol, NAT traversal, STUN type and period, IMS, replace Replaces, session timer,
		// authentication method, voicemail timeout, publish, force tel URI, outbound proxy and
		// whether to use it, include rport, force remote rport.
		int result = SipMain_swig.addAccount(account.getNickname(), account.getId(), account.getUserName(), account.getPassword(),
				account.getDomain(), account.getAuthorizationName(), hasProxy ? proxy : "", 0,
				account.getSipTransportType().ordinal(), account.getSipRegistrationInterval(), account.getKeepAliveWifi(), 0,
				0, 0, 0, 0, 0, account.getEncryptAudioType().ordinal(), 0,
				flag(mSettingsCtrl.getBool(ESetting.UseStun)), 0, 0, account.getEnableIMS(), false, false,
				0, 0, account.getIsIMPresence(), account.getUseTelUri(), hasProxy ? proxy : "",
				hasProxy, mSettingsCtrl.getBool(ESetting.UseRport), false);
		if (result < 0)
			Log.e(LOG_TAG, "addAccount failed for " + account.getNickname() + ": " + result);
	}

	private XMPPImManager getXmppManager() {
		XMPPImManager xmppManager = XMPPImManager.getInstance();
		xmppManager.init(mSettingsCtrl, mController, mAccountsCtrl);
		return xmppManager;
	}

	/**
	 * Registers the account, which only a held base licence allows; every path that registers an
	 * account comes here.
	 */
	public void enableAccount(Account account) {
		if (!mController.getLicenseCtrl().getEvents().isLicensed(ELicenseType.eBaseLicense))
			return;
		if (account.getType() == EAccountType.Xmpp && !mNetworkLost)
			getXmppManager().connect(account);
		if (mStackUp && account.getType() == EAccountType.Sip && !mNetworkLost)
			SipMain_swig.enableAccount(account.getNickname());
	}

	public void disableAccount(Account account) {
		if (account.getType() == EAccountType.Xmpp)
			getXmppManager().disconnect(account.getNickname());
		if (mStackUp && account.getType() == EAccountType.Sip)
			SipMain_swig.disableAccount(account.getNickname());
	}

	public void removeAccount(Account account) {
		if (account.getType() == EAccountType.Xmpp)
			getXmppManager().disconnect(account.getNickname());
		if (mStackUp && account.getType() == EAccountType.Sip)
			SipMain_swig.deleteAccount(account.getNickname());
	}

	/**
	 * Unregisters every account from the server; the accounts stay enabled.
	 */
	public void unregisterAll() {
		if (mStackUp)
			SipMain_swig.disableAll(true, false);
		disconnectXmppAccounts();
	}

	private void disconnectXmppAccounts() {
		for (Account account : mAccountsCtrl.getAccounts(EAccountType.Xmpp))
			getXmppManager().disconnect(account.getNickname());
	}

	/**
	 * Stops the stack: the accounts are unregistered and the stack is destroyed. reInit starts it
	 * again.
	 */
	public void stopStack() {
		if (!mStackUp)
			return;
		SipMain_swig.disableAll(true, false);
		SipMain_swig.destroyStack();
		mStackUp = false;
	}

	/**
	 * Starts the stack again with the current settings and accounts.
	 */
	public void reInit() {
		stopStack();
		startStack();
	}

	public int checkNetworkConnectivity() {
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
		boolean connected = networkCtrl != null && networkCtrl.getEvents().getConnectionStatus() != INetworkCtrlObserver.EConnType.None;
		return connected ? NETWORK_CONNECTED : NETWORK_NONE;
	}

	/**
	 * Unregisters the accounts before the stack goes away.
	 */
	public void shutDown() {
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
		if (networkCtrl != null)
			networkCtrl.getObservable().detachObserver(this);
		if (mStackUp)
			SipMain_swig.disableAll(true, false);
		disconnectXmppAccounts();
	}

	/**
	 * Destroys the stack; the next getInstance with controllers builds a new one.
	 */
	public void destroy() {
		if (mStackUp)
			SipMain_swig.destroyStack();
		mStackUp = false;
		synchronized (RegistrationManager.class) {
			sInstance = null;
		}
	}

	/**
	 * CALLBACK FUNCTION: the stack reports the registration state of an account. The SIP presence
	 * manager subscribes to the account's buddies once it is registered, and drops them when not.
	 * A report that comes after the manager was destroyed with its hub goes nowhere.
	 */
	private void OnRegState(String account, int sipCode, String reason, int expires) {
		Log.i(LOG_TAG, "OnRegState " + account + " " + sipCode + " " + reason + " expires " + expires);
		if (getInstance() != this)
			return;
		((AccountsCtrl) mAccountsCtrl).onRegistrationState(account, sipCode, reason, expires);
		Account registered = mAccountsCtrl.getAccount(account);
		if (registered == null)
			return;
		if (sipCode == 200 && expires > 0)
			SIPImManager.getInstance().accountConnected(account, registered.getUserName(), registered.getDomain());
		else
			SIPImManager.getInstance().accountDisConnected(account);
	}

	@Override
	public void onDataConnected(EConnType connType) {
		if (!mNetworkLost || !mStackUp)
			return;
		mNetworkLost = false;
		Log.i(LOG_TAG, "data connection back (" + connType + "), registering the accounts again");
		enableCodecs();
		for (Account account : mAccountsCtrl.getEnabledAccounts(EAccountType.Sip))
			enableAccount(account);
	}

	@Override
	public void onDataDisconnected() {
		if (mNetworkLost || !mStackUp)
			return;
		mNetworkLost = true;
		Log.i(LOG_TAG, "data connection lost, dropping the registrations");
		SipMain_swig.disableAll(false, true);
		((AccountsCtrl) mAccountsCtrl).onRegistrationsLost();
	}

	@Override
	public void onConnectionLost(String reason) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
	}
}
