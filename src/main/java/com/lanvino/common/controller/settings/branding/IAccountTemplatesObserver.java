/*
 * Callbacks for an account template being added, removed or changed, each given that template.
 */
package com.lanvino.common.controller.settings.branding;

public interface IAccountTemplatesObserver {
	void onAccTemplateAdded(AccTemplate accTemplate);
	void onAccTemplateRemoved(AccTemplate accTemplate);
	void onAccTemplateChanged(AccTemplate accTemplate);
}
