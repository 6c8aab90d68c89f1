/*
 * Decides which data network listeners should treat as connected, based on system connectivity
 * broadcasts, and tells registered listeners through dataConnected or dataDisconnected. Two fields
 * carry state between broadcasts: the active type, and a pending type that records a network the
 * system made active while another one was still kept. start must run before onReceive does
 * anything; stop unregisters the receiver, drops all listeners and resets both types. Every
 * notification loop holds the listener list's lock.
 */
package com.lanvino.common.suainterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager extends BroadcastReceiver implements IConnectionManager {
	
	private static ConnectionManager mInstance = null;
	INetworkCtrlObserver.EConnType mActiveConType = INetworkCtrlObserver.EConnType.None;
	/**
	 * Set when the system reports a network as active; it is promoted when nothing is active or
	 * the active type is lost, and reset to None once promoted or found stale.
	 */
	private INetworkCtrlObserver.EConnType mOtherConType = INetworkCtrlObserver.EConnType.None;
	private boolean started;
	private List<IConnectionManagerListener> listeners = new ArrayList<IConnectionManagerListener>();

	public static ConnectionManager getInstance() {
		Log.i("ConnectionManager", "getInstance");
		if(mInstance == null) {
			mInstance = new ConnectionManager();
		}
		
		return mInstance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts that arrive before start or after stop change nothing and reach no listener.
		if(started)
		{
			//we need to figure out which network just got connected.
			//A newly connected network is only reported as connected; there is
			//no separate message telling that the previous one went away.
			//
			//So we keep the current network as active until we get a message that
			//the active connection is disconnected, and only then switch to the other one.

			if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.i("ConnectionManager", "Wrong Intent " + intent);
				return;
			}

			Log.d("ConnectionManager", "onReceived() " + intent);

			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
			
			// A no-connectivity broadcast clears both types and sends dataDisconnected to every
			// listener, whatever was active before.
			if (noConnectivity) {
				Log.i("ConnectionManager","No connectivity!");
				mOtherConType = INetworkCtrlObserver.EConnType.None;
				mActiveConType = INetworkCtrlObserver.EConnType.None;

				synchronized(listeners) {
					for (IConnectionManagerListener listener : listeners) {
						listener.dataDisconnected();
					}
				}
				
			} else {
				NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				if(netInfo==null)
				{
					// Falls back to the other-network extra; if both extras are missing, the
					// broadcast is ignored.
					netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				}

				if(netInfo!=null)
				{
					if(netInfo.isConnected()==true)
					{
						Log.d("ConnectionManager","Connected to:");
						Log.d("ConnectionManager","Type " + netInfo.getTypeName() + " " + netInfo.getType() + " subtype " + netInfo.getSubtypeName() + " " + netInfo.getSubtype());

						ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

						NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();

						// A connected network only counts once the system's active network has the
						// same type; until then it is only logged.
						if( activeNetInfo != null && activeNetInfo.getType() == netInfo.getType())
						{
							// Every type except TYPE_WIFI maps to CellHighSpeed, so any non-Wi-Fi
							// network is reported as CellHighSpeed.
							INetworkCtrlObserver.EConnType newlyActiveConType = INetworkCtrlObserver.EConnType.CellHighSpeed;

							if(netInfo.getType() == ConnectivityManager.TYPE_WIFI)
							{
								newlyActiveConType = INetworkCtrlObserver.EConnType.Wifi;
							}

							// store this type
							mOtherConType = newlyActiveConType;

							Log.d("ConnectionManager","Type " + netInfo.getTypeName() + " " + netInfo.getType() + " subtype "
									+ netInfo.getSubtypeName() + " " + netInfo.getSubtype() + " connected and ACTIVE");


							if(mActiveConType == INetworkCtrlObserver.EConnType.None)
							{
								//our current state is not connected,
								//so this is the connection we became connected to
								mActiveConType = mOtherConType;
								mOtherConType = INetworkCtrlObserver.EConnType.None; //clear the other network
								if(mActiveConType != INetworkCtrlObserver.EConnType.None)
								{
									synchronized(listeners) {
										for (IConnectionManagerListener listener : listeners) {
											listener.dataConnected(mActiveConType);
										}
									}
								}
							}
							else //in this case a connection is already active
							{
								// Example: Wi-Fi is active and the system now reports mobile as
								// active. CellHighSpeed stays pending, no listener is told, and
								// Wi-Fi remains active until it is reported disconnected.
								if( mActiveConType == newlyActiveConType )
								{
									Log.d("ConnectionManager","No change in Active network");
									mOtherConType = INetworkCtrlObserver.EConnType.None; //other is no longer valid
								}
								else
								{
									//another network is already active; keep it until it gets disconnected
									Log.d("ConnectionManager","Current active network is " + mActiveConType.toString() + " newly activated network is " + mOtherConType.toString() );
								}
							}
						}
						else
						{
							Log.d("ConnectionManager","Type " + netInfo.getTypeName() + " " + netInfo.getType() + " subtype " + netInfo.getSubtypeName() + " " + netInfo.getSubtype() + " connected but not ACTIVE yet");
						}
					} 
					else
					{
						INetworkCtrlObserver.EConnType lostConType = INetworkCtrlObserver.EConnType.CellHighSpeed;

						if(netInfo.getType() == ConnectivityManager.TYPE_WIFI)
						{
							lostConType = INetworkCtrlObserver.EConnType.Wifi;
						}


						// Losing the active type always sends dataDisconnected first; a different
						// pending type is then promoted with dataConnected. Continuing the
						// example, a Wi-Fi disconnect yields dataDisconnected, then
						// dataConnected(CellHighSpeed).
						if(mActiveConType == lostConType ) //if this is active network
						{
							//active network got lost
							Log.d("ConnectionManager","Current active network got disconnected ");
							mActiveConType = INetworkCtrlObserver.EConnType.None;
							
							synchronized(listeners) {
								for (IConnectionManagerListener listener : listeners) {
									listener.dataDisconnected();
								}
							}

							if(mOtherConType != lostConType) //the other network is not the lost one
							{
								//then we switch to it
								Log.d("ConnectionManager","There is another active network, connecting to " + mOtherConType.toString());

								mActiveConType = mOtherConType;
								mOtherConType = INetworkCtrlObserver.EConnType.None;
								if(mActiveConType != INetworkCtrlObserver.EConnType.None)
								{
									synchronized(listeners) {
										for (IConnectionManagerListener listener : listeners) {
											listener.dataConnected(mActiveConType);
										}
									}
								}

							}
							else //the other network is the lost one too, restore it to baseline
							{
								mOtherConType = INetworkCtrlObserver.EConnType.None;
							}
						}
						else
						{
							if(mOtherConType == lostConType)
							{
								Log.d("ConnectionManager","Network that is not currently active got disconnected " + mOtherConType.toString());
								mOtherConType = INetworkCtrlObserver.EConnType.None;
							}
							else
							{
								Log.d("ConnectionManager","Network that was not reported active got disconnected " + lostConType.toString());
								//promote the other network if one is known
								if(mOtherConType != INetworkCtrlObserver.EConnType.None)
								{
									mActiveConType = mOtherConType;
									mOtherConType = INetworkCtrlObserver.EConnType.None;
									if(mActiveConType != INetworkCtrlObserver.EConnType.None)
									{
										synchronized(listeners) {
											for (IConnectionManagerListener listener : listeners) {
												listener.dataConnected(mActiveConType);
											}
										}
									}
								}								
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void resetConType() {
		// Clears both types without notifying listeners or touching the registration, so the next
		// connected-and-active broadcast is treated as a fresh connection.
		mActiveConType = INetworkCtrlObserver.EConnType.None;
		mOtherConType = INetworkCtrlObserver.EConnType.None;
	}

	@Override
	public void start() {
		
		// A repeated start only logs, so the receiver is never registered twice.
		if( started == true )
		{
			Log.d("ConnectionManager","ConnectionManager already started ...");
		}
		else
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			Utils.getContext().registerReceiver(this, intentFilter);

			mOtherConType = INetworkCtrlObserver.EConnType.None;
			mActiveConType = INetworkCtrlObserver.EConnType.None;

			started = true;

			Log.d("ConnectionManager","ConnectionManager started ...");
		}
	}

	@Override
	public void stop() {
		if( started == true )
		{
			// Listeners are dropped, so after a restart each one must be added again; stop without
			// start only logs.
			listeners.clear();
					
			Utils.getContext().unregisterReceiver(ConnectionManager.this);
			started = false;
			mOtherConType = INetworkCtrlObserver.EConnType.None;
			mActiveConType  = INetworkCtrlObserver.EConnType.None;
		}
		
		Log.d("ConnectionManager","ConnectionManager stopped ..."); 
	}

	
	@Override
	public void addListener(IConnectionManagerListener listener) {
		// The new listener immediately gets dataConnected with the active type, or
		// dataDisconnected when it is None, while the list lock is held.
		synchronized(listeners) {
			listeners.add(listener);
			
			if( mActiveConType != INetworkCtrlObserver.EConnType.None ) {
				listener.dataConnected(mActiveConType);
			} else  {
				listener.dataDisconnected();
			}
			
		}
	}

	@Override
	public void removeListener(IConnectionManagerListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	@Override
	public INetworkCtrlObserver.EConnType getOtherConType() {
		return mOtherConType;
	}
}
