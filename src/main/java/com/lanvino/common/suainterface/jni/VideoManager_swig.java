/*
 * Exposes a static Java facade over VideoManager_swigJNI. Every method forwards its arguments
 * unchanged to the native call of the same name and returns that call's result as is, with no Java
 * state, checks or conversion in between. Because the facade holds nothing of its own, any
 * required call order is enforced, if at all, in native code.
 */
package com.lanvino.common.suainterface.jni;

public class VideoManager_swig {
  /**
   * Hands a Java object to native code without reporting success. VideoManager_setGlobalReference
   * below does return the native boolean.
   */
  public static void setClassReference(Object global_reference) {
    VideoManager_swigJNI.setClassReference(global_reference);
  }

  public static void SetGl20Supported(int type) {
    VideoManager_swigJNI.SetGl20Supported(type);
  }

  public static boolean swapVideoCamera(int target_camera) {
    return VideoManager_swigJNI.swapVideoCamera(target_camera);
  }

  public static boolean isSwapVideoCameraSupported() {
    return VideoManager_swigJNI.isSwapVideoCameraSupported();
  }

  public static void setVideoEnable(boolean enable) {
    VideoManager_swigJNI.setVideoEnable(enable);
  }

  public static void setSlowDevice(boolean value) {
    VideoManager_swigJNI.setSlowDevice(value);
  }

  /**
   * Takes six positional ints: frame size, frame rate, two bitrates and an I-frame rate.
   * Neighbours of the same type can be swapped without a compile error.
   */
  public static void setVideoOptions(int frame_width, int frame_height, int fps, int ux_hx_bitrate, int ux_init_bitrate, int iframe_rate) {
    VideoManager_swigJNI.setVideoOptions(frame_width, frame_height, fps, ux_hx_bitrate, ux_init_bitrate, iframe_rate);
  }

  public static int getEncodeQualityLevel() {
    return VideoManager_swigJNI.getEncodeQualityLevel();
  }

  public static void set_UserQualityLevel(int value) {
    VideoManager_swigJNI.set_UserQualityLevel(value);
  }

  public static void set_NetworkType(int value) {
    VideoManager_swigJNI.set_NetworkType(value);
  }

  public static void setLandscape(boolean value) {
    VideoManager_swigJNI.setLandscape(value);
  }

  public static boolean VideoManager_setGlobalReference(Object global_reference) {
    return VideoManager_swigJNI.VideoManager_setGlobalReference(global_reference);
  }

  /**
   * The stream methods from here to setVideoLocalOrientation identify a stream by an int id and
   * pass the native boolean result back untouched.
   */
  public static boolean activateVideoStream(int streamId) {
    return VideoManager_swigJNI.activateVideoStream(streamId);
  }

  public static boolean deactivateVideoStream(int streamId) {
    return VideoManager_swigJNI.deactivateVideoStream(streamId);
  }

  public static boolean pauseVideoStream(int streamId) {
    return VideoManager_swigJNI.pauseVideoStream(streamId);
  }

  public static boolean resumeVideoStream(int streamId) {
    return VideoManager_swigJNI.resumeVideoStream(streamId);
  }

  public static boolean isVideoStreamTxStarted(int streamId) {
    return VideoManager_swigJNI.isVideoStreamTxStarted(streamId);
  }

  public static boolean setVideoLocalOrientation(int streamId, int rotation) {
    return VideoManager_swigJNI.setVideoLocalOrientation(streamId, rotation);
  }

  /**
   * Unlike the stream methods, this takes a call id and returns nothing, so a failure cannot be
   * seen from Java.
   */
  public static void hangupVideoCall(int callId) {
    VideoManager_swigJNI.hangupVideoCall(callId);
  }

  public static void setVideoCaptureParams(int width, int height, int fps) {
    VideoManager_swigJNI.setVideoCaptureParams(width, height, fps);
  }

  public static void setNexus6() {
    VideoManager_swigJNI.setNexus6();
  }

}
