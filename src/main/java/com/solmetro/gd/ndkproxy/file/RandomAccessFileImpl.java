package com.solmetro.gd.ndkproxy.file;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads and writes a file of the secure container at any position.
 */
public final class RandomAccessFileImpl extends java.io.RandomAccessFile {

    public RandomAccessFileImpl(String path) throws FileNotFoundException {
        super(GDFileSystemImpl.getAbsoluteEncryptedPath(path), "rw");
    }

    /** A failure to close is dropped, as the caller declares none. */
    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            // nothing more can be done with the file
        }
    }
}
