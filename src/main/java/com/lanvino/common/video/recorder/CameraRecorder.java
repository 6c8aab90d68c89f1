package com.lanvino.common.video.recorder;

import android.hardware.Camera;

import com.lanvino.common.suainterface.jni.VideoManager_swig;

/**
 * The camera side of video calls: the video engine captures through this class, and it tells
 * which camera a capture uses by default.
 */
public class CameraRecorder {
	private static boolean sUseFrontCameraByDefault = false;

	public static int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * Hands the video engine the class it captures through.
	 */
	public static void setCameraRecorderClassReference() {
		VideoManager_swig.setClassReference(CameraRecorder.class);
	}

	public static void setUseFrontCameraByDefault(boolean useFront) {
		sUseFrontCameraByDefault = useFront;
	}
}
