/*
 * Base for IM protocol managers: observer attach, detach and notify are passed to a synchronous
 * observable delegate, and a helper strips the resource part from addresses.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

public class ImManager implements IObservable<IImManagerObserver>
{
	// ObservableAdapter
	private SyncObservableDelegate<IImManagerObserver> mObservableAdapter = new SyncObservableDelegate<IImManagerObserver>();
	public void attachObserver(IImManagerObserver observer)	{ mObservableAdapter.attachObserver(observer); }
	public void detachObserver(IImManagerObserver observer) { mObservableAdapter.detachObserver(observer); }
	public void notifyObserver(INotificationAction<IImManagerObserver> action) { mObservableAdapter.notifyObserver(action); }

	/**
	 * Removes XMPP resource (everything from the first "/") from remote address.
	 */
	protected String getRemoteAddress(String remoteAddress)
	{
		// Cuts at the first slash: "user@host/phone" gives "user@host", and "a/b/c" gives "a".
		if(remoteAddress.contains("/"))
		{
			return remoteAddress.substring(0, remoteAddress.indexOf("/"));
		}
		
		return remoteAddress;
	}


}
