package com.solmetro.gd.ndkproxy.file;

import java.io.FileNotFoundException;

/**
 * Writes a file of the secure container.
 */
public final class FileOutputStreamImpl extends java.io.FileOutputStream {

    public FileOutputStreamImpl(String path, boolean append) throws FileNotFoundException {
        super(GDFileSystemImpl.getAbsoluteEncryptedPath(path), append);
    }
}
