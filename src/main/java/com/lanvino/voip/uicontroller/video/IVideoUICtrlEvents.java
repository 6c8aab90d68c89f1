package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Events of the video UI controller: video of a call.
 */
public interface IVideoUICtrlEvents extends IUICtrlEvents {
	public enum EVideoUIState implements IUIStateEnum {
	}

	boolean addVideo(int callId);

	boolean removeVideo(int callId);

	boolean pauseVideoTransmit(int callId);

	boolean resumeVideoTransmit(int callId);

	boolean isVideoTransmitStarted(int callId);
}
