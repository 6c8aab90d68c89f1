package com.lanvino.common.controller.video;

/**
 * Actions of the video controller on a call's video.
 */
public interface IVideoCtrlEvents {
	boolean addVideo(int callId);
	boolean removeVideo(int callId);
	boolean pauseVideoTransmit(int callId);
	boolean resumeVideoTransmit(int callId);
	boolean isVideoTransmitStarted(int callId);
}
