/*
 * Caches one object per BroadWorks service in volatile fields and routes the Xsi calls of
 * BroadWorksConnectionManager for them. Each server call fetches the BroadWorks account from the
 * settings controller, takes credentials from its BwUserName, BwPassword and domain, and addresses
 * the server named in BroadWorksXsiServer, so account and server are read anew for every request.
 * Setters convert the object to XML and send it; only after the send returns do they store a clone
 * and post onDataChanged. Adding or deleting an Anywhere location instead reads the whole Anywhere
 * service back from the server.
 */
package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import org.w3c.dom.Document;

/**
 * BroadWorks service management: the user's call forwarding (always, busy, no answer), do not
 * disturb, remote office, simultaneous ring and BroadWorks Anywhere, read from and changed on the
 * Xsi server of the BroadWorksXsiServer setting as the BroadWorks account's user. A reload runs on
 * a background thread; a change goes to the server at once and is kept only when the server takes
 * it. Observers are told on the main thread.
 */
public class BWServiceMgtController extends RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> implements IBWServiceMgtCtrlActions {
	private static final String THIS_FILE = "BWServiceMgtController";

	private final ISettingsCtrlActions mSettingsCtrl;

	/**
	 * These fields are volatile because the reload thread writes them while other threads read
	 * them. Each getter returns null until a reload has stored that service.
	 */
	private volatile BroadWorksAnywhere mBroadWorksAnywhere;
	private volatile CallForwardingAlways mCallForwardingAlways;
	private volatile CallForwardingBusy mCallForwardingBusy;
	private volatile CallForwardingNoAnswer mCallForwardingNoAnswer;
	private volatile DoNotDisturb mDoNotDisturb;
	private volatile RemoteOffice mRemoteOffice;
	private volatile SimultaneousRingPersonal mSimultaneousRingPersonal;

	public BWServiceMgtController(IController controller) {
		// Keeps the settings controller's action interface, which supplies the account and server
		// setting for each request.
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
	}

	@Override
	public IBWServiceMgtCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
	}

	@Override
	public void reloadAllBroadWorksData() {
		// Each call starts its own named thread, so the caller does not wait for the seven
		// requests.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The services load in a fixed order, and the first exception stops the rest. For
				// example, if DoNotDisturb fails, the three forwarding services hold new data
				// while RemoteOffice, SimultaneousRingPersonal and BroadWorksAnywhere keep their
				// earlier values.
				try {
					mCallForwardingAlways = BroadWorksObjectConversion.toCallForwardingAlways(load("CallForwardingAlways"));
					mCallForwardingBusy = BroadWorksObjectConversion.toCallForwardingBusy(load("CallForwardingBusy"));
					mCallForwardingNoAnswer = BroadWorksObjectConversion.toCallForwardingNoAnswer(load("CallForwardingNoAnswer"));
					mDoNotDisturb = BroadWorksObjectConversion.toDoNotDisturb(load("DoNotDisturb"));
					mRemoteOffice = BroadWorksObjectConversion.toRemoteOffice(load("RemoteOffice"));
					mSimultaneousRingPersonal = BroadWorksObjectConversion.toSimultaneousRingPersonal(load("SimultaneousRingPersonal"));
					mBroadWorksAnywhere = BroadWorksObjectConversion.toBroadWorksAnywhere(load("BroadWorksAnywhere"));
				} catch (BroadWorksException e) {
					Log.e(THIS_FILE, "Loading the BroadWorks services failed: " + e.getMessage());
				}
				// Posted whether or not loading succeeded, so it also marks a failed reload, whose
				// cause reaches only the log.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						notifyObserver(new INotificationAction<IBWServiceMgtCtrlObserver>() {
							@Override
							public void execute(IBWServiceMgtCtrlObserver observer) {
								observer.onReloadDataFinished();
							}
						});
					}
				});
			}
		}, "BWServiceMgtReload").start();
	}

	/**
	 * Fetches one Xsi service as a DOM document. Any BroadWorksException from getBroadWorksAccount
	 * or from the request propagates to the caller.
	 */
	private Document load(String service) throws BroadWorksException {
		Account account = mSettingsCtrl.getBroadWorksAccount();
		return BroadWorksConnectionManager.getService(account.getStr(EAccSetting.BwUserName), account.getDomain(),
				account.getStr(EAccSetting.BwPassword), mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer), service);
	}

	/**
	 * Sends a service's new XML for the same user and server that load uses.
	 */
	private void change(String service, String xml) throws BroadWorksException {
		Account account = mSettingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.putService(account.getStr(EAccSetting.BwUserName), account.getDomain(),
				account.getStr(EAccSetting.BwPassword), mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer), service, xml);
	}

	/**
	 * Posts onDataChanged to the main thread whichever thread ran the setter, the same thread on
	 * which onReloadDataFinished is delivered.
	 */
	private void fireOnDataChanged() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<IBWServiceMgtCtrlObserver>() {
					@Override
					public void execute(IBWServiceMgtCtrlObserver observer) {
						observer.onDataChanged();
					}
				});
			}
		});
	}

	@Override
	public BroadWorksAnywhere getBroadWorksAnywhere() {
		return mBroadWorksAnywhere;
	}

	@Override
	public void setBroadWorksAnywhere(BroadWorksAnywhere aBroadWorksAnywhere) throws BroadWorksException {
		// The server call comes first, so if it throws, the cache is left unchanged and no
		// observer is told.
		change("BroadWorksAnywhere", BroadWorksObjectConversion.toXml(aBroadWorksAnywhere));
		// The cache holds a clone rather than the caller's own object.
		mBroadWorksAnywhere = aBroadWorksAnywhere.clone();
		fireOnDataChanged();
	}

	/**
	 * The location's id is its phone number. The locations are read again from the server.
	 */
	@Override
	public void deleteBWBroadWorksAnywhereLocation(String aBroadWorksAnywhereLocationId) throws BroadWorksException {
		Account account = mSettingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.deleteAnywhereLocation(account.getStr(EAccSetting.BwUserName), account.getDomain(),
				account.getStr(EAccSetting.BwPassword), mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer), aBroadWorksAnywhereLocationId);
		// The whole Anywhere service is fetched again, so the cached locations match the server's
		// list after the deletion.
		mBroadWorksAnywhere = BroadWorksObjectConversion.toBroadWorksAnywhere(load("BroadWorksAnywhere"));
		fireOnDataChanged();
	}

	@Override
	public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation aBroadWorksAnywhereLocation) throws BroadWorksException {
		Account account = mSettingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.addAnywhereLocation(account.getStr(EAccSetting.BwUserName), account.getDomain(),
				account.getStr(EAccSetting.BwPassword), mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer),
				BroadWorksObjectConversion.toXml(aBroadWorksAnywhereLocation));
		// The new location is not added to the cache directly; the service is read back so the
		// cache holds the location as the server stored it.
		mBroadWorksAnywhere = BroadWorksObjectConversion.toBroadWorksAnywhere(load("BroadWorksAnywhere"));
		fireOnDataChanged();
	}

	@Override
	public CallForwardingAlways getCallForwardingAlways() {
		return mCallForwardingAlways;
	}

	@Override
	public void setCallForwardingAlways(CallForwardingAlways aCallForwardingAlways) throws BroadWorksException {
		change("CallForwardingAlways", BroadWorksObjectConversion.toXml(aCallForwardingAlways));
		// Same order as the other setters: send, then cache a clone, then notify.
		mCallForwardingAlways = aCallForwardingAlways.clone();
		fireOnDataChanged();
	}

	@Override
	public CallForwardingBusy getCallForwardingBusy() {
		return mCallForwardingBusy;
	}

	@Override
	public void setCallForwardingBusy(CallForwardingBusy aCallForwardingBusy) throws BroadWorksException {
		change("CallForwardingBusy", BroadWorksObjectConversion.toXml(aCallForwardingBusy));
		mCallForwardingBusy = aCallForwardingBusy.clone();
		fireOnDataChanged();
	}

	@Override
	public CallForwardingNoAnswer getCallForwardingNoAnswer() {
		return mCallForwardingNoAnswer;
	}

	@Override
	public void setCallForwardingNoAnswer(CallForwardingNoAnswer aCallForwardingNoAnswer) throws BroadWorksException {
		change("CallForwardingNoAnswer", BroadWorksObjectConversion.toXml(aCallForwardingNoAnswer));
		mCallForwardingNoAnswer = aCallForwardingNoAnswer.clone();
		fireOnDataChanged();
	}

	@Override
	public DoNotDisturb getDoNotDisturb() {
		return mDoNotDisturb;
	}

	@Override
	public void setDoNotDisturb(DoNotDisturb aDoNotDisturb) throws BroadWorksException {
		change("DoNotDisturb", BroadWorksObjectConversion.toXml(aDoNotDisturb));
		mDoNotDisturb = aDoNotDisturb.clone();
		fireOnDataChanged();
	}

	@Override
	public RemoteOffice getRemoteOffice() {
		return mRemoteOffice;
	}

	@Override
	public void setRemoteOffice(RemoteOffice aRemoteOffice) throws BroadWorksException {
		change("RemoteOffice", BroadWorksObjectConversion.toXml(aRemoteOffice));
		mRemoteOffice = aRemoteOffice.clone();
		fireOnDataChanged();
	}

	@Override
	public SimultaneousRingPersonal getSimultaneousRingPersonal() {
		return mSimultaneousRingPersonal;
	}

	@Override
	public void setSimultaneousRingPersonal(SimultaneousRingPersonal aSimultaneousRingPersonal) throws BroadWorksException {
		change("SimultaneousRingPersonal", BroadWorksObjectConversion.toXml(aSimultaneousRingPersonal));
		mSimultaneousRingPersonal = aSimultaneousRingPersonal.clone();
		fireOnDataChanged();
	}

	/**
	 * The server calls the user's phone and connects it to the number.
	 */
	@Override
	public void callEnterpriseNumber(String aEnterpriseNumber) throws BroadWorksException {
		// Uses the same credentials as the service calls; it changes no cached state and tells no
		// observer.
		Account account = mSettingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.call(account.getStr(EAccSetting.BwUserName), account.getDomain(),
				account.getStr(EAccSetting.BwPassword), mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer), aEnterpriseNumber);
	}
}
