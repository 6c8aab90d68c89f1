/*
 * Tests VideoFrameStreamer on its own. started builds a streamer of 160x120 frames on port 8080
 * whose start callback sets ready[0] once it listens. Frames are written into its VideoFrameBuffer
 * through lockFrame and releaseFrame. A receiver thread reads one frame over HTTP, and the test
 * decodes the JPEG it returns. fill retries lockFrame because no frame may be free while the
 * streamer still holds frames waiting to be sent.
 */
package com.lanvino.common.controller.cast.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import cast.CastReceiver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFrameStreamerTest {

	@Test
	public void framesAreServedAsJpegToTheReceiver() throws Exception {
		// A one-element array so that the lambda passed in started can set the flag.
		final boolean[] ready = new boolean[1];
		VideoFrameStreamer streamer = started(ready);
		VideoFrameBuffer buffer = streamer.getVideoFrameBuffer();
		ExecutorService receiver = Executors.newSingleThreadExecutor();
		try {
			// Gives the callback up to 50 passes of 100 ms of looper time. Nothing is asserted
			// here, so the test goes on even if the callback never runs.
			for (int i = 0; i < 50 && !ready[0]; i++)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Runs on the executor because the read blocks until a frame arrives.
			Future<byte[]> served = receiver.submit(() -> CastReceiver.readVideoFrame("http://192.0.2.1:8080", "127.0.0.1"));

			fill(buffer, Color.RED);

			byte[] jpeg = served.get(5, TimeUnit.SECONDS);
			Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// Width and height are compared as one "WxH" string, so a failure shows both values.
			assertEquals(160 + "x" + 120, picture.getWidth() + "x" + picture.getHeight());
			// The tolerance of 8 allows for JPEG loss in the pure red fill.
			assertEquals(255, Color.red(picture.getPixel(80, 60)), 8);
		} finally {
			streamer.stop();
			receiver.shutdownNow();
		}
	}

	@Test
	public void twoFramesMadeBeforeTheStreamTakesOneLeaveAFrameToFill() throws Exception {
		VideoFrameStreamer streamer = started(new boolean[1]);
		VideoFrameBuffer buffer = streamer.getVideoFrameBuffer();
		try {
			// no receiver yet, so the second frame replaces the first one waiting to be sent
			fill(buffer, Color.RED);
			fill(buffer, Color.GREEN);
			// The third fill must still find a free frame within fill's 5 s; otherwise the
			// assertNotNull in fill fails.
			fill(buffer, Color.BLUE);
		} finally {
			streamer.stop();
		}
	}

	@Test
	public void aReceiverThatLeavesAndComesBackStillGetsFrames() throws Exception {
		final boolean[] ready = new boolean[1];
		VideoFrameStreamer streamer = started(ready);
		VideoFrameBuffer buffer = streamer.getVideoFrameBuffer();
		ExecutorService receiver = Executors.newSingleThreadExecutor();
		try {
			for (int i = 0; i < 3; i++) {
				// Waits up to 5 s for the streamer to listen. Each pass advances the looper by 100
				// ms and sleeps 10 ms, and the assertion below checks that it did listen.
				for (long deadline = System.currentTimeMillis() + 5000; !ready[0] && System.currentTimeMillis() < deadline; Thread.sleep(10))
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				assertTrue("the stream listens", ready[0]);
				Future<byte[]> served = receiver.submit(() -> CastReceiver.readVideoFrame("http://192.0.2.1:8080", "127.0.0.1"));
				fill(buffer, Color.RED);
				served.get(5, TimeUnit.SECONDS);
				// Gives the streamer a second of looper time after the frame is served, then
				// clears the flag so the next pass waits for it to listen again.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				ready[0] = false;
				// the receiver has left: sending this frame fails and the stream listens again
				fill(buffer, Color.GREEN);
			}
		} finally {
			streamer.stop();
			receiver.shutdownNow();
		}
	}

	/** A streamer of 160x120 frames on port 8080, started; ready[0] turns true once it listens. */
	private static VideoFrameStreamer started(boolean[] ready) {
		VideoFrameStreamer streamer = new VideoFrameStreamer(8080, 50);
		streamer.getVideoFrameBuffer().updateFrameSize(160, 120);
		streamer.start(() -> ready[0] = true);
		return streamer;
	}

	/** Fills a free frame of buffer with color and hands it on, waiting up to 5 s for a free one. */
	private static void fill(VideoFrameBuffer buffer, int color) throws InterruptedException {
		VideoFrameBuffer.VideoFrame frame = buffer.lockFrame(true);
		// Retries every 10 ms until a frame is free or 5 s have passed.
		for (long deadline = System.currentTimeMillis() + 5000; frame == null && System.currentTimeMillis() < deadline; frame = buffer.lockFrame(true))
			Thread.sleep(10);
		assertNotNull("no free frame to fill", frame);
		Arrays.fill(frame.getFrameDataInt(), color);
		buffer.releaseFrame(frame, false);
	}
}
