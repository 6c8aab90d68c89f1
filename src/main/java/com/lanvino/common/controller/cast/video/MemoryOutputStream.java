package com.lanvino.common.controller.cast.video;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a fixed byte array (a video frame's data), from the position last sought; the
 * length is how far it has written. Writing past the end of the array fails.
 */
public class MemoryOutputStream extends OutputStream {
	private final byte[] mBuffer;
	private int mPosition;

	public MemoryOutputStream(byte[] buffer) {
		mBuffer = buffer;
	}

	public void seek(int position) {
		mPosition = position;
	}

	public int getLength() {
		return mPosition;
	}

	@Override
	public void write(int b) throws IOException {
		if (mPosition >= mBuffer.length)
			throw new IOException("frame buffer full");
		mBuffer[mPosition++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (mPosition + len > mBuffer.length)
			throw new IOException("frame buffer full");
		System.arraycopy(b, off, mBuffer, mPosition, len);
		mPosition += len;
	}
}
