package com.lanvino.common.util;

import java.util.ArrayList;

/**
 * Keeps a list of observers. Notifications run on a copy of the list, so an observer may attach or
 * detach observers, itself included, while it is being notified.
 */
public class SyncObservableDelegate<T> implements IObservable<T> {
	private final ArrayList<T> mObservers = new ArrayList<T>();

	@Override
	public void attachObserver(T observer) {
		synchronized (mObservers) {
			if (observer != null && !mObservers.contains(observer))
				mObservers.add(observer);
		}
	}

	@Override
	public void detachObserver(T observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	public void notifyObserver(INotificationAction<T> action) {
		ArrayList<T> observers;
		synchronized (mObservers) {
			observers = new ArrayList<T>(mObservers);
		}
		for (T observer : observers)
			action.execute(observer);
	}
}
