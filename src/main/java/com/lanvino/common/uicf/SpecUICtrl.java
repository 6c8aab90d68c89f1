package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of the UI controllers. Each observes its real controllers and is shut down by the UI
 * controller root. mDependentUics lists the UI controllers that must be registered before it.
 */
public abstract class SpecUICtrl<O extends IUICtrlObserver, E extends IUICtrlEvents, S extends IUIStateEnum>
		implements IRealCtrlObserver, IObservable<O> {
	protected S mState;
	protected SyncObservableDelegate<O> m_observableAdapter = new SyncObservableDelegate<O>();
	@SuppressWarnings("rawtypes")
	protected Class[] mDependentUics;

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

	public S getState() {
		return mState;
	}

	public void notifyObserver(INotificationAction<O> notificationAction) {
		m_observableAdapter.notifyObserver(notificationAction);
	}

	public abstract E getUICtrlEvents();

	public abstract void onUiCtrlShutDown();
}
