package com.lanvino.common.controller.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import sipstack.SipServer;

@RunWith(RobolectricTestRunner.class)
public class VideoControllerTest {
	private Hub mHub;
	private IPhoneCtrlEvents mPhone;

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
	}

	/**
	 * Camera info must be added before the Hub is built, since the program checks for cameras when
	 * it starts.
	 */
	private void start(boolean withCamera) {
		if (withCamera) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(0, info);
		}
		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHub.registeredAccount("Work", "alice");
		mPhone = mHub.controller.getPhoneCtrl().getEvents();
	}

	/**
	 * Idles after dialing so the call appears in the call list, then idles again after the
	 * server's answer so the call is connected before video is tried.
	 */
	private CallData connectedCall() {
		assertTrue(mPhone.call("bob", "Work"));
		Hub.idle();
		CallData call = mPhone.getCallListCopy().get(0);
		SipServer.answer(call.getCallId());
		Hub.idle();
		return call;
	}

	@Test
	public void aVideoCallStartsAndStops() {
		start(true);
		mHub.settings.set(ESetting.VideoEnabled, true);
		CallData call = connectedCall();
		IVideoCtrlEvents video = mHub.controller.getVideoCtrl().getEvents();

		assertTrue(video.addVideo(call.getCallId()));
		Hub.idle();
		assertEquals(CallData.EVideoState.Started, call.getVideoData().getState());
		assertTrue(video.isVideoTransmitStarted(call.getCallId()));

		assertTrue(video.removeVideo(call.getCallId()));
		Hub.idle();
		assertEquals(CallData.EVideoState.Stopped, call.getVideoData().getState());
	}

	@Test
	public void turningVideoOffStopsTheVideoOfOngoingCalls() {
		start(true);
		mHub.settings.set(ESetting.VideoEnabled, true);
		CallData call = connectedCall();
		mHub.controller.getVideoCtrl().getEvents().addVideo(call.getCallId());
		Hub.idle();

		mHub.settings.set(ESetting.VideoEnabled, false);
		Hub.idle();
		assertEquals(CallData.EVideoState.Stopped, call.getVideoData().getState());
		// With the setting off, adding video is refused.
		assertFalse(mHub.controller.getVideoCtrl().getEvents().addVideo(call.getCallId()));
	}

	@Test
	public void aDeviceWithoutACameraHasVideoTurnedOffAtStart() throws Throwable {
		start(true);
		mHub.settings.set(ESetting.VideoEnabled, true);
		// The first start stores VideoEnabled true in the preferences, which the second start
		// below reads.
		mHub.controller.shutDown();

		ShadowCamera.clearCameraInfo();
		start(false);
		// The restart finds no camera, so it turns the stored true setting off.
		assertFalse(mHub.settings.getBool(ESetting.VideoEnabled));
	}
}
