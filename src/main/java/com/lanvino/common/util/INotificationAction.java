package com.lanvino.common.util;

/**
 * One notification, run once for each observer of an observable.
 */
public interface INotificationAction<T> {
	void execute(T observer);
}
