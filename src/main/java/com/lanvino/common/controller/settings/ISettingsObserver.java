/*
 * Receives the set of settings changed in one notification.
 */
package com.lanvino.common.controller.settings;

import java.util.Set;

public interface ISettingsObserver extends ISettingsCtrlObserver {
	void onSettingsChanged(Set<ESetting> changedSettings);
}
