/*
 * Runs no native video engine, unlike the generated JNI class: each call's video flags, camera and
 * orientation are kept as Java fields of SipStack, and the VideoManager callbacks are delivered
 * directly. Stream operations other than activation act only on calls whose video is already
 * active.
 */
package sipstack;

import com.lanvino.common.suainterface.jni.VideoManager_swigJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native video engine (not the real one): a Robolectric shadow of
 * VideoManager_swigJNI keeping each call's video stream in SipStack and answering through
 * VideoManager's callbacks. The far end sends back video of the size being captured.
 */
@Implements(value = VideoManager_swigJNI.class, isInAndroidSdk = false)
public class ShadowVideoManager_swigJNI {
    static final String VIDEO = "VideoManager";

    @Implementation
    protected static void setClassReference(Object ref) {
        ShadowSipMain_swigJNI.ref("CameraRecorder", ref);
    }

    @Implementation
    protected static void SetGl20Supported(int type) {
        SipStack.set("SetGl20Supported", type);
    }

    @Implementation
    protected static boolean swapVideoCamera(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = active(callId);
            if (c != null) {
                c.camera ^= 1;
            }
            return c != null;
        }
    }

    /** The stand-in device has a front and a back camera. */
    @Implementation
    protected static boolean isSwapVideoCameraSupported() {
        return true;
    }

    @Implementation
    protected static void setVideoEnable(boolean enable) {
        synchronized (SipStack.class) {
            SipStack.videoEnabled = enable;
        }
    }

    @Implementation
    protected static void setSlowDevice(boolean slow) {
        SipStack.set("setSlowDevice", slow);
    }

    @Implementation
    protected static void setVideoOptions(int a, int b, int c, int d, int e, int f) {
        SipStack.set("setVideoOptions", a, b, c, d, e, f);
    }

    /** The user's level while some network is up, 0 without one. */
    @Implementation
    protected static int getEncodeQualityLevel() {
        synchronized (SipStack.class) {
            return SipStack.networkType == 0 ? 0 : SipStack.userVideoLevel;
        }
    }

    @Implementation
    protected static void set_UserQualityLevel(int level) {
        synchronized (SipStack.class) {
            SipStack.userVideoLevel = level;
        }
    }

    @Implementation
    protected static void set_NetworkType(int type) {
        synchronized (SipStack.class) {
            SipStack.networkType = type;
        }
    }

    @Implementation
    protected static void setLandscape(boolean landscape) {
        SipStack.set("setLandscape", landscape);
    }

    @Implementation
    protected static boolean VideoManager_setGlobalReference(Object ref) {
        return ShadowSipMain_swigJNI.ref(VIDEO, ref);
    }

    @Implementation
    protected static boolean activateVideoStream(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = SipStack.confirmed(callId);
            if (c == null || !SipStack.videoEnabled || c.videoActive) {
                return false;
            }
            c.video = c.videoActive = c.videoTx = true;
            int[] size = SipStack.capture;
            SipStack.deliver(VIDEO, "OnVideoStart", "(IIIII)V", callId, getEncodeQualityLevel(), size[0], size[1], size[2]);
            return true;
        }
    }

    @Implementation
    protected static boolean deactivateVideoStream(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = active(callId);
            if (c == null) {
                return false;
            }
            c.videoActive = c.videoTx = false;
            SipStack.deliver(VIDEO, "OnVideoExit", "(IZ)V", callId, false);
            return true;
        }
    }

    @Implementation
    protected static boolean pauseVideoStream(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = active(callId);
            if (c == null || !c.videoTx) {
                return false;
            }
            c.videoTx = false;
            SipStack.deliver(VIDEO, "OnCaptureStop", "(I)V", callId);
            return true;
        }
    }

    @Implementation
    protected static boolean resumeVideoStream(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = active(callId);
            if (c == null || c.videoTx) {
                return false;
            }
            c.videoTx = true;
            SipStack.deliver(VIDEO, "OnCaptureStart", "(II)V", getEncodeQualityLevel(), callId);
            return true;
        }
    }

    @Implementation
    protected static boolean isVideoStreamTxStarted(int callId) {
        synchronized (SipStack.class) {
            SipStack.Call c = active(callId);
            return c != null && c.videoTx;
        }
    }

    @Implementation
    protected static boolean setVideoLocalOrientation(int callId, int rotation) {
        synchronized (SipStack.class) {
            SipStack.Call c = active(callId);
            if (c != null) {
                c.orientation = rotation;
            }
            return c != null;
        }
    }

    @Implementation
    protected static void hangupVideoCall(int callId) {
        deactivateVideoStream(callId);
    }

    @Implementation
    protected static void setVideoCaptureParams(int width, int height, int fps) {
        synchronized (SipStack.class) {
            SipStack.capture = new int[] {width, height, fps};
        }
    }

    @Implementation
    protected static void setNexus6() {
        SipStack.set("setNexus6");
    }

    private static SipStack.Call active(int callId) {
        SipStack.Call c = SipStack.call(callId);
        return c != null && c.videoActive ? c : null;
    }
}
