package com.lanvino.common.suainterface;

/**
 * What the presence watcher subscription reports: a change of the list of those watching me.
 */
public interface IPresenceWatcherSubsObserver {
	void onPresenceWatcherListChanged(int listType, String listUpdateInfo);
}
