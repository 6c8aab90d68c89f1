/*
 * Registration half of an observer pattern; notifying is left to implementations.
 */
package com.lanvino.common.util;

public interface IObservable<T> {
	void attachObserver(T observer);
	void detachObserver(T observer);
}
