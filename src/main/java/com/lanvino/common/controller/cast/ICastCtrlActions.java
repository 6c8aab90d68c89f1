package com.lanvino.common.controller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;

/**
 * Casting calls, messages and video to a receiver device. Both answer null while the setting
 * FeatureChromecast is off.
 */
public interface ICastCtrlActions {
	/** The routes the cast button offers. */
	MediaRouteSelector getMediaRouteSelector();

	/** Where the video renderer puts the frames served to the receiver. */
	VideoFrameBuffer getVideoFrameBuffer();
}
