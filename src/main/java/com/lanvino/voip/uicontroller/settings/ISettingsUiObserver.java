/*
 * Receives changed settings as one set of ESetting values per call.
 */
package com.lanvino.voip.uicontroller.settings;

import java.util.Set;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Observer of changed settings.
 */
public interface ISettingsUiObserver extends ISettingsUiCtrlObserver {
	void onSettingsChanged(Set<ESetting> changedSettings);
}
