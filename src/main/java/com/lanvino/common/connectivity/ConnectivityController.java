/*
 * Tracks whether the device has a data connection, over WiFi or a cellular network and of which
 * cell generation, and reports changes to attached observers. Events come from two sources:
 * connectivity broadcasts, which are turned into Messages for ServiceHandler, and telephony
 * callbacks, which this class receives as a PhoneStateListener. Both feed the current _activeState
 * object. Each state decides the next state through changeState, which exits the old state object,
 * builds a fresh one and enters it, and entering a state fires the matching observer notification.
 * The constructor must run first, then start() to begin receiving events, and close() to stop
 * them.
 */
package com.lanvino.common.connectivity;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EDataConType;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class ConnectivityController
				extends PhoneStateListener
				implements IConnectivityController, IObservable<IConnectivityCtrlObserver>
{

	/**
	 * Created with the no-argument Handler constructor, so messages run on the Looper of the
	 * thread that built the controller; the constructor must therefore run on a thread that has a
	 * Looper.
	 */
	class ServiceHandler
					extends Handler
	{

		public ServiceHandler()
		{
		}

		/**
		 * Turns one connectivity message into a call on the active state. Mobile network types are
		 * narrowed by subtype into an ECellType, and WiFi goes to onConnectedWifi; any other type,
		 * or an unlisted mobile subtype, is logged and otherwise ignored.
		 */
		@Override
		public void handleMessage( Message msg )
		{

			Log.i( "ConnectivityController", "ServiceHandler, message handling: " + msg.toString() );

			if ( _conMgr != null )
			{
				NetworkInfo activeNetworkInfo = _conMgr.getActiveNetworkInfo();
				if ( activeNetworkInfo != null )
				{
					Log.i( "ConnectivityController", "ActiveNetworkInfo" + activeNetworkInfo.toString() );
				}
			}

			// A message whose what is 204 is treated as a disconnect; for any other message, arg1
			// carries the network type and arg2 its subtype.
			if ( msg.what == 204 )
			{
				// disconnected
				_activeState.onDisconnected();
			}
			else
			{
				int type = msg.arg1;
				int subtype = msg.arg2;

				switch ( type )
				{

					case ConnectivityManager.TYPE_MOBILE: // mobile
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:

						// HSPAP is mapped to e4G here, the same as in
						// onDataConnectionStateChanged, while getCellModeType maps it to e3_75G.
						switch ( subtype )
						{
							case TelephonyManager.NETWORK_TYPE_CDMA:
								_activeState.onConnectedCell( ECellType.eCdma );
								break;

							case TelephonyManager.NETWORK_TYPE_1xRTT:
								_activeState.onConnectedCell( ECellType.e1RxTT );
								break;

							case TelephonyManager.NETWORK_TYPE_GPRS:
							case TelephonyManager.NETWORK_TYPE_IDEN:
								_activeState.onConnectedCell( ECellType.e2G );
								break;

							case TelephonyManager.NETWORK_TYPE_EDGE:
								_activeState.onConnectedCell( ECellType.e2_5G );
								break;

							case TelephonyManager.NETWORK_TYPE_UMTS:
							case TelephonyManager.NETWORK_TYPE_HSDPA:
							case TelephonyManager.NETWORK_TYPE_HSUPA:
								_activeState.onConnectedCell( ECellType.e3G );
								break;

							case TelephonyManager.NETWORK_TYPE_HSPA:
							case TelephonyManager.NETWORK_TYPE_EVDO_B:
								_activeState.onConnectedCell( ECellType.e3_5G );
								break;

							case TelephonyManager.NETWORK_TYPE_EVDO_0:
								_activeState.onConnectedCell( ECellType.eEvDo0 );
								break;

							case TelephonyManager.NETWORK_TYPE_EVDO_A:
								_activeState.onConnectedCell( ECellType.eEvDoA );
								break;

							case TelephonyManager.NETWORK_TYPE_LTE:
							case TelephonyManager.NETWORK_TYPE_EHRPD:
							case TelephonyManager.NETWORK_TYPE_HSPAP:
								_activeState.onConnectedCell( ECellType.e4G );
								break;

							default:
								break;
						}
						break;
					case ConnectivityManager.TYPE_WIFI:
						_activeState.onConnectedWifi();
						break;
				}
			}
		}
	}

	private static final String LOG_TAG = "ConnectivityController";

	/**
	 * Holds the attached observers; every fire* method below delivers its event through this
	 * delegate.
	 */
	private SyncObservableDelegate<IConnectivityCtrlObserver> m_observableAdapter = new SyncObservableDelegate<IConnectivityCtrlObserver>();

	/**
	 * Lets getLocalIpAddress hand back the chosen address and interface name to the caller as well
	 * as returning the address.
	 */
	interface INetworkParams
	{
		void setIPAddress( String ipAddr );

		void setNetworkIfcName( String ifcName );
	}

	/**
	 * eConnectedCell has no case in getStateObject, so asking for it yields null.
	 */
	public enum EStates
	{
		eDisconnected, eConnectedWiFi,
		eConnectedCell, eConnected3G, eConnected2G, eConnected3_5G, eConnected4G,
		eConnected2_5G, eConnected1RxTT, eConnectedCDMA, eConnectedEvDo0, eConnectedEvDoA,
		eTransition, eSuspended
	};

	/**
	 * Initial state, set up by the constructor. It reacts only to WiFi or cell connection events
	 * and moves to the matching connected state; its cell switch has the same table as
	 * StateTransition.onCell.
	 */
	class StateDisconnected
					extends BaseConnectivityState
	{

		public EStates type;

		public StateDisconnected()
		{
			super();
			type = EStates.eDisconnected;
		}

		@Override
		public void onConnectedWifi()
		{
			changeState( EStates.eConnectedWiFi );
		}

		@Override
		public void onConnectedCell( ECellType cellType )
		{
			switch (cellType)
			{
				case e1RxTT:
					changeState( EStates.eConnected1RxTT );
					break;
				case e2_5G:
					changeState( EStates.eConnected2_5G );
					break;
				case e2G:
					changeState( EStates.eConnected2G );
					break;
				case e3_5G:
					changeState( EStates.eConnected3_5G );
					break;
				case e3G:
					changeState( EStates.eConnected3G );
					break;
				case e4G:
					changeState( EStates.eConnected4G );
					break;
				case eCdma:
					changeState( EStates.eConnectedCDMA );
					break;
				case eEvDo0:
					changeState( EStates.eConnectedEvDo0 );
					break;
				case eEvDoA:
					changeState( EStates.eConnectedEvDoA );
					break;
			}
			return;
		}
	}

	/**
	 * Grace period entered when a connection drops. Any new WiFi or cell event within the period
	 * moves straight to that connected state; otherwise the timeout or a power-off leads to
	 * StateDisconnected.
	 */
	class StateTransition
					extends BaseConnectivityState
	{

		Timer _timer;

		/**
		 * Observers hear of the disconnect on entry, not when the timer later runs out. The timer
		 * is only started if the base entry succeeds.
		 */
		@Override
		public boolean onEnter( boolean sameIpAddress )
		{

			if ( !super.onEnter( sameIpAddress ) )
			{
				return false;
			}

			_timer = CreateTimer( this.getClass().getSimpleName(), 3000 );
			fireOnDataDisconnected();
			return true;
		}

		/**
		 * The timer can still fire after the state has been left, so it acts only while _alive is
		 * set.
		 */
		@Override
		public void onTimeout()
		{
			if ( _alive )
			{
				onDisconnected();
			}
			return;
		}

		@Override
		public void onDisconnected()
		{
			changeState( EStates.eDisconnected );
		}

		@Override
		public void onConnectedCell( ECellType cellType )
		{
			onCell( cellType );
		}

		/**
		 * Entering a connected state from here always uses sameIpAddress false, so the new state
		 * always fires onDataConnected.
		 */
		@Override
		public void onCell( ECellType cellType )
		{
			switch (cellType)
			{
				case e1RxTT:
					changeState( EStates.eConnected1RxTT );
					break;
				case e2_5G:
					changeState( EStates.eConnected2_5G );
					break;
				case e2G:
					changeState( EStates.eConnected2G );
					break;
				case e3_5G:
					changeState( EStates.eConnected3_5G );
					break;
				case e3G:
					changeState( EStates.eConnected3G );
					break;
				case e4G:
					changeState( EStates.eConnected4G );
					break;
				case eCdma:
					changeState( EStates.eConnectedCDMA );
					break;
				case eEvDo0:
					changeState( EStates.eConnectedEvDo0 );
					break;
				case eEvDoA:
					changeState( EStates.eConnectedEvDoA );
					break;
			}
		}

		@Override
		public void onConnectedWifi()
		{
			changeState( EStates.eConnectedWiFi );
		}

		@Override
		public void onPowerOff()
		{
			changeState( EStates.eDisconnected );
		}
	}

	/**
	 * Shared behaviour of every cellular state: subclasses supply only the cell type and whether
	 * voice and data can run at once. On entry the state announces the connection; on a cell drop
	 * it goes to StateTransition; and WiFi always takes priority.
	 */
	abstract class StateConnectedMobile
					extends BaseConnectedState
	{

		/**
		 * Returns false, leaving the state entered but silent, when a GSM phone has no ready SIM.
		 * When sameIpAddress is true the reconnect is only logged and observers get no
		 * onDataConnected.
		 */
		@Override
		public boolean onEnter( boolean sameIpAddress )
		{
			super.onEnter();

			// SIM card must be ready
			if ( !checkIfPhoneIsReady() )
			{
				return false;
			}

			Log.i( LOG_TAG, this.getClass().getSimpleName() + ": IP address is: " + mIpAddr );

			if ( !sameIpAddress )
			{
				fireOnDataConnected( EDataConType.eCell, getCellType(), isSimultaneous() );
			}
			else
			{
				Log.i( LOG_TAG, this.getClass().getSimpleName() + ": Same IP address as the previous one!" );
			}

			return true;
		}

		abstract ECellType getCellType();

		/**
		 * Whether the cell type supports voice and data at the same time; passed to observers with
		 * the connection event.
		 */
		abstract boolean isSimultaneous();

		@Override
		public void onConnectedWifi()
		{
			changeState( EStates.eConnectedWiFi );
			return;
		}

		@Override
		public void onCellDisconnected()
		{
			changeState( EStates.eTransition );
			return;
		}

		/**
		 * Called on each data-connected telephony event while already on a cell network.
		 * sameIpAddress is true only when the current address matches the stored mIpAddr and the
		 * cell type is unchanged; for example, a 3G state that gets e3G again with the same
		 * address passes true. Note that changeState ignores a target equal to the current state
		 * type.
		 */
		@Override
		public void onCell( ECellType cellType )
		{
			Log.i( LOG_TAG, this.getClass().getSimpleName() + ".onCell: IP address is: " + getLocalIpAddress( null ) );
			boolean sameIpAddress = false;
			String currentIpAddress = getLocalIpAddress( null );
			// A null current address, when no interface has a usable one, never counts as the same
			// address.
			if ( currentIpAddress != null && currentIpAddress.equals( mIpAddr ) )
			{
				// same IP address and the SAME cell type
				if ( getCellType() == cellType )
					sameIpAddress = true;
			}
			switch (cellType)
			{
				case e1RxTT:
					changeState( EStates.eConnected1RxTT, sameIpAddress );
					break;
				case e2_5G:
					changeState( EStates.eConnected2_5G, sameIpAddress );
					break;
				case e2G:
					changeState( EStates.eConnected2G, sameIpAddress );
					break;
				case e3_5G:
					changeState( EStates.eConnected3_5G, sameIpAddress );
					break;
				case e3G:
					changeState( EStates.eConnected3G, sameIpAddress );
					break;
				case e4G:
					changeState( EStates.eConnected4G, sameIpAddress );
					break;
				case eCdma:
					changeState( EStates.eConnectedCDMA, sameIpAddress );
					break;
				case eEvDo0:
					changeState( EStates.eConnectedEvDo0, sameIpAddress );
					break;
				case eEvDoA:
					changeState( EStates.eConnectedEvDoA, sameIpAddress );
					break;

			}
			return;
		}

		@Override
		public void onPowerOff()
		{
			changeState( EStates.eDisconnected );
			return;
		}

		@Override
		protected void updateNetworkParams()
		{
			getLocalIpAddress( this );
		}
	}

	/**
	 * Base for 3G, 3.5G and 4G. These report simultaneous mode, and on suspension they keep the
	 * current address so StateSuspended can tell whether the resumed link is the same one.
	 */
	abstract class StateConnectedGSMSimultan
					extends StateConnectedMobile
	{

		@Override
		public boolean onEnter( boolean sameIpAddress )
		{

			boolean ret = super.onEnter( sameIpAddress );
			if ( ret )
			{
				fireOnCellModeChanged( true );
			}
			return ret;
		}

		@Override
		protected boolean isSimultaneous()
		{
			return true;
		}

		@Override
		public void onSuspended()
		{
			Log.w( LOG_TAG, this.getClass().getSimpleName() + ": Suspending simultaneous connection!" );
			changeState( EStates.eSuspended, mIpAddr );
		}
	}

	/**
	 * Base for 2G and 2.5G, which report non-simultaneous mode. On suspension they behave like the
	 * simultaneous states, apart from the warning log.
	 */
	abstract class StateConnectedGSMNonSimultan
					extends StateConnectedMobile
	{

		public StateConnectedGSMNonSimultan()
		{
			super();
		}

		@Override
		public boolean onEnter( boolean sameIpAddress )
		{

			boolean ret = super.onEnter( sameIpAddress );
			if ( ret )
			{
				fireOnCellModeChanged( false );
			}
			return ret;
		}

		@Override
		protected boolean isSimultaneous()
		{
			return false;
		}

		@Override
		public void onSuspended()
		{
			changeState( EStates.eSuspended, mIpAddr );
		}
	}

	/**
	 * Base for the CDMA family; 1xRTT, EV-DO rev 0 and rev A differ only in getCellType.
	 */
	class StateConnectedCDMA
					extends StateConnectedMobile
	{

		public StateConnectedCDMA()
		{
			super();
			// Runs when getStateObject builds the object, so the mode event is fired before
			// onEnter and even if entry later fails because the phone is not ready.
			fireOnCellModeChanged( true );
		}

		@Override
		protected boolean isSimultaneous()
		{
			return true;
		}

		@Override
		protected ECellType getCellType()
		{
			return ECellType.eCdma;
		}

	}

	class StateConnected1RxTT
					extends StateConnectedCDMA
	{

		@Override
		protected ECellType getCellType()
		{
			return ECellType.e1RxTT;
		}
	}

	class StateConnectedEvDo0
					extends StateConnectedCDMA
	{

		@Override
		protected ECellType getCellType()
		{
			return ECellType.eEvDo0;
		}
	}

	class StateConnectedEvDoA
					extends StateConnectedCDMA
	{

		@Override
		protected ECellType getCellType()
		{
			return ECellType.eEvDoA;
		}
	}

	class StateConnected2_5G
					extends StateConnectedGSMNonSimultan
	{

		public StateConnected2_5G()
		{
			super();
		}

		@Override
		ECellType getCellType()
		{
			return ECellType.e2_5G;
		}
	}

	class StateConnected2G
					extends StateConnectedGSMNonSimultan
	{

		@Override
		ECellType getCellType()
		{
			return ECellType.e2G;
		}
	}

	class StateConnected3_5G
					extends StateConnectedGSMSimultan
	{

		@Override
		ECellType getCellType()
		{
			return ECellType.e3_5G;
		}
	}

	class StateConnected3G
					extends StateConnectedGSMSimultan
	{

		public StateConnected3G()
		{
			super();

		}

		@Override
		ECellType getCellType()
		{
			return ECellType.e3G;
		}
	}

	class StateConnected4G
					extends StateConnectedGSMSimultan
	{

		@Override
		ECellType getCellType()
		{
			return ECellType.e4G;
		}
	}

	/**
	 * WiFi connection state. It remembers the SSID seen on entry so that later WiFi broadcasts
	 * fire onDataConnected again only when the network or its address really changed.
	 */
	class StateConnectedWiFi
					extends BaseConnectedState
	{

		private String mSsid = "";
		private WifiManager mWifiManager;

		public StateConnectedWiFi()
		{
			super();
			mSsid = "";
			mWifiManager = null;
		}

		// Build the string representation of the IP address from 32-bit unsigned int.
		private String getFormatedIPAddress( int ipAddr )
		{
			final int bitsInOctet = 8;
			final int octetMask = (1 << bitsInOctet) - 1;
			final int numOctets = 4;
			String ipAddrStr = "";
			int octetVal;
			for ( int i = 0; i < numOctets; i++ )
			{
				// Shift binds tighter than &, so this masks out one byte and shifts it down. For
				// the top byte the arithmetic right shift sign-extends, for example 0xC0000000 >>
				// 24 gives -64.
				octetVal = (octetMask << (bitsInOctet * i) & ipAddr) >> (bitsInOctet * i);
				// Adding 256 restores the unsigned value; in the example above, -64 becomes 192.
				if ( octetVal < 0 )
					octetVal += (octetMask + 1);
				ipAddrStr += octetVal;
				if ( i != numOctets - 1 )
					ipAddrStr += '.';
			}
			return ipAddrStr;
		}

		/**
		 * Always succeeds and always fires onDataConnected with simultaneous true, even when the
		 * SSID cannot be read. mSsid then stays empty, so the next WiFi event will count as a
		 * network change.
		 */
		@Override
		public boolean onEnter( boolean sameIpAddress )
		{

			super.onEnter();

			// getting the network params, mSsid, mIpAddr...
			mWifiManager = (WifiManager) mContext.getSystemService( Context.WIFI_SERVICE );
			if ( mWifiManager != null )
			{
				WifiInfo ci = mWifiManager.getConnectionInfo();
				if ( ci != null && ci.getSSID() != null )
				{
					mSsid = ci.getSSID();
					Log.i( LOG_TAG, this.getClass().getSimpleName() + ": network SSID is: " + mSsid + ", IP address is: " + mIpAddr );
				}
			}
			else
			{
				Log.e( LOG_TAG, this.getClass().getSimpleName() + ": Cannot get reference to the WiFiManager." );
			}

			fireOnDataConnected( EDataConType.eWiFi, true );
			return true;
		}

		@Override
		public void onDisconnected()
		{
			changeState( EStates.eTransition );
			return;
		}

		/**
		 * Handles repeated WiFi broadcasts while connected. A different SSID or a different
		 * address refreshes the stored parameters and notifies again. An unchanged network is only
		 * logged. When WiFi info is not available at all, observers are notified anyway.
		 */
		@Override
		public void onConnectedWifi()
		{
			if ( mWifiManager != null )
			{
				WifiInfo ci = mWifiManager.getConnectionInfo();
				if ( ci != null && ci.getSSID() != null )
				{
					// SSID is compared first; the address is compared only when the SSID is
					// unchanged.
					if ( !mSsid.equals( ci.getSSID() ) )
					{
						Log.i(
								LOG_TAG,
								this.getClass().getSimpleName() + ": network changed from:  " + mSsid + " to: " + ci.getSSID() + ", IP address is: "
										+ getFormatedIPAddress( ci.getIpAddress() ) );
						mSsid = ci.getSSID();
						getLocalIpAddress( this );
						fireOnDataConnected( EDataConType.eWiFi, true );
					}
					else if ( !mIpAddr.equals( getFormatedIPAddress( ci.getIpAddress() ) ) )
					{
						Log.i( LOG_TAG, this.getClass().getSimpleName() + ": IP address of the WiFi connection changed to:  "
								+ getFormatedIPAddress( ci.getIpAddress() ) );
						getLocalIpAddress( this );
						fireOnDataConnected( EDataConType.eWiFi, true );
					}
					else
					{
						Log.i( LOG_TAG, this.getClass().getSimpleName() + ": connected to the same network with same IP address." );
					}
				}
				else
				{
					// Without connection info there is no way to rule out a change, so observers
					// are told of a connection again.
					Log.w( LOG_TAG, this.getClass().getSimpleName() + ": cannot get valid WifiInfo." );
					fireOnDataConnected( EDataConType.eWiFi, true );
				}
			}
			else
			{
				Log.w( LOG_TAG, this.getClass().getSimpleName() + ": mWifiManager is null." );
				fireOnDataConnected( EDataConType.eWiFi, true );
			}

			return;
		}

		@Override
		public void onPowerOff()
		{
			changeState( EStates.eTransition );
			return;
		}

		@Override
		protected void updateNetworkParams()
		{
			getLocalIpAddress( this );
		}
	}

	/**
	 * Entered when cellular data is suspended. It keeps its own mIpAddr, given by
	 * changeState(EStates, String), to decide on resume whether the link is the same one.
	 */
	class StateSuspended
					extends BaseConnectivityState
	{

		String mIpAddr;

		@Override
		public boolean onEnter( boolean sameIpAddress )
		{
			super.onEnter();
			fireOnDataSuspended( true );
			return true;
		}

		/**
		 * Used by the GSM states' onSuspended; the address they pass is compared in onCell.
		 */
		@Override
		public boolean onEnter( String ipAddr )
		{
			super.onEnter();
			mIpAddr = ipAddr;
			fireOnDataSuspended( true );
			return true;
		}

		/**
		 * On resume the cell state is rebuilt. With an unchanged address the new state suppresses
		 * onDataConnected, and the suspension is lifted by onDataSuspended(false) instead. With a
		 * new address the new state announces a fresh connection and no unsuspend event is sent.
		 */
		@Override
		public void onCell( ECellType cellType )
		{
			Log.i( LOG_TAG, this.getClass().getSimpleName() + ".onCell: IP address is: " + getLocalIpAddress( null ) );
			// resume connection after GPRS is suspeneded
			String localIP = getLocalIpAddress( null );
			boolean sIp = false;
			// A null local address leaves sIp false, so the resume counts as a new connection.
			if ( localIP != null )
			{
				sIp = localIP.equals( mIpAddr );
			}

			switch (cellType)
			{
				case e1RxTT:
					changeState( EStates.eConnected1RxTT, sIp );
					break;
				case e2_5G:
					changeState( EStates.eConnected2_5G, sIp );
					break;
				case e2G:
					changeState( EStates.eConnected2G, sIp );
					break;
				case e3_5G:
					changeState( EStates.eConnected3_5G, sIp );
					break;
				case e3G:
					changeState( EStates.eConnected3G, sIp );
					break;
				case e4G:
					changeState( EStates.eConnected4G, sIp );
					break;
				case eCdma:
					changeState( EStates.eConnectedCDMA, sIp );
					break;
				case eEvDo0:
					changeState( EStates.eConnectedEvDo0, sIp );
					break;
				case eEvDoA:
					changeState( EStates.eConnectedEvDoA, sIp );
					break;
			}
			// Sent only after the new state has been entered, so observers see the unsuspend after
			// any mode-change event that entry fires.
			if ( sIp )
			{
				// Same IP address - unsuspend right away
				fireOnDataSuspended( false );
			}
			return;
		}

		@Override
		public void onPowerOff()
		{
			changeState( EStates.eDisconnected );
			return;
		}

		@Override
		public void onConnectedWifi()
		{
			changeState( EStates.eConnectedWiFi );
			return;
		}
	}

	/**
	 * Uses the no-argument onEnter for the first state, then obtains the system managers. Building
	 * the handler and registering it with the receiver only prepares them; no events arrive before
	 * start().
	 */
	public ConnectivityController( final Context context, ISettingsCtrlActions settings )
	{
		super();

		Log.i( LOG_TAG, "Created!" );

		mContext = context;
		mSettingsCtrl = settings;

		// start in the disconnected state
		_activeState = new StateDisconnected();
		_activeState.onEnter();

		// connectivity manager
		_conMgr = (ConnectivityManager) mContext.getSystemService( Context.CONNECTIVITY_SERVICE );

		// telephony manager
		_mTelMgr = (TelephonyManager) mContext.getSystemService( Context.TELEPHONY_SERVICE );

		// connectivity receiver
		mConnreceiver = new ConnectivityReceiver();

		_mSvcHandler = new ServiceHandler();
		mConnreceiver.registerHandler( _mSvcHandler );

		return;
	}

	/**
	 * Builds a new object on every transition, so state fields such as mSsid or the suspended
	 * address never carry over from an earlier visit.
	 */
	private BaseConnectivityState getStateObject( EStates target )
	{
		switch (target)
		{
			case eDisconnected:
				return new StateDisconnected();
			case eConnectedWiFi:
				return new StateConnectedWiFi();
			case eConnected3G:
				return new StateConnected3G();
			case eConnected2G:
				return new StateConnected2G();
			case eTransition:
				return new StateTransition();
			case eSuspended:
				return new StateSuspended();
			case eConnected1RxTT:
				return new StateConnected1RxTT();
			case eConnected2_5G:
				return new StateConnected2_5G();
			case eConnected4G:
				return new StateConnected4G();
			case eConnected3_5G:
				return new StateConnected3_5G();
			case eConnectedCDMA:
				return new StateConnectedCDMA();
			case eConnectedEvDo0:
				return new StateConnectedEvDo0();
			case eConnectedEvDoA:
				return new StateConnectedEvDoA();
			default:
				return null;
		}
	}

	private void changeState( EStates target )
	{
		changeState( target, false );
	}

	/**
	 * Ignores a transition to the state type already active. Otherwise the old state is exited
	 * before the new one is built, and the new one's onEnter gets sameIpAddr, which decides
	 * whether a connection event is fired.
	 */
	private void changeState( EStates target, boolean sameIpAddr )
	{
		if ( target.equals( _activeState.type ) )
		{
			Log.w( LOG_TAG, "Transition to same state: " + target.toString() );
			return;
		}
		_activeState.onExit();
		_activeState = getStateObject( target );
		if ( _activeState == null )
		{
			Log.e( LOG_TAG, "Can't instantiate class " + target.toString() );
		}
		// A false return is only logged; the new state stays active even when its entry is
		// refused, for example when the SIM is not ready.
		if ( !_activeState.onEnter( sameIpAddr ) )
			Log.e( LOG_TAG, "Can't enter state  " + target.toString() );
		else
			Log.i( LOG_TAG, "Entered State " + target.toString() );
		return;
	}

	private void changeState( EStates target, String ipAddr )
	{
		changeState( target, ipAddr, null );
	}

	/**
	 * Same sequence as the boolean variant, but it enters the state with the address, and with the
	 * cell type when one is given. Only the two-argument form is called here, so cellType is
	 * always null.
	 */
	private void changeState( EStates target, String ipAddr, ECellType cellType )
	{
		if ( target.equals( _activeState.type ) )
		{
			Log.w( LOG_TAG, "Transition to same state: " + target.toString() );
			return;
		}
		_activeState.onExit();
		_activeState = getStateObject( target );
		if ( _activeState == null )
		{
			Log.e( LOG_TAG, "Can't instantiate class " + target.toString() );
		}
		if ( cellType != null ? !_activeState.onEnter( ipAddr, cellType ) : !_activeState.onEnter( ipAddr ) )
			Log.e( LOG_TAG, "Can't enter state  " + target.toString() );
		else
			Log.i( LOG_TAG, "Entered State " + target.toString() );

		return;
	}

	/**
	 * Service and data connection state are always requested; signal strength updates are
	 * requested only when the FeatureRemoteDebug setting is on, so getSignalStrength stays null
	 * otherwise.
	 */
	public void start()
	{

		//Register service state receiver
		int telStateFlags = LISTEN_SERVICE_STATE | LISTEN_DATA_CONNECTION_STATE;
		if ( mSettingsCtrl.getBool( ESetting.FeatureRemoteDebug ) )
			telStateFlags |= LISTEN_SIGNAL_STRENGTHS;
		_mTelMgr.listen( this, telStateFlags );
		IntentFilter itf = new IntentFilter();
		itf.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
		mContext.registerReceiver( mConnreceiver, itf );

		return;
	}

	/**
	 * The handler is unregistered before the receiver, as the comment below states, and each step
	 * has its own catch so that one failure does not skip the rest. The telephony listener is
	 * cleared last with LISTEN_NONE.
	 */
	public void close()
	{
		Log.d( LOG_TAG, "ConnectivityControl close()" );
		// Unregister handler first, then receiver
		if ( mConnreceiver != null )
		{
			try
			{
				mConnreceiver.unregisterHandler();
			}
			catch (Throwable t)
			{
				Log.e( LOG_TAG, "Unable to unregister handler " + t.getMessage() );
			}
			
			try
			{
				mContext.unregisterReceiver( mConnreceiver );
			}
			catch (Throwable t)
			{
				Log.e( LOG_TAG, "Unable to unregister receiver " + t.getMessage() );
				Log.i( LOG_TAG, "exiting Bria" );
			}
		}

		if ( _mTelMgr != null )
		{
			try
			{
				_mTelMgr.listen( this, PhoneStateListener.LISTEN_NONE );
			}
			catch (Throwable t)
			{
				Log.e( LOG_TAG, "Unable to clear listener " + t.getMessage() );
			}
		}
	}

	/**
	 * Only GSM phones are checked for a SIM; any other phone type counts as ready. A missing
	 * TelephonyManager gives false.
	 */
	public boolean checkIfPhoneIsReady()
	{
		boolean bRet = false;
		if ( _mTelMgr != null )
		{
			do
			{
				// The do-while(false) lets break skip the bRet = true assignment.
				if ( _mTelMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM
						&& _mTelMgr.getSimState() != TelephonyManager.SIM_STATE_READY )
				{
					Log.w( LOG_TAG, "SIM card is not ready!" );
					break;
				}
				bRet = true;
			} while ( false );
		}
		else
		{
			Log.e( LOG_TAG, "TelephonyManager is not valid!" );
		}
		return bRet;
	}

	/**
	 * Returns null when there is no ConnectivityManager or no connected active network. For a
	 * cellular network it also records the subtype in subType, which getCellModeType reads.
	 */
	@Override
	public EDataConType getConnectionType()
	{

		EDataConType ret = null;
		do
		{
			if ( _conMgr == null )
			{
				break;
			}

			NetworkInfo ni = _conMgr.getActiveNetworkInfo();
			if ( ni == null || ni.getState() != NetworkInfo.State.CONNECTED )
			{
				break;
			}

			if ( ni.getType() == ConnectivityManager.TYPE_WIFI )
			{
				ret = EDataConType.eWiFi;

				break;
			}

			// Side effect: getCellModeType reflects the network seen by the most recent call here
			// that found a cell connection.
			subType = ni.getSubtype();
			ret = EDataConType.eCell;

		} while ( false );
		return ret;
	}

	// return Cell Type only is Data type is Cell
	private int subType;

	/**
	 * Until getConnectionType has seen a cell network, subType is 0, which matches none of the
	 * listed cases, so eNone is returned. An unlisted subtype also gives eNone.
	 */
	@Override
	public ECellType getCellModeType()
	{
		ECellType cellType = ECellType.eNone;

		switch (subType)
		{
			case TelephonyManager.NETWORK_TYPE_CDMA:
				cellType = ECellType.eCdma;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				cellType = ECellType.e1RxTT;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				cellType = ECellType.e3G;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				cellType = ECellType.e3_5G;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				cellType = ECellType.e3_75G;
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				cellType = ECellType.e2G;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				cellType = ECellType.e2_5G;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				cellType = ECellType.e4G;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				cellType = ECellType.eEvDoA;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				cellType = ECellType.eEvDo0;
				break;
		}

		return cellType;
	}

	/**
	 * Telephony callback for cellular data. DATA_CONNECTED is turned into a cell type and passed
	 * to onCell, DATA_SUSPENDED to onSuspended, and every other state, including connecting, to
	 * onCellDisconnected.
	 */
	@Override
	public void onDataConnectionStateChanged( final int state )
	{

		Log.i( LOG_TAG, "onDataConnectionStateChanged() called with state " + state );
		if ( state == TelephonyManager.DATA_CONNECTED )
		{
			Log.i( LOG_TAG, "Data connected. NetworkType is " + _mTelMgr.getNetworkType() );
			ECellType cellType;
			switch (_mTelMgr.getNetworkType())
			{
				case TelephonyManager.NETWORK_TYPE_CDMA:
					cellType = ECellType.eCdma;
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					cellType = ECellType.e1RxTT;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					cellType = ECellType.e3G;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					cellType = ECellType.e3_5G;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					cellType = ECellType.e2G;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					cellType = ECellType.e2_5G;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					cellType = ECellType.e4G;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					cellType = ECellType.eEvDoA;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					cellType = ECellType.eEvDo0;
					break;
				// Unlike ServiceHandler, which ignores unknown subtypes, an unrecognised network
				// type here is treated as 2G, so the state machine still reaches a connected
				// state.
				default:
					cellType = ECellType.e2G;
					break;
			}

			_activeState.onCell( cellType );
		}
		else if ( state == TelephonyManager.DATA_SUSPENDED )
		{
			_activeState.onSuspended();
		}
		else
		{
			//disconnected
			_activeState.onCellDisconnected();
		}
	}

	/**
	 * Maps the telephony service state to EServiceState and always notifies observers. An unknown
	 * state value is reported as ePowOff.
	 */
	@Override
	public void onServiceStateChanged( ServiceState serviceState )
	{
		Log.i( LOG_TAG, "onServiceStateChanged " + serviceState.toString() );

		EServiceState serviceStatus;

		switch (serviceState.getState())
		{
			case ServiceState.STATE_EMERGENCY_ONLY:
				serviceStatus = EServiceState.eEmergency;
				break;
			case ServiceState.STATE_OUT_OF_SERVICE:
				serviceStatus = EServiceState.eLost;
				break;
			// No break: after telling the active state about the power-off, control falls through
			// to default, so a power-off is also reported as ePowOff.
			case ServiceState.STATE_POWER_OFF:
				_activeState.onPowerOff();
			default:
				serviceStatus = EServiceState.ePowOff;
				break;
			case ServiceState.STATE_IN_SERVICE:
				serviceStatus = EServiceState.eAvailable;
				break;
		}

		fireOnServiceStatusChanged( serviceStatus );
	}

	/**
	 * Last value from onSignalStrengthsChanged; it stays null until the first update arrives.
	 */
	private SignalStrength signalStrength;

	@Override
	public SignalStrength getSignalStrength()
	{
		return signalStrength;
	}


	@Override
	public void onSignalStrengthsChanged( SignalStrength signalStrength )
	{
		this.signalStrength = signalStrength;

		Log.i( LOG_TAG, "onSignalStrengthsChanged " + signalStrength.toString() );
	}

	private String getPreferableIpAddress( List<InetAddress> inetAddresses )
	{
		String ipAddress = "";

		do
		{
			if ( inetAddresses.size() == 0 )
			{
				break;
			}

			// pick up some preferable one: 
			// 1. the first external IPv4 address 
			// 2. otherwise the first external address of any kind
			InetAddress addr = null;
			// With one address there is nothing to prefer, so the else branch only rejects
			// loopback.
			if ( inetAddresses.size() > 1 )
			{
				boolean externalIPv4 = false;
				for ( InetAddress a : inetAddresses )
				{
					if ( a instanceof Inet4Address && !a.isLoopbackAddress() )
					{
						addr = a;
						externalIPv4 = true;
						break;
					}
				}

				if ( !externalIPv4 )
				{
					for ( InetAddress a : inetAddresses )
					{
						if ( !a.isLoopbackAddress() )
						{
							addr = a;
							break;
						}
					}
				}
			}
			else
			{

				Iterator<InetAddress> iterator = inetAddresses.iterator();

				addr = ( InetAddress ) iterator.next();
				if ( addr.isLoopbackAddress() )
				{
					addr = null;
				}
			}

			if ( addr == null )
			{
				Log.w( LOG_TAG, "No valid InetAddress for the current Network Interface" );
				break;
			}

			// The bytes are converted by Utils; an empty result is treated the same as having no
			// usable address.
			ipAddress = Utils.getIpAddressAsText( addr.getAddress() );
			if ( TextUtils.isEmpty( ipAddress ) )
			{
				ipAddress = "";
				Log.w( LOG_TAG, "Faild to get IP address from byte array" );
			}

		} while ( false );

		return ipAddress;
	}

	/**
	 * 
	 * @param paramsSetter - interface to store additional network params such as Network interface name and/or IP addres
	 * @return IP Address of main network interface
	 */
	private String getLocalIpAddress( INetworkParams paramsSetter )
	{
		// Checks interfaces in the order the system lists them and returns the first one that
		// yields a preferable address. Passing null just reads the address; passing a setter also
		// stores the address and interface name through it. Returns null when there is no address
		// or the lookup throws.
		try
		{
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			if ( networkInterfaces == null )
			{
				return null;
			}

			while ( networkInterfaces.hasMoreElements() )
			{
				NetworkInterface ni = networkInterfaces.nextElement();

				// getDisplayName() will return name of the network interface
				if ( ni.getDisplayName() == null )
				{
					continue;
				}

				// Collections.list copies the enumeration so getPreferableIpAddress can iterate it
				// more than once.
				List<InetAddress> inetAddresses = Collections.list( ni.getInetAddresses() );

				if ( !inetAddresses.isEmpty() )
				{
					String ipAddress = getPreferableIpAddress( inetAddresses );
					if ( !TextUtils.isEmpty( ipAddress ) )
					{
						// The setter is called only on success, so on failure the caller's stored
						// values are left as they were.
						if ( paramsSetter != null )
						{
							paramsSetter.setIPAddress( ipAddress );
							paramsSetter.setNetworkIfcName( ni.getDisplayName() );
						}
						return ipAddress;
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log.e( LOG_TAG, ex.toString() );
		}
		catch (NullPointerException ex)
		{
			Log.e( LOG_TAG, "getNetworkInterfaces failed with  NullPointerException" );
		}

		return null;
	}

	@Override
	public void attachObserver( IConnectivityCtrlObserver observer )
	{
		m_observableAdapter.attachObserver( observer );
	}

	@Override
	public void detachObserver( IConnectivityCtrlObserver observer )
	{
		m_observableAdapter.detachObserver( observer );
	}

	public void notifyObserver( INotificationAction<IConnectivityCtrlObserver> action )
	{
		m_observableAdapter.notifyObserver( action );
	}

	/**
	 * WiFi variant: the cell type is always reported as eNone.
	 */
	void fireOnDataConnected( final EDataConType conType, final boolean simultan )
	{
		notifyObserver( new INotificationAction<IConnectivityCtrlObserver>()
		{

			@Override
			public void execute( IConnectivityCtrlObserver observer )
			{
				observer.onDataConnected( conType, ECellType.eNone, simultan );
			}
		} );
	}

	/**
	 * Used by the mobile states; cellType comes from the state's getCellType.
	 */
	void fireOnDataConnected( final EDataConType conType, final ECellType cellType, final boolean simultan )
	{
		notifyObserver( new INotificationAction<IConnectivityCtrlObserver>()
		{

			@Override
			public void execute( IConnectivityCtrlObserver observer )
			{
				observer.onDataConnected( conType, cellType, simultan );
			}
		} );
	}

	/**
	 * Fired when StateTransition is entered, so observers learn of the loss before the grace
	 * period ends.
	 */
	void fireOnDataDisconnected()
	{
		notifyObserver( new INotificationAction<IConnectivityCtrlObserver>()
		{

			@Override
			public void execute( IConnectivityCtrlObserver observer )
			{
				observer.onDataDisconnected_();
			}
		} );
	}

	/**
	 * true is fired on entering StateSuspended; false is fired from its onCell only when the link
	 * resumes with the same address.
	 */
	void fireOnDataSuspended( final boolean onOff )
	{
		notifyObserver( new INotificationAction<IConnectivityCtrlObserver>()
		{

			@Override
			public void execute( IConnectivityCtrlObserver observer )
			{
				observer.onDataSuspended( onOff );
			}
		} );
	}

	/**
	 * Fired by the GSM states after a successful entry, and by the CDMA states when their object
	 * is built.
	 */
	void fireOnCellModeChanged( final boolean simultan )
	{
		notifyObserver( new INotificationAction<IConnectivityCtrlObserver>()
		{

			@Override
			public void execute( IConnectivityCtrlObserver observer )
			{
				observer.onCellModeChanged( simultan );
			}
		} );
	}

	/**
	 * Fired for every service state callback, including repeats of the same status.
	 */
	void fireOnServiceStatusChanged( final EServiceState status )
	{
		notifyObserver( new INotificationAction<IConnectivityCtrlObserver>()
		{

			@Override
			public void execute( IConnectivityCtrlObserver observer )
			{
				observer.onServiceStatusChanged( status );
			}
		} );
	}

	private ServiceHandler _mSvcHandler;

	/**
	 * Only changeState replaces this after the constructor; every telephony callback and handler
	 * message is routed to it.
	 */
	private BaseConnectivityState _activeState;
	private ConnectivityManager _conMgr;
	private TelephonyManager _mTelMgr;
	private Context mContext;
	private ISettingsCtrlActions mSettingsCtrl;
	private ConnectivityReceiver mConnreceiver;

	/**
	 * The controller serves as its own observable, so callers attach observers through the
	 * returned reference.
	 */
	@Override
	public IObservable<IConnectivityCtrlObserver> getObservable()
	{
		return this;
	}
}
