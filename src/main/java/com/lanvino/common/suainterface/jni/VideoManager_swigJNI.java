/*
 * Static native switches for video: capture and encoding settings, camera swap, orientation, and
 * per-stream activate, deactivate, pause, resume and hang-up calls that take an int, most of which
 * return a boolean.
 */
package com.lanvino.common.suainterface.jni;

/**
 * Native entry points behind VideoManager_swig, one per wrapper method, in the wrapper's argument
 * order. The native library must be loaded before any method here is used.
 */
public class VideoManager_swigJNI {
  /**
   * Takes a plain Object, so the compiler does not check which object native code receives; the
   * same holds for VideoManager_setGlobalReference.
   */
  public final static native void setClassReference(Object jarg1);
  public final static native void SetGl20Supported(int jarg1);
  public final static native boolean swapVideoCamera(int jarg1);
  public final static native boolean isSwapVideoCameraSupported();
  public final static native void setVideoEnable(boolean jarg1);
  public final static native void setSlowDevice(boolean jarg1);
  /**
   * Six ints with no names on this side; their order must match the native method, because
   * swapping two of them still compiles and shows only at run time.
   */
  public final static native void setVideoOptions(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6);
  public final static native int getEncodeQualityLevel();
  public final static native void set_UserQualityLevel(int jarg1);
  public final static native void set_NetworkType(int jarg1);
  public final static native void setLandscape(boolean jarg1);
  public final static native boolean VideoManager_setGlobalReference(Object jarg1);
  public final static native boolean activateVideoStream(int jarg1);
  public final static native boolean deactivateVideoStream(int jarg1);
  public final static native boolean pauseVideoStream(int jarg1);
  public final static native boolean resumeVideoStream(int jarg1);
  public final static native boolean isVideoStreamTxStarted(int jarg1);
  public final static native boolean setVideoLocalOrientation(int jarg1, int jarg2);
  public final static native void hangupVideoCall(int jarg1);
  public final static native void setVideoCaptureParams(int jarg1, int jarg2, int jarg3);
  public final static native void setNexus6();
}
