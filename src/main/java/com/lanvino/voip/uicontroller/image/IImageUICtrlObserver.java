package com.lanvino.voip.uicontroller.image;

import android.content.Intent;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the image UI controller: the screen that asked for an image (picked, taken or
 * cropped) gets the result.
 */
public interface IImageUICtrlObserver extends IUICtrlObserver {
	void onImageResult(int requestCode, Intent data);
}
