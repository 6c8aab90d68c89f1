/*
 * Drives a call through the hub while a cast receiver route is selected. It checks both the JSON
 * messages the cast controller sends to the receiver and the video it serves. setUp turns on the
 * feature settings in a first hub and shuts that hub down, so the second hub starts with casting
 * set up, and a front camera is registered first. The single test then follows one call through
 * its start, an incoming message, added video served as JPEG, and hangup, checking each step on
 * the receiver's recorded messages.
 */
package com.lanvino.common.controller.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.testsupport.Hub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import cast.CastReceiver;
import sipstack.SipServer;

/**
 * Casting through the hub's cast controller to the stand-in receiver device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastCtrlTest {
	private Context mContext;
	private Hub mHub;

	@Before
	public void setUp() throws Throwable {
		// Registers camera 0 as front-facing with ShadowCamera, so the camera lookups find a
		// camera.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		// the cast controller is set up when the hub starts with the feature on
		mContext = RuntimeEnvironment.getApplication();
		Hub setup = new Hub(mContext);
		setup.settings.set(ESetting.FeatureChromecast, true);
		setup.settings.set(ESetting.VideoEnabled, true);
		setup.settings.set(ESetting.ImPresence, true);
		// The settings stay stored after this shutdown, so the hub built next reads them when it
		// starts.
		setup.controller.shutDown();
		mHub = new Hub(mContext);
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		CastReceiver.reset();
	}

	/** The last message of the receiver with this action. */
	private static JSONObject last(CastReceiver tv, String action) throws Exception {
		// Keeps the last message whose "action" field matches and asserts that one exists. Every
		// message must be JSON with an "action" string; otherwise JSONObject or getString throws.
		JSONObject found = null;
		for (String message : tv.messages()) {
			JSONObject json = new JSONObject(message);
			if (json.getString("action").equals(action))
				found = json;
		}
		assertTrue(action + " in " + tv.messages(), found != null);
		return found;
	}

	@Test
	public void aSelectedReceiverShowsTheCallItsMessagesAndItsVideo() throws Exception {
		CastReceiver tv = new CastReceiver("tv-1", "Living room", "YOUR_CAST_APP_ID", "Call screen");
		MediaRouter.RouteInfo route = tv.appear(mContext);
		mHub.registeredAccount("Work", "alice");
		// Selecting the route starts the receiver app once the looper is idled.
		MediaRouter.getInstance(mContext).selectRoute(route);
		Hub.idle();
		assertTrue(tv.isRunning());

		IPhoneCtrlEvents phone = mHub.controller.getPhoneCtrl().getEvents();
		assertTrue(phone.call("bob", "Work"));
		Hub.idle();
		CallData call = phone.getCallListCopy().get(0);
		SipServer.answer(call.getCallId());
		Hub.idle();
		JSONObject startCall = last(tv, "start_call");
		assertTrue(startCall.toString(), startCall.getString("name").contains("bob"));
		assertEquals("203.0.113.10", startCall.getString("local_ip"));

		SipServer.message("sip:bob@" + Hub.DOMAIN, "Work", "see you on the big screen", "IM");
		Hub.idle();
		// The first entry of the "data" array in the latest "messages" message.
		JSONObject shown = last(tv, "messages").getJSONArray("data").getJSONObject(0);
		assertEquals("see you on the big screen", shown.getString("message_text"));
		assertEquals("incoming", shown.getString("message_direction"));

		assertTrue(mHub.controller.getVideoCtrl().getEvents().addVideo(call.getCallId()));
		// the stream is announced once the frame server listens, on another thread
		long deadline = System.currentTimeMillis() + 5000;
		while (!tv.messages().toString().contains("start_video") && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		String url = last(tv, "start_video").getString("video_url");
		assertTrue(url, url.endsWith(":8080"));
		ExecutorService receiver = Executors.newSingleThreadExecutor();
		try {
			// Reading blocks until a frame is served, so it runs on its own thread and is started
			// before the frame is filled.
			Future<byte[]> served = receiver.submit(() -> CastReceiver.readVideoFrame(url, "127.0.0.1"));
			// the video renderer puts the remote picture in the cast controller's frame buffer
			VideoFrameBuffer buffer = mHub.controller.getCastCtrl().getEvents().getVideoFrameBuffer();
			// Fills a 160x120 frame with blue and releases it. The served JPEG's centre pixel at
			// (80, 60) must have blue 255 within 8, which allows for lossy compression.
			buffer.updateFrameSize(160, 120);
			VideoFrameBuffer.VideoFrame frame = buffer.lockFrame(true);
			Arrays.fill(frame.getFrameDataInt(), Color.BLUE);
			buffer.releaseFrame(frame, false);
			byte[] jpeg = served.get(5, TimeUnit.SECONDS);
			Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			assertEquals(255, Color.blue(picture.getPixel(80, 60)), 8);
		} finally {
			receiver.shutdownNow();
		}

		phone.hangup(call.getCallId());
		Hub.idle();
		List<String> sent = tv.messages();
		// After hangup, the second-to-last message must be stop_call.
		assertTrue(sent.toString(), sent.get(sent.size() - 2).contains("stop_call"));
		// the receiver stops showing the hung up call's video
		assertTrue(sent.toString(), sent.get(sent.size() - 1).contains("stop_video"));
	}
}
