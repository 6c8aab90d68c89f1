/*
 * Adds one callback for each change to the account templates: added, removed or changed, each with
 * the template concerned.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.AccTemplate;

/**
 * Observer of the account templates.
 */
public interface IAccountTemplatesUiObserver extends ISettingsUiCtrlObserver {
	void onAccTemplateAdded(AccTemplate template);
	void onAccTemplateRemoved(AccTemplate template);
	void onAccTemplateChanged(AccTemplate template);
}
