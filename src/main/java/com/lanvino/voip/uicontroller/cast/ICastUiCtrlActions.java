/*
 * Gives cast screens the media route selector that filters selectable routes and the buffer of
 * video frames. The state enum has no constants.
 */
package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the cast UI controller.
 */
public interface ICastUiCtrlActions extends IUICtrlEvents {
	public enum ECastUiCtrlState implements IUIStateEnum {
	}

	MediaRouteSelector getMediaRouteSelector();

	VideoFrameBuffer getVideoFrameBuffer();
}
