/*
 * Manages a fixed pool of preallocated video frames, reusing the same arrays instead of allocating
 * one per frame. A writer locks an empty frame, fills it and releases it as non-empty, which
 * appends it to a FIFO queue. A reader then locks the oldest queued frame and releases it as
 * empty, which returns it to the pool. Locking and releasing synchronize on the buffer, and a
 * registered observer hears of each matched release. Resizing rebuilds the whole pool.
 */
package com.lanvino.common.controller.cast.video;

import java.util.LinkedList;

public class VideoFrameBuffer {
    public static interface IVideoFrameBufferObserver {
        public void onFrameReleased();
    }

    public static interface IVideoFrameStreamObserver {
        public void onStreamStarted(boolean started);
    }

    /**
     * Each frame owns a byte array of the pool's frame size, an int array with one entry per
     * pixel, and a MemoryOutputStream over that byte array. The private constructor means frames
     * come only from the pool.
     */
    public static class VideoFrame {
        private boolean mLocked = false;
        private boolean mEmpty = true;

        private int mWidth;
        private int mHeight;
        private int mSize;
        private byte[] mFrameData;
        private int[] mFrameDataInt;
        private MemoryOutputStream mStream;

        private VideoFrame(int width, int height, int size) {
            mWidth = width;
            mHeight = height;
            mSize = size;
            mFrameData = new byte[mSize];
            mFrameDataInt = new int[width*height];
            mStream = new MemoryOutputStream(mFrameData);
        }

        public boolean isLocked() {
            return mLocked;
        }

        private void setLocked(boolean locked) {
            mLocked = locked;
        }

        public boolean isEmpty() {
            return mEmpty;
        }

        private void setEmpty(boolean empty) {
            mEmpty = empty;
        }

        public byte[] getFrameData() {
            return mFrameData;
        }

        public int[] getFrameDataInt() {
            return mFrameDataInt;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /**
         * Compares by reference, so only the frame owning this exact array matches, not one with
         * equal contents.
         */
        public boolean match(byte[] data) {
            return data == mFrameData;
        }

        public MemoryOutputStream getMemoryOutputStream() {
            return mStream;
        }
    }

    private VideoFrame[] mFrames;

    /**
     * Filled frames in release order; lockFrame(false) takes from the head.
     */
    private LinkedList<VideoFrame> mFrameBuffer;

    private IVideoFrameBufferObserver mObserver;
    private IVideoFrameStreamObserver mStreamObserver;

    private int mBufferLength;

    private int mFrameWidth;
    private int mFrameHeight;
    private int mFrameSize;

    private boolean mStreamStarted;

    /**
     * Starts with 1x1 frames, so updateFrameSize is needed before frames can hold real video.
     */
    public VideoFrameBuffer(int bufferLength) {
        initBuffer(bufferLength, 1, 1);
    }

    private void initBuffer(int bufferLength, int frameWidth, int frameHeight)
    {
        mBufferLength = bufferLength;
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
        // Allocates 1.5 bytes per pixel using integer division: 640x480 gives 640*480*3/2 = 460800
        // bytes, and the initial 1x1 gives 1.
        mFrameSize = mFrameWidth * mFrameHeight * 3 / 2;
        mFrames = new VideoFrame[mBufferLength];
        for (int i = 0; i < mBufferLength; ++i) {
            mFrames[i] = new VideoFrame(mFrameWidth, mFrameHeight, mFrameSize);
        }
        // A fresh queue drops filled frames from the replaced pool.
        mFrameBuffer = new LinkedList<VideoFrame>();
    }

    /**
     * Locks and returns either an empty frame or, if retrieveEmpty is not set,
     * the oldest buffered non-empty video frame.
     * @param retrieveEmpty - Set to true if an empty video frame is needed
     * @return the locked VideoFrame, or null if none is available
     */
    public synchronized VideoFrame lockFrame(boolean retrieveEmpty) {
        VideoFrame frame = null;
        // Scans the pool in array order and takes the first frame that is both empty and unlocked.
        // If every frame is filled or locked, the result is null.
        if(retrieveEmpty) {
            for (VideoFrame f : mFrames) {
                if(f.isEmpty() && !f.isLocked()) {
                    frame = f;
                    frame.setLocked(true);
                    break;
                }
            }
        } else {
            if(!mFrameBuffer.isEmpty()) {
                // Removing the frame from the queue means the next call gets the following frame
                // rather than this one.
                frame = mFrameBuffer.removeFirst();
                frame.setLocked(true);
            }
        }
        return frame;
    }

    /**
     * Finds the pool frame by array identity. A frame locked before updateFrameSize no longer
     * matches, so the call changes nothing and does not notify the observer.
     */
    public synchronized void releaseFrame(VideoFrame frameToLock, boolean isEmpty) {
        for (VideoFrame f : mFrames) {
            if(f.match(frameToLock.getFrameData())) {
                f.setEmpty(isEmpty);
                f.setLocked(false);
                // Releasing as non-empty queues the frame at the tail for readers; releasing as
                // empty just returns it to the writable pool.
                if(!isEmpty) {
                    mFrameBuffer.addLast(f);
                }
                if (mObserver != null) {
                    // Runs inside the synchronized method, so other lockFrame or releaseFrame
                    // calls wait until the observer returns.
                    mObserver.onFrameReleased();
                }
                break;
            }
        }
    }

    /**
     * Marks every frame free and writable. The queue of filled frames is emptied.
     */
    public synchronized void releaseAndEmptyAllFrames() {
        // Unlike releaseFrame, this does not notify the observer.
        mFrameBuffer.clear();
        for (VideoFrame f : mFrames) {
            f.setEmpty(true);
            f.setLocked(false);
        }
    }

    /**
     * Keeps the pool length but reallocates every frame at the new size, discarding the data in
     * the old frames.
     */
    public synchronized void updateFrameSize(int frameWidth, int frameHeight) {
        initBuffer(mBufferLength, frameWidth, frameHeight);
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    public void setObserver(IVideoFrameBufferObserver observer) {
        mObserver = observer;
    }

    public boolean getStreamStarted() {
        return mStreamStarted;
    }

    /**
     * The flag is set without synchronization. The stream observer, if set, is called on the
     * caller's thread with the new value even when the value did not change.
     */
    public void setStreamStarted(boolean started)
    {
        mStreamStarted = started;
        if (mStreamObserver != null)
        {
            mStreamObserver.onStreamStarted(mStreamStarted);
        }
    }

    public void setStreamObserver(IVideoFrameStreamObserver o)
    {
        mStreamObserver = o;
    }
}
