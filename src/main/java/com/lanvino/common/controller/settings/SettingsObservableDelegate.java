/*
 * Extends SyncObservableDelegate so that each observer is stored with the setting groups it
 * watches. A notification reaches an observer only when a changed setting belongs to one of those
 * groups. Attaching records the groups before registering the observer, and detaching unregisters
 * it before dropping its groups.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * Observers attached with setting groups hear only about changes to settings of those groups;
 * observers attached without groups hear about every change.
 */
public class SettingsObservableDelegate<T> extends SyncObservableDelegate<T> {
	private final HashMap<T, EnumSet<ESettingGroup>> mObservedGroups = new HashMap<T, EnumSet<ESettingGroup>>();

	@Override
	public void attachObserver(T observer) {
		attachObserver(observer, ESettingGroup.values());
	}

	public void attachObserver(T observer, ESettingGroup... observedSettingGroups) {
		EnumSet<ESettingGroup> groups = EnumSet.noneOf(ESettingGroup.class);
		for (ESettingGroup group : observedSettingGroups)
			groups.add(group);
		// Every access to the map holds its lock, so attach, detach and notification running on
		// different threads see a consistent map.
		synchronized (mObservedGroups) {
			mObservedGroups.put(observer, groups);
		}
		super.attachObserver(observer);
	}

	@Override
	public void detachObserver(T observer) {
		super.detachObserver(observer);
		synchronized (mObservedGroups) {
			mObservedGroups.remove(observer);
		}
	}

	/**
	 * Reduces the changed settings to their groups, so two changed settings of one group give one
	 * group. It then runs the action only for observers whose groups overlap that set.
	 */
	public void notifyObserver(final INotificationAction<T> action, Set<ESetting> changedSettings) {
		final EnumSet<ESettingGroup> changedGroups = EnumSet.noneOf(ESettingGroup.class);
		for (ESetting setting : changedSettings)
			changedGroups.add(setting.getGroup());

		notifyObserver(new INotificationAction<T>() {
			@Override
			public void execute(T observer) {
				EnumSet<ESettingGroup> groups;
				synchronized (mObservedGroups) {
					groups = mObservedGroups.get(observer);
				}
				// An observer without an entry is skipped, and an empty group set is disjoint from
				// any set, so an observer attached with no groups is never called.
				if (groups != null && !java.util.Collections.disjoint(groups, changedGroups))
					action.execute(observer);
			}
		});
	}
}
