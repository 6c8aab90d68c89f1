/*
 * Declares the UI-facing Facebook actions: login through an activity, logout, memory clearing, and
 * checks for login state and an installed app; the state enum is empty.
 */
package com.lanvino.voip.uicontroller.facebook;

import android.app.Activity;
import android.content.Context;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Controller actions
 */
public interface IFacebookUiCtrlEvents extends IUICtrlEvents {
	public enum EFacebookUiState implements IUIStateEnum {
	}

	
	public void clearMemory();
	
	public boolean isLoggedIn();
	
	public boolean isFacebookAppInstalled(Context aContext);

	public void doLogin(Activity aActivity);
	
	public void doLogout();
}
