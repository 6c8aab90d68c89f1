/*
 * Callback that receives any object whose state has changed.
 */
package com.lanvino.common.controller.settings.branding;

public interface IObjectChangedObserver {
	void onObjectChanged(Object object);
}
