package com.lanvino.common.uicf;

import com.lanvino.common.util.IObservable;

/**
 * A real controller: its observable for observers of type O, and its events (actions) E.
 */
public interface IRealCtrlBase<O extends IRealCtrlObserver, E> {
	E getEvents();
	IObservable<O> getObservable();
	void shutDown() throws Throwable;
}
