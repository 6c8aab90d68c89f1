package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.RandomAccessFileImpl;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Instances of this class support both reading and writing to random access
 * files. A random access file behaves like a large array of bytes stored in the
 * file system. There is a kind of cursor, or index into the implied array,
 * called the file pointer; input operations read bytes starting at the file
 * pointer and advance the file pointer past the bytes read. If the random
 * access file is created in read/write mode, then output operations are also
 * available; output operations write bytes starting at the file pointer and
 * advance the file pointer past the bytes written. Output operations that write
 * past the current end of the implied array cause the array to be extended. The
 * file pointer can be read by the getFilePointer method and set by the seek
 * method. It is generally true of all the reading routines in this class that
 * if end-of-file is reached before the desired number of bytes has been read,
 * an EOFException (which is a kind of IOException) is thrown. If any byte
 * cannot be read for any reason other than end-of-file, an IOException other
 * than EOFException is thrown. In particular, an IOException may be thrown if
 * the stream has been closed.
 * <p>
 */
public class RandomAccessFile implements Closeable, DataInput, DataOutput {

    /**
     * This is set once by the String constructor and is never cleared, not even by close. The
     * asserts below check it only when assertions are enabled.
     */
    private RandomAccessFileImpl impl = null;

    /**
     * Constructor for random access file
     * 
     * @param file The file to be opened for reading and writing
     * @param mode The access mode
     */
    public RandomAccessFile(File file, String mode) throws FileNotFoundException {
        // Only the path of the given File is used. A File created while the container was wiped
        // returns "" from getPath(), and that empty name is what gets opened.
        this(file.getPath(), mode);
    }

    /**
     * Constructor for random access file
     * Creates a random access file stream to read from, and optionally 
     * to write to, the file specified by the File argument.
     * The mode is ignored.
     * 
     * @param name The system-dependent filename
     * @param mode The access mode (ignored)
     */
    public RandomAccessFile(String name, String mode) throws FileNotFoundException {
        // The mode string is not passed on, so "r" and "rw" open the file the same way.
        this.impl = new RandomAccessFileImpl(name);
    }

    /**
     * Closes this random access file stream and releases any system 
     * resources associated with the stream. 
     */
    @Override
    public void close() {
        // Close does not clear impl, so later calls reach the closed delegate instead of tripping
        // the assert.
        assert (this.impl != null);
        this.impl.close();
    }

    /**
     * Returns the current offset in this file.
     * 
     * @return the offset from the beginning of the file, in bytes, 
     * at which the next read or write occurs
     * @exception IOException - if an I/O error occurs
     */
    public long getFilePointer() throws IOException {
        assert (this.impl != null);
        return this.impl.getFilePointer();
    }

    /**
     *  Returns the length of this file.
     *  
     *  @return the length of this file, measured in bytes
     *  @exception IOException  if an I/O error occurs
     */
    public long length() throws IOException {
        assert (this.impl != null);
        return this.impl.length();
    }

    /**
     * Reads a byte of data from this file. The byte is returned as an
     * integer in the range 0 to 255 (<code>0x00-0x0ff</code>). This
     * method blocks if no input is yet available.
     *
     * @return  the next byte of data, or <code>-1</code> if the end of the
     *          file has been reached. 
     * @throws  IOException  if an I/O error occurs.
     */
    public int read() throws IOException {
        // This read returns -1 at end of file, while the DataInput readers below throw
        // EOFException instead.
        assert (this.impl != null);
        return this.impl.read();
    }

    /**
     * Reads up to <code>buffer.length</code> bytes of data from the file
     * into an array of bytes.
     * An attempt is made to read as many as <code>buffer.length</code> bytes, 
     * but a smaller number may be read; the number of bytes actually read 
     * is a count m of the bytes read and stored in the buffer, 
     * where 0 &lte; m &lte; buffer.length. 
     *
     * @throws  IOException If the first byte cannot be read for any reason 
     * other than end of file, this file has been closed
     */
    public int read(byte[] buffer) throws IOException {
        assert (this.impl != null);
        return this.impl.read(buffer);
    }

    /**
     * Reads up to <code>length</code> bytes of data from the file
     * into an array of bytes.
     * An attempt is made to read as many as <code>length</code> bytes, 
     * but a smaller number may be read; the number of bytes actually read 
     * is a count m of the bytes read and stored in the buffer, 
     * where 0 &lte; m &lte; length. 
     * 
     * @param  buffer
     *         the buffer into which the data is read.
     * @param  offset
     *         the start offset in array <code>buffer</code> at which
     *         the data is written.
     * @param  length
     *         the maximum number of bytes read.
     *
     * @throws  IOException
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        assert (this.impl != null);
        return this.impl.read(buffer, offset, length);
    }

    /**
     * Reads a boolean from this file. This method reads a single byte from
     * the file, starting at the current file pointer, and returns
     * <code>true</code> if that byte is nonzero, <code>false</code> if that 
     * byte is zero. This method blocks until the byte is read, the end of the
     * stream is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this file has reached the end.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public boolean readBoolean() throws IOException {
        // Any nonzero byte reads as true: 0x01 and 0x02 both give true, and only 0x00 gives false.
        assert (this.impl != null);
        return this.impl.readBoolean();
    }

    /**
     * Reads a signed eight-bit value from this file. This method reads a 
     * byte from the file starting from the current file pointer. 
     * If the byte read is <code>b</code>, where 
     * <code>0&lte;b&lte;255</code>, 
     * then the result is:
     * <blockquote><pre>
     *     (byte)(b)
     * </pre></blockquote>
     * <p>
     * This method blocks until the byte is read, the end of the stream 
     * is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this file has reached the end.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public byte readByte() throws IOException {
        assert (this.impl != null);
        // The byte is signed here: 0xFF reads as -1, whereas readUnsignedByte returns 255 for the
        // same byte.
        return this.impl.readByte();
    }

    /**
     * Read Character from file, blocks till data is obtained
     *
     * @throws  EOFException  if this file has reached the end.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public char readChar() throws IOException {
        assert (this.impl != null);
        // Two bytes, high byte first: 0x00 0x41 gives 'A'.
        return this.impl.readChar();
    }

    /**
     * readDouble - Method to read Double vlue from file
     * 
     * @throws  EOFException  if this file reaches the end before reading 
     * eight bytes.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public double readDouble() throws IOException {
        assert (this.impl != null);
        return this.impl.readDouble();
    }

    /**
     * Reads a <code>float</code> from this file. This method reads an 
     * <code>int</code> value, starting at the current file pointer, 
     * as if by the <code>readInt</code> method
     * and then converts that <code>int</code> to a <code>float</code>
     * using the <code>intBitsToFloat</code> method in class 
     * <code>Float</code>. 
     * <p>
     * This method blocks until the four bytes are read, the end of the
     * stream is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this file reaches the end before reading 
     * four bytes.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public float readFloat() throws IOException {
        assert (this.impl != null);
        return this.impl.readFloat();
    }

    /**
     * Reads <code>buffer.length</code> bytes from this file into the byte 
     * array, starting at the current file pointer. This method reads 
     * repeatedly from the file until the requested number of bytes are
     * read. This method blocks until the requested number of bytes are
     * read, the end of the stream is detected, or an exception is thrown.
     *
     * @param   buffer   the buffer into which the data is read.
     * @exception  EOFException  if this file reaches the end before reading
     *               all the bytes.
     * @exception  IOException   if an I/O error occurs.
     */
    @Override
    public final void readFully(byte[] buffer) throws IOException {
        assert (this.impl != null);
        this.impl.readFully(buffer);
    }

    /**
     * Reads exactly <code>length</code> bytes from this file into the byte 
     * array, starting at the current file pointer. This method reads 
     * repeatedly from the file until the requested number of bytes are
     * read. This method blocks until the requested number of bytes are
     * read, the end of the stream is detected, or an exception is thrown.
     *
     * @param   buffer   the buffer into which the data is read.
     * @param offset The offset in <code>buffer</code> at which the data is read
     * @param   length   the number of bytes to read
     * @exception  EOFException  if this file reaches the end before reading
     *               all the bytes.
     * @exception  IOException   if an I/O error occurs.
     */
    @Override
    public final void readFully(byte[] buffer, int offset, int length)
            throws IOException {
        assert (this.impl != null);
        this.impl.readFully(buffer, offset, length);
    }

    /**
     * Reads an <code>int</code> from this file. This method reads four 
     * bytes from the file, starting at the current file pointer. 
     * If the bytes read, in order, are 
     * <code>b1</code>,
     * <code>b2</code>,
     * <code>b3</code>, and
     * <code>b4</code>,
     * where <code>0&lte;b1, b2, b3, b4&lte;255</code>, then the result
     * is equal to:
     * <blockquote><pre>
     *     (b1 &lt;&lt; 24) | (b2 &lt;&lt; 16) | (b3 &lt;&lt; 8) | b4
     * </pre></blockquote>
     * <p>
     * This method blocks until the four bytes are read, the end of the
     * stream is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this file reaches the end before reading 
     * four bytes.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public int readInt() throws IOException {
        assert (this.impl != null);
        // The bytes are big-endian: 0x00 0x00 0x01 0x02 gives 258. writeInt produces the same
        // order.
        return this.impl.readInt();
    }

    /**
     * Reads the next line of text from this file. This method successively 
     * reads bytes from the file, starting at the current file pointer, 
     * until it reaches a line terminator or the end of the file. Each byte  
     * is converted into a character by taking the byte's value for the lower 
     * eight bits of the character and setting the high eight bits of the 
     * character to zero. This method does not, therefore, support the full 
     * Unicode character set.
     *
     * <p> A line of text is terminated by a carriage-return character (<code>
     * '&#92;r'</code>), a newline character (<code>'&#92;n'</code>), a 
     * carriage-return character immediately followed by a newline character, 
     * or the end of the input stream. The line-terminating character(s), if 
     * any, are included as part of the string returned.
     *
     * <p> This method blocks until a newline character is read, a carriage 
     * return and the byte following it are read (to see if it is a newline), 
     * the end of the stream is detected, or an exception is thrown. 
     *
     * @throws  IOException  if an I/O error occurs.
     * 
     */
    @Override
    public String readLine() throws IOException {
        assert (this.impl != null);
        return this.impl.readLine();
    }

    /**
     * Reads a <code>long</code> from this file. This method reads eight
     * bytes from the file, starting at the current file pointer. 
     * If the bytes read, in order, are <code>b1</code>,
     * <code>b2</code>, <code>b3</code>, <code>b4</code>,
     * <code>b5</code>, <code>b6</code>, <code>b7</code>, and 
     * <code>b8,</code> where: 
     * <blockquote><pre>
     *     0 &lte; b1, b2, b3, b4, b5, b6, b7, b8 &lte;255,
     * </pre></blockquote>
     * <p>
     * then the result is equal to:
     * <blockquote><pre>
     *     ((long)b1&lt;&lt;56) + ((long)b2&lt;&lt;48)
     *     + ((long)b3&lt;&lt;40) + ((long)b4&lt;&lt;32)
     *     + ((long)b5&lt;&lt;24) + ((long)b6&lt;&lt;16)
     *     + ((long)b7&lt;&lt; 8) + b8
     * </pre></blockquote>
     * <p>
     * This method blocks until the eight bytes are read, the end of the
     * stream is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this file reaches the end before reading 
     * eight bytes.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public long readLong() throws IOException {
        assert (this.impl != null);
        return this.impl.readLong();
    }

    /**
     * Reads a <code>short</code> from this file. This method reads two 
     * bytes from the file, starting at the current file pointer. 
     * If the bytes read, in order, are <code>b1</code> and 
     * <code>b2</code>, where each of the two values is 
     * between <code>0</code> and <code>255</code>, inclusive, then the 
     * result is equal to:
     * <blockquote><pre>
     *     (short)((b1 &lt;&lt; 8) | b2)
     * </pre></blockquote>
     * <p>
     * This method blocks until the two bytes are read, the end of the
     * stream is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this file reaches the end before reading
     * two bytes.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public short readShort() throws IOException {
        assert (this.impl != null);
        // Signed 16-bit result: 0xFF 0xFE gives -2, while readUnsignedShort gives 65534 for the
        // same bytes.
        return this.impl.readShort();
    }

    /**
     * Reads a string of text from this file
     * 
     * @throws  IOException  If the first byte cannot be read for any reason 
     * other than end of file, or if the random access file has been closed, 
     * or if some other I/O error occurs.
     */
    @Override
    public String readUTF() throws IOException {
        assert (this.impl != null);
        // Under the DataInput contract, a two-byte length comes first, followed by that many bytes
        // of modified UTF-8.
        return this.impl.readUTF();
    }

    /**
     * Reads an unsigned eight-bit value from this file. This method reads a 
     * byte from this file, starting from the current file pointer. 
     * If the byte read is <code>b</code>, where 
     * <code>0&lte;b&lte;255</code>,
     * then the result is:
     * <blockquote><pre>
     *     (int)(b)
     * </pre></blockquote>
     * <p>
     * This method blocks until the byte is read, the end of the stream 
     * is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this file has reached the end.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public int readUnsignedByte() throws IOException {
        assert (this.impl != null);
        return this.impl.readUnsignedByte();
    }

    /**
     * Reads an unsigned 16-bit number from this file. This method reads 
     * two bytes from the file, starting at the current file pointer. 
     * If the bytes read, in order, are 
     * <code>b1</code> and <code>b2</code>, where 
     * <code>0&lte;b1, b2&lte;255</code>, then the result is equal to:
     * <blockquote><pre>
     *     (b1 &lt;&lt; 8) | b2
     * </pre></blockquote>
     * <p>
     * This method blocks until the two bytes are read, the end of the
     * stream is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this file reaches the end before reading 
     * two bytes.
     * @throws  IOException   if an I/O error occurs.
     */
    @Override
    public int readUnsignedShort() throws IOException {
        assert (this.impl != null);
        // The result is always in 0 to 65535. For example, 0x01 0x00 gives 256.
        return this.impl.readUnsignedShort();
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this 
     * file, at which the next read or write occurs.  
     *
     * @param pos The offset position, measured in bytes from the 
     *        beginning of the file, at which to set the file 
     *        pointer.
     * @exception  IOException  if <code>pos</code> is less than 
     *             <code>0</code> or if an I/O error occurs.
     */
    public void seek(long pos) throws IOException {
        assert (this.impl != null);
        this.impl.seek(pos);
    }

    /**
     * Sets the length of this file.
     *
     * <p> If the present length of the file as returned by the
     * <code>length</code> method is greater than the <code>newLength</code> 
     * argument then the file will be truncated.  In this case, if the file 
     * offset as returned by the <code>getFilePointer</code> method is greater 
     * than <code>newLength</code> then after this method returns the offset 
     * will be equal to <code>newLength</code>.
     *
     * <p> If the present length of the file as returned by the
     * <code>length</code> method is smaller than the <code>newLength</code> 
     * argument then the file will be extended.  In this case, the contents of 
     * the extended portion of the file are not defined.
     *
     * @param newLength The desired length of the file
     * @exception  IOException  if an I/O error occurs.
     */
    public void setLength(long newLength) throws IOException {
        assert (this.impl != null);
        // Truncation pulls the file pointer back: with length 100 and pointer at 80, setLength(50)
        // leaves the pointer at 50. Extending leaves the pointer where it was.
        this.impl.setLength(newLength);
    }

    /**
     * Makes an attempt to skip over <code>n</code> bytes 
     * of data from the input stream, discarding the skipped bytes. However,
     * it may skip over some smaller number of bytes, possibly zero. This may
     * result from any of a number of conditions; reaching end of file before 
     * <code>n</code> bytes have been skipped is only one possibility. 
     * This method never throws an <code>EOFException</code>. The actual 
     * number of bytes skipped is returned.  
     *
     * @param  n  the number of bytes to be skipped.
     * @return    the actual number of bytes skipped.
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public int skipBytes(int n) throws IOException {
        assert (this.impl != null);
        // Fewer bytes may be skipped than asked for. With 10 bytes left before end of file,
        // skipBytes(25) returns at most 10 and does not throw.
        return this.impl.skipBytes(n);
    }

    /**
     * Writes the specified byte to this file. The write starts at 
     * the current file pointer.
     * 
     * @param buffer - integer value being cast to byte to write
     * 
     * @exception IOException - If the first byte cannot be written for any reason, 
     * IOException is thrown. 
     */
    @Override
    public void write(int buffer) throws IOException {
        assert (this.impl != null);
        this.impl.write(buffer);
    }

    /**
     * Writes <code>buffer.length</code> bytes from the specified byte array 
     * to this file, starting at the current file pointer.
     * 
     *  @param buffer - is the data 
     *  
     * @exception IOException 
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        assert (this.impl != null);
        this.impl.write(buffer);
    }

    /**
     * Writes <code>length</code> bytes from the specified byte array 
     * to this file, starting at the current file pointer.
     * 
     * @param buffer the data 
     * @param offset The offset in <code>buffer</code> at which the data is written
     * @param   length length
     * @exception IOException 
     */
    @Override
    public void write(byte[] buffer, int offset, int length)
            throws IOException {
        assert (this.impl != null);
        this.impl.write(buffer, offset, length);
    }

    /**
     * Writes a <code>boolean</code> to the file as a one-byte value. The 
     * value <code>true</code> is written out as the value 
     * <code>(byte)1</code>; the value <code>false</code> is written out
     * as the value <code>(byte)0</code>. The write starts at the current
     * position of the file pointer.
     *
     * @param   value a <code>boolean</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void writeBoolean(boolean value) throws IOException {
        assert (this.impl != null);
        this.impl.writeBoolean(value);
    }

    /**
     * Writes a <code>byte</code> to the file as a one-byte value. The 
     * write starts at the current position of the file pointer.
     *
     * @param   value a <code>byte</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void writeByte(int value) throws IOException {
        assert (this.impl != null);
        // This uses the same single-byte write as write(int). DataOutput keeps only the low eight
        // bits, so 0x1FF and 0xFF write the same byte.
        this.impl.write(value);
    }

    /**
     * Writes the string to the file as a sequence of bytes.
     * The write begins at the current position of the file pointer.
     *
     * @param   text a <code>String</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void writeBytes(String text) throws IOException {
        assert (this.impl != null);
        // Only the low byte of each char is written, so chars above 0xFF lose their high byte: 'é'
        // (0xE9) survives, but '€' (0x20AC) is written as 0xAC.
        this.impl.writeBytes(text);
    }

    /**
     * Writes a <code>char</code> to the file as a two-byte value.
     * The write begins at the current position of the file pointer.
     *
     * @param   value a <code>char</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void writeChar(int value) throws IOException {
        assert (this.impl != null);
        // The low 16 bits are written high byte first: 'A' (0x41) becomes 0x00 0x41.
        this.impl.writeChar(value);
    }

    /**
     * Writes the string to the file as a sequence of two-byte characters.
     * The write begins at the current position of the file pointer.
     *
     * @param   text a <code>String</code> value to be written.
     * @exception   IOException  if an I/O error occurs.
     */
    @Override
    public void writeChars(String text) throws IOException {
        assert (this.impl != null);
        // Every char takes two bytes, so a five-character string writes ten bytes.
        this.impl.writeChars(text);
    }

    /**
     * writeDouble - writes Double value to file
     *
     * @param   value a <code>double</code> value to be written.
     * @exception   IOException  if an I/O error occurs.
     */
    @Override
    public void writeDouble(double value) throws IOException {
        assert (this.impl != null);
        this.impl.writeDouble(value);
    }

    /**
     * writeFloat - writes a float value to file
     * 
     * @param   value a <code>float</code> value to be written.
     * @exception   IOException  if an I/O error occurs.
     */
    @Override
    public void writeFloat(float value) throws IOException {
        assert (this.impl != null);
        this.impl.writeFloat(value);
    }

    /**
     * writeInt - writes four bytes 
     * 
     * @param   value an <code>int</code> value to be written.
     * @exception   IOException  if an I/O error occurs.
     */
    @Override
    public void writeInt(int value) throws IOException {
        assert (this.impl != null);
        // The value is written big-endian: 258 becomes 0x00 0x00 0x01 0x02, which readInt turns
        // back into 258.
        this.impl.writeInt(value);
    }

    /**
     * writeLong - writes eight bytes 
     * 
     * @param   value a <code>long</code> value to be written.
     * @exception   IOException  if an I/O error occurs.
     */
    @Override
    public void writeLong(long value) throws IOException {
        this.impl.writeLong(value);
    }

    /**
     * writeShort - writes two bytes 
     * 
     * @param   value a <code>short</code> value to be written.
     * @exception   IOException  if an I/O error occurs.
     */
    @Override
    public void writeShort(int value) throws IOException {
        this.impl.writeShort(value);
    }

    /**
     * 
     * writes string to file
     * 
     * @param   text the string to be written
     * @exception  IOException - if the string is too long to be written or 
     * if an I/O error occurs.
     */
    @Override
    public void writeUTF(String text) throws IOException {
        this.impl.writeUTF(text);
    }
}
