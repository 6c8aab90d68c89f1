/*
 * Passes the result of an image request from the activity on to the observers, but only when the
 * result is RESULT_OK. It holds no state and attaches to no controller, so construction and both
 * shutdown hooks do nothing.
 */
package com.lanvino.voip.uicontroller.image;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * Hands the results of image requests (pick, take, crop) that reach the main activity to the
 * screen that asked for them.
 */
public class ImageUICtrl extends SpecUICtrl<IImageUICtrlObserver, IImageUICtrlActions, IImageUICtrlActions.EImageUIState>
		implements IUIBaseType.ImageInterface, IImageUICtrlActions {

	/**
	 * Both arguments are ignored, and no reference to the UI controller or the real controller is
	 * kept.
	 */
	public ImageUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		super();
	}

	@Override
	public IImageUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	@Override
	public void respondToIntent(Activity activity, final int requestCode, int resultCode, final Intent data) {
		// A cancelled or failed request (any code other than RESULT_OK, such as RESULT_CANCELED)
		// is only logged and reaches no observer.
		if (resultCode != Activity.RESULT_OK) {
			Log.d("ImageUICtrl", "image request " + requestCode + " ended with " + resultCode);
			return;
		}
		// requestCode and data are final so the anonymous action can capture them. Each observer
		// gets both values unchanged.
		notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
			@Override
			public void execute(IImageUICtrlObserver observer) {
				observer.onImageResult(requestCode, data);
			}
		});
	}
}
