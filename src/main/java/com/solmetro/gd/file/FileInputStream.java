package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.GDActivitySupport;
import com.solmetro.gd.ndkproxy.file.FileInputStreamImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FileInputStream obtains input bytes from a file in a file system. What
 * files are available depends on the host environment.
 * <p>
 * FileInputStream is meant for reading streams of raw bytes such as image data.
 * For reading streams of characters, consider using <code>FileReader</code>.
 * <p>
 */
public class FileInputStream extends InputStream {

    /**
     * Only the String constructor sets this, and that constructor throws before assigning when the
     * container is wiped. A constructed stream therefore always holds a delegate. The per-call
     * isWiped checks handle a wipe that happens after the stream was opened.
     */
    private FileInputStreamImpl impl = null;

    /**
     * Constructor for GD file input stream.
     * 
     * @param file the file to open
     */
    public FileInputStream(java.io.File file) throws FileNotFoundException {
        // Any java.io.File is accepted, but only its getPath() is used. A null file throws
        // NullPointerException.
        this(file.getPath());
    }

    /**
     * Constructor for GD file input stream.
     * 
     * @param path the path of file to open
     */
    public FileInputStream(String path) throws FileNotFoundException {
        // The wiped case uses FileNotFoundException because it is the only checked exception the
        // constructor declares.
        if (GDActivitySupport.isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }
        this.impl = new FileInputStreamImpl(path);
    }

    /**
     * Returns an estimated number of bytes that can be read or skipped without blocking.
     * For file input streams this is the unread portion of the file.
     * 
     * @return the number of bytes available
     */
    @Override
    public int available() throws IOException {
        // Throwing instead of returning 0 keeps a wipe distinct from a stream with nothing left to
        // read.
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            return this.impl.available();
        } else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Close file
     */
    @Override
    public void close() throws IOException {
        // Close also throws once the container is wiped. A close in a finally block or
        // try-with-resources can raise this IOException even after earlier reads succeeded.
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            this.impl.close();
        } else {
            if (this.impl != null) {
                this.impl.close();
            }
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Marks the current position in input file
     *
     * @param readlimit value is ignored
     */
    @Override
    public void mark(int readlimit) {
        // Mark cannot throw, so after a wipe it does nothing. The later reset then throws.
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            this.impl.mark();
        }
    }

    /**
     * Tests if this stream supports mark/reset.
     * 
     * @return whether mark/reset is supported; <code>true</code> if the
     *         container has been wiped
     */
    @Override
    public boolean markSupported() {
        return (this.impl != null && !GDActivitySupport.isWiped()) ? this.impl.markSupported() : true;
    }

    /**
     * Reads a byte of data from this input stream. This method blocks if no input 
     * is yet available.
     * 
     * @return the next byte of data, or <code>-1</code> if the end of the
     *         file is reached.
     */
    @Override
    public int read() throws IOException {
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            return this.impl.read();
        } else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Reads up to the buffer size number of bytes from this FileInputStream.
     * Reads into the provided byte buffer.
     * 
     * @param buffer the buffer into which to place the characters read
     * @return the number of bytes actually read or <code>-1</code> if the 
     *         end of the stream has been reached
     * @exception IOException An I/O error occurred.
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            return this.impl.read(buffer);
        } else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Reads up to <code>length</code> number of bytes from this 
     * FileInputStream, using supplied buffer  
     * Reads into the provided byte buffer, at <code>offset</code> and 
     * for the length <code>length</code>
     * 
     * @param buffer the byte buffer in which to store the characters read
     * @param offset the offset in the provided buffer from which to store 
     *               the characters read
     * @param length the number of characters to read
     * @return the number of characters actually read or <code>-1</code> if the 
     *         end of the stream has been reached
     * @exception IOException An I/O error occurred.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            return this.impl.read(buffer, offset, length);
        } else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Moves cursor to the marked position.
     * 
     * @exception IOException if the container has been wiped or an I/O error occurred.
     */
    @Override
    public void reset() throws IOException {
        // A reset after a wipe throws even if mark was called earlier while the container was
        // intact.
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            this.impl.reset();
        } else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Skips bytes in the input stream.
     * 
     * @param  bytes
     *         the number of bytes to skip
     *         
     * @return  the actual number of bytes skipped.
     * 
     * @exception  IOException
     *             If an I/O error occurs
     */
    @Override
    public long skip(long bytes) throws IOException {
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            return this.impl.skip(bytes);
        } else {
            throw new IOException("container has been wiped");
        }
    }
}
