package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of the real controllers. The controller is its own observable, so a subclass can route
 * observers to its own delegates by overriding attachObserver and detachObserver.
 */
public abstract class RCtrlBase<O extends IRealCtrlObserver, E> implements IRealCtrlBase<O, E>, IObservable<O> {
	protected SyncObservableDelegate<O> m_observableAdapter = new SyncObservableDelegate<O>();

	@Override
	public IObservable<O> getObservable() {
		return this;
	}

	@Override
	public void attachObserver(O observer) {
		m_observableAdapter.attachObserver(observer);
	}

	@Override
	public void detachObserver(O observer) {
		m_observableAdapter.detachObserver(observer);
	}

	public void notifyObserver(INotificationAction<O> notificationAction) {
		m_observableAdapter.notifyObserver(notificationAction);
	}

	@Override
	public abstract E getEvents();

	@Override
	public abstract void shutDown() throws Throwable;
}
