/*
 * Callbacks UI components implement to hear of Facebook login-state changes and finished
 * publishes, with the publish result state.
 */
package com.lanvino.voip.uicontroller.facebook;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * UI Oberver
 */

public interface IFacebookUiCtrlObserver extends IUICtrlObserver {
	
	public void onFacebookLoginStateChanged();
	
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState aState);
}
