/*
 * Serves frames from a VideoFrameBuffer to one HTTP client at a time as an MJPEG
 * (multipart/x-mixed-replace) stream. Whenever the buffer reports a released frame,
 * onFrameReleased locks the next filled frame and posts it, with an elapsedRealtime timestamp, to
 * a HandlerThread. That thread JPEG-encodes the frame into the frame's own MemoryOutputStream. The
 * encoded frame is handed to a separate stream thread through a two-slot array guarded by
 * mStreamLock; that thread writes it to the socket and releases it back to the buffer. start() and
 * stop() must alternate, since each throws IllegalStateException when called twice in a row, and
 * while running a lost connection makes the stream thread listen again.
 */
package com.lanvino.common.controller.cast.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer.VideoFrame;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class VideoFrameStreamer implements VideoFrameBuffer.IVideoFrameBufferObserver {
    /**
     * Static, so one listening socket is shared by every instance; stream() closes any socket left
     * here before binding a new one to mPort.
     */
    private static ServerSocket serverSocket = null;

    /**
     * Called on the thread that constructed the streamer, once the stream thread has begun
     * listening for a client.
     */
    public interface IVideoStreamReadyObserver {
        void onVideoStreamReady();
    }

    /**
     * mLock guards the transitions of mRunning in start() and stop(); the stream thread and
     * sendVideoFrame() read mRunning to decide whether to keep working.
     */
    private final Object mLock = new Object();
    private boolean mRunning = false;

    private final int mPort;
    private final int mJpegQuality;

    private VideoFrameBuffer mFrameBuffer;
    private Looper mProcessVideoFrameLooper = null;
    private Handler mProcessVideoFrameHandler = null;
    private HandlerThread mProcessVideoFrameThread = null;

    /**
     * Hand-off between the encoding thread and the stream thread: the producer writes the slot at
     * mStreamFrameIdx, and the consumer takes that slot and flips the index, so the frame still
     * being sent sits in the other slot and is never released by the producer. mStreamNewFrame is
     * true while the slot at the index holds a frame not yet taken.
     */
    private VideoFrameBuffer.VideoFrame[] mStreamFrames = new VideoFrameBuffer.VideoFrame[2];
    private long[] mStreamTimestamps = new long[2];
    private int mStreamFrameIdx = 0;
    private final Object mStreamLock = new Object();
    private boolean mStreamNewFrame = false;
    private Thread mStreamThread = null;

    /**
     * Created with no Looper argument, so it posts to the constructing thread's Looper, which must
     * exist when the constructor runs.
     */
    private Handler mMainThreadHandler;
    IVideoStreamReadyObserver mStreamReadyObserver = null;

    public VideoFrameStreamer(int port, int jpegQuality) {
        mPort = port;
        mJpegQuality = jpegQuality;

        // Registering as observer makes each frame release in the buffer call onFrameReleased(),
        // which drives the whole encode and send path.
        mFrameBuffer = new VideoFrameBuffer(2);
        mFrameBuffer.setObserver(this);

        mMainThreadHandler = new Handler();
    }

    public VideoFrameBuffer getVideoFrameBuffer() {
        return mFrameBuffer;
    }

    /**
     * The encode thread, its handler and the stream thread are created before the buffer is
     * emptied and marked started, so mProcessVideoFrameHandler is already set when
     * sendVideoFrame() may use it.
     */
    public void start(IVideoStreamReadyObserver streamReadyObserver) {
        Log.d("VideoFrameStreamer", "1234 start");
        synchronized (mLock) {
            if (mRunning)
                throw new IllegalStateException("VideoFrameStreamer is already running");
            mRunning = true;
        }

        mStreamReadyObserver = streamReadyObserver;

        mProcessVideoFrameThread = new HandlerThread(VideoFrameStreamer.class.getSimpleName(), -1);
        // Daemon, so this thread does not by itself keep the JVM alive.
        mProcessVideoFrameThread.setDaemon(true);
        mProcessVideoFrameThread.start();
        mProcessVideoFrameLooper = mProcessVideoFrameThread.getLooper();
        mProcessVideoFrameHandler = new ProcessVideoFrameHandler(mProcessVideoFrameLooper);

        mStreamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                streamThreadWorkerRun();
            }
        });
        mStreamThread.start();

        mFrameBuffer.releaseAndEmptyAllFrames();
        mFrameBuffer.setStreamStarted(true);
    }

    /**
     * The interrupt wakes the stream thread from mStreamLock.wait(); if it is blocked in accept()
     * instead, it sees mRunning false on the next one-second timeout. Quitting the looper drops
     * any frames still queued for encoding.
     */
    public void stop() {
        Log.d("VideoFrameStreamer", "1234 stop");
        synchronized (mLock) {
            if (!mRunning)
                throw new IllegalStateException("VideoFrameStreamer is already stopped");
            mRunning = false;
            mStreamThread.interrupt();
        }

        mFrameBuffer.setStreamStarted(false);

        mStreamReadyObserver = null;
        mProcessVideoFrameLooper.quit();
    }

    /**
     * Runs on whatever thread calls onFrameReleased(); when lockFrame(false) returns null nothing
     * is posted and no frame is taken from the buffer.
     */
    private void sendVideoFrame() {
        if (mRunning) {
            VideoFrame frame = mFrameBuffer.lockFrame(false);
            if (frame != null) {
                // Milliseconds since boot, taken before encoding and sent to the client as the
                // X-Timestamp header.
                Long timestamp = SystemClock.elapsedRealtime();
                final Message message = mProcessVideoFrameHandler.obtainMessage();
                message.what = 0;
                message.obj = new Object[]{frame, timestamp};
                message.sendToTarget();
            }
        }
    }

    private final class ProcessVideoFrameHandler extends Handler {
        private ProcessVideoFrameHandler(final Looper looper) {
            super(looper);
        }

        public void handleMessage(final Message message) {

            final Object[] obj = (Object[]) message.obj;

            // sendVideoFrame() posts only what == 0, with obj holding the frame and its Long
            // timestamp in that order.
            switch (message.what) {
                case 0:
                    processVideoFrame((VideoFrame) obj[0], (Long) obj[1]);
                    break;

                default:
                    throw new IllegalArgumentException("ProcessVideoFrameHandler: Unknown message");
            }
        }
    }

    @Override
    public void onFrameReleased() {
        // call processVideoFrame() in a handler
        sendVideoFrame();
    }

    /**
     * Wraps the frame's int pixel data in an ARGB_8888 Bitmap of the frame's size and compresses
     * it at mJpegQuality into the frame's MemoryOutputStream, rewound to 0 first so the JPEG
     * overwrites earlier output and its length is counted from zero.
     */
    private void processVideoFrame(VideoFrame frame, long timestamp) {
        final Bitmap bitmap = Bitmap.createBitmap(frame.getFrameDataInt(), frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);

        MemoryOutputStream mos = frame.getMemoryOutputStream();
        mos.seek(0);
        bitmap.compress(Bitmap.CompressFormat.JPEG, mJpegQuality, mos);

        streamVideoFrame(frame, timestamp);
    }

    /**
     * If the previous frame was never taken by the stream thread, it is released unsent and
     * replaced, so a slow client receives the latest frame rather than a backlog. Example: frames
     * A and B are encoded while an earlier frame is still being written; A is stored, then
     * released when B arrives, and only B is sent next.
     */
    private void streamVideoFrame(VideoFrame frame, long timestamp) {
        synchronized (mStreamLock) {
            if (mStreamNewFrame)
                mFrameBuffer.releaseFrame(mStreamFrames[mStreamFrameIdx], true);
            mStreamFrames[mStreamFrameIdx] = frame;
            mStreamTimestamps[mStreamFrameIdx] = timestamp;
            mStreamNewFrame = true;
            mStreamLock.notify();
        }
    }

    /**
     * Each IOException, such as a bind failure, a client disconnect or a write error, ends one
     * connection; the loop then binds and listens again until stop() clears mRunning.
     */
    private void streamThreadWorkerRun() {
        while (mRunning) {
            try {
                stream();
            } catch (IOException e) {
                Log.e("VideoFrameStreamer", "Exception while streaming: " + e.toString());
            }
        }
    }

    private void stream() throws IOException {
        DataOutputStream outStream = null;
        Socket socket = null;

        // Frees the port held by a socket left from an earlier run or another instance before
        // binding anew.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e("VideoFrameStreamer", "Error closing server socket: " + e.toString());
            }
        }
        serverSocket = null;
        try {
            serverSocket = new ServerSocket(mPort);
            // accept() times out every second so that a stop() call
            // (mRunning set to false) is noticed while waiting for a connection
            serverSocket.setSoTimeout(1000);

            // accept() either returns a socket or throws SocketTimeoutException after one second;
            // on timeout socket stays null and the loop retries.
            while (true) {
                try {
                    // Notify the observer shortly after starting to listen
                    mMainThreadHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (mStreamReadyObserver != null)
                                mStreamReadyObserver.onVideoStreamReady();
                        }
                    }, 50);
                    socket = serverSocket.accept();
                    Log.i("VideoFrameStreamer","123456 Connection accepted!");
                } catch (SocketTimeoutException e) {
                    if (!mRunning)
                        return;
                }
                if (socket != null) {
                    break;
                }
            }

            // don't accept further connections
            serverSocket.close();
            serverSocket = null;

            outStream = new DataOutputStream(socket.getOutputStream());

            // The response header opens a multipart/x-mixed-replace body and ends with the first
            // boundary line, so each frame after it needs only its own part headers, data and
            // closing boundary.
            outStream.writeBytes("HTTP/1.0 200 OK\r\n"
                    + "Server: Peepers\r\n"
                    + "Connection: close\r\n"
                    + "Max-Age: 0\r\n"
                    + "Expires: 0\r\n"
                    + "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n"
                    + "Pragma: no-cache\r\n"
                    + "Access-Control-Allow-Origin:*\r\n"
                    + "Content-Type: multipart/x-mixed-replace; "
                    + "boundary=--gc0p4Jq0M2Yt08jU534c0p--\r\n"
                    + "\r\n"
                    + "--gc0p4Jq0M2Yt08jU534c0p--\r\n");
            outStream.flush();

            while (mRunning) {
                VideoFrame frame;
                byte[] frameData;
                int frameLength;
                long timestamp;

                synchronized (mStreamLock) {
                    // An interrupt from stop() returns out of stream(); the finally block closes
                    // the socket and the worker loop then sees mRunning false.
                    while (!mStreamNewFrame) {
                        try {
                            mStreamLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    // frameLength is the length reported by the frame's MemoryOutputStream after
                    // encoding; only that many bytes of getFrameData() are sent.
                    frame = mStreamFrames[mStreamFrameIdx];
                    frameData = frame.getFrameData();
                    frameLength = frame.getMemoryOutputStream().getLength();
                    timestamp = mStreamTimestamps[mStreamFrameIdx];

                    // Flips to the other slot so the producer's next frame cannot overwrite or
                    // release the one about to be sent.
                    mStreamFrameIdx = (mStreamFrameIdx == 0) ? 1 : 0;
                    mStreamNewFrame = false;
                }

                try {
                    outStream.writeBytes("Content-type: image/jpeg\r\n"
                            + "Content-Length: "
                            + frameLength
                            + "\r\n"
                            + "X-Timestamp:"
                            + timestamp
                            + "\r\n"
                            + "\r\n");

                    outStream.write(frameData, 0, frameLength);
                    outStream.writeBytes("\r\n--gc0p4Jq0M2Yt08jU534c0p--\r\n");
                    outStream.flush();
                } finally {
                    // Runs even when a write throws, so the frame returns to the buffer before the
                    // IOException ends the connection.
                    mFrameBuffer.releaseFrame(frame, true);
                }
            }
        } finally {
            // serverSocket is still non-null here only when stream() ended before a client was
            // accepted, such as on a timeout after stop().
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.e("VideoFrameStreamer", "Error closing stream: " + e.toString());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("VideoFrameStreamer", "Error closing socket: " + e.toString());
                }
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    Log.e("VideoFrameStreamer", "Error closing server socket: " + e.toString());
                }
            }
        }
    }
}
