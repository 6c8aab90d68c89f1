package com.lanvino.common.observers;

/**
 * Observer of the call log records CallManager writes.
 */
public interface ILogObserver {
	void OnLogChange(int index, int rec);
}
