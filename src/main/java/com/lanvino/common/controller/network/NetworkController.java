/*
 * Creates, observes and starts a ConnectivityController, and turns its events into the app's
 * connection kind and a cell-service flag. Data connect and disconnect events update mConnType and
 * are passed on to observers. Service status changes update mCellServiceReady, but only a loss or
 * a power-off is passed on. shutDown detaches this controller from the connectivity controller and
 * closes it.
 */
package com.lanvino.common.controller.network;

import android.content.Context;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

/**
 * The network controller. It runs the connectivity state machine (ConnectivityController), which
 * it also hands out, and tells its observers which kind of data connection the calls can use.
 */
public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents>
		implements INetworkCtrlEvents, IConnectivityCtrlObserver {
	private final ConnectivityController mConnectivityCtrl;
	/**
	 * Result of toConnType for the latest connect event. It is None until the first connect and
	 * again after each disconnect.
	 */
	private INetworkCtrlObserver.EConnType mConnType = INetworkCtrlObserver.EConnType.None;
	/**
	 * True only while the most recent service state was eAvailable.
	 */
	private boolean mCellServiceReady = false;

	public NetworkController(Context context, ISettingsCtrlActions settingsCtrl) {
		mConnectivityCtrl = new ConnectivityController(context, settingsCtrl);
		// The observer is attached before start, so this controller is already registered when the
		// state machine begins producing events.
		mConnectivityCtrl.attachObserver(this);
		mConnectivityCtrl.start();
	}

	@Override
	public INetworkCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		mConnectivityCtrl.detachObserver(this);
		mConnectivityCtrl.close();
	}

	@Override
	public IConnectivityController getConnectivityCtrl() {
		return mConnectivityCtrl;
	}

	@Override
	public INetworkCtrlObserver.EConnType getConnectionStatus() {
		return mConnType;
	}

	@Override
	public boolean isCellServiceReady() {
		return mCellServiceReady;
	}

	private static INetworkCtrlObserver.EConnType toConnType(EDataConType conType, ECellType cellType) {
		// Wi-Fi wins whatever the cell type, so eWiFi with e2G gives Wifi. Otherwise eNone maps to
		// CellUnknown, the four listed older types map to CellLowSpeed, and every other cell type
		// maps to CellHighSpeed.
		if (conType == EDataConType.eWiFi)
			return INetworkCtrlObserver.EConnType.Wifi;
		switch (cellType) {
		case eNone:
			return INetworkCtrlObserver.EConnType.CellUnknown;
		case eCdma:
		case e1RxTT:
		case e2G:
		case e2_5G:
			return INetworkCtrlObserver.EConnType.CellLowSpeed;
		default:
			return INetworkCtrlObserver.EConnType.CellHighSpeed;
		}
	}

	@Override
	public void onDataConnected(EDataConType conType, ECellType cellType, boolean simultaneousVoiceAndData) {
		mConnType = toConnType(conType, cellType);
		Log.i("NetworkController", "data connected: " + mConnType);
		// Copied into a final local so that the notification carries this event's value, even if
		// mConnType changes before the observers run.
		final INetworkCtrlObserver.EConnType connType = mConnType;
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute(INetworkCtrlObserver observer) {
				observer.onDataConnected(connType);
			}
		});
	}

	@Override
	public void onDataDisconnected_() {
		mConnType = INetworkCtrlObserver.EConnType.None;
		Log.i("NetworkController", "data disconnected");
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute(INetworkCtrlObserver observer) {
				observer.onDataDisconnected();
			}
		});
	}

	@Override
	public void onDataSuspended(boolean suspended) {
	}

	@Override
	public void onCellModeChanged(boolean simultaneousVoiceAndData) {
	}

	@Override
	public void onServiceStatusChanged(final EServiceState state) {
		// Any state other than eAvailable clears the flag, but only eLost and ePowOff notify
		// observers.
		mCellServiceReady = (state == EServiceState.eAvailable);
		if (state == EServiceState.eLost || state == EServiceState.ePowOff) {
			notifyObserver(new INotificationAction<INetworkCtrlObserver>() {
				@Override
				public void execute(INetworkCtrlObserver observer) {
					// The reason is the enum constant's name, for example "eLost".
					observer.onConnectionLost(state.name());
				}
			});
		}
	}
}
