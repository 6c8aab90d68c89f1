package com.lanvino.voip.uicontroller.image;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the image UI controller.
 */
public interface IImageUICtrlActions extends IUICtrlEvents {
	public enum EImageUIState implements IUIStateEnum {
	}

	/** The result of an image request (codes 210-212) that the activity received. */
	void respondToIntent(Activity activity, int requestCode, int resultCode, Intent data);
}
