package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the video UI controller: video state of a call.
 */
public interface IVideoUICtrlObserver extends IUICtrlObserver {
	void onVideoStateChanged(IVideoUICtrlEvents.EVideoUIState state, CallData.VideoData videoData);

}
