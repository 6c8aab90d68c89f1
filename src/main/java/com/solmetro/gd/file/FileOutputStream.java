package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.GDActivitySupport;
import com.solmetro.gd.ndkproxy.file.FileOutputStreamImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file output stream is an output stream for writing data to a File.
 * What files are available depends on the host environment.
 * <p>
 * FileOutputStream is meant for writing streams of raw bytes such as image
 * data. For writing streams of characters, consider using <code>FileWriter</code>.
 * <p>
 */
public class FileOutputStream extends OutputStream {

    /**
     * As in FileInputStream, the constructors throw before assigning when the container is wiped,
     * so a constructed stream always has a delegate.
     */
    private FileOutputStreamImpl impl = null;

    /**
     * Constructor for GD file output stream.
     * 
     * @param file the opened File
     */
    public FileOutputStream(File file) throws FileNotFoundException {
        // This overload takes this package's File, not java.io.File. It uses that File's getPath()
        // and opens without append.
        this(file.getPath());
    }

    /**
     * Constructor for GD file output stream.
     * 
     * @param file the opened File
     * @param append if <code>true</code>, then bytes will be written to the
     *            end of the file rather than the beginning
     */
    public FileOutputStream(File file, boolean append) throws FileNotFoundException {
        this(file.getPath(), append);
    }

    /**
     * Constructor for GD file output stream.
     * 
     * @param path the path of file to open
     */
    public FileOutputStream(String path) throws FileNotFoundException {
        if (GDActivitySupport.isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }
        // With append false, writes start at the beginning of the file instead of after its
        // existing content.
        this.impl = new FileOutputStreamImpl(path, false);
    }

    /**
     * Constructor for GD file output stream.
     * Creates a file output stream to write to the file with the specified name.
     * 
     * @param path the path of file to open
     * @param append if <code>true</code>, then bytes will be written to the
     *            end of the file rather than the beginning
     */
    public FileOutputStream(String path, boolean append) throws FileNotFoundException {
        if (GDActivitySupport.isWiped()) {
            throw new FileNotFoundException("container has been wiped");
        }
        this.impl = new FileOutputStreamImpl(path, append);
    }

    /**
     * Close file
     * @exception IOException An I/O error occurred.
     */
    @Override
    public void close() throws IOException {
        // Close throws once the container is wiped, as in FileInputStream, so cleanup code must
        // expect this IOException.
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
     * Does nothing.
     * @exception IOException An I/O error occurred.
     */
    @Override
    public void flush() throws IOException {
        // no-op
    }

    /**
     * Writes the specified byte to this output stream.
     * 
     * @param oneByte The integer to write out (primitive int)
     * @exception IOException An I/O error occurred.
     */
    @Override
    public void write(int oneByte) throws IOException {
        // Every write re-checks the wipe state, so a stream opened before a wipe fails on its next
        // write.
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            this.impl.write(oneByte);
        } else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Writes byte array to this output stream.
     * 
     * @param buffer The byte array to write out
     * @exception IOException An I/O error occurred.
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            this.impl.write(buffer);
        } else {
            throw new IOException("container has been wiped");
        }
    }

    /**
     * Writes byte array to this output stream.
     * 
     * @param buffer The byte array to write out
     * @param offset The starting index of the data to write (int)
     * @param len The number of bytes to write (int)
     * @exception IOException An I/O error occurred.
     */
    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        if (this.impl != null && !GDActivitySupport.isWiped()) {
            this.impl.write(buffer, offset, len);
        } else {
            throw new IOException("container has been wiped");
        }
    }
}
