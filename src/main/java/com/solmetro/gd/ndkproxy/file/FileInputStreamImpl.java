package com.solmetro.gd.ndkproxy.file;

import java.io.FileNotFoundException;

/**
 * Reads a file of the secure container. Marking is not supported, so mark() does nothing.
 */
public final class FileInputStreamImpl extends java.io.FileInputStream {

    public FileInputStreamImpl(String path) throws FileNotFoundException {
        super(GDFileSystemImpl.getAbsoluteEncryptedPath(path));
    }

    public void mark() {
    }
}
