package com.solmetro.gd.utils;

import java.io.UTFDataFormatException;

/**
 * A helper class to support encoding and decoding of strings into modified
 * UTF-8.
 */
public final class ModifiedUtf8 {
    /**
     * Decodes MUTF-8 into a Java String.
     * 
     * @param in The encoded bytes.
     * @param buf The output buffer for the decoded chars.
     * @param utfSize The number of bytes to decode.
     * @return The decoded string.
     * @throws UTFDataFormatException On malformed MUTF-8.
     */
    public static String decodeUtf8(byte[] in, char[] buf, int utfSize) throws UTFDataFormatException {
        int count = 0;
        int s = 0;

        while (count < utfSize) {
            if ((buf[s++] = (char) in[count++]) < 0x80) {
                // An ordinary (one byte) character.
            } else if ((buf[s - 1] & 0xE0) == 0xC0) {
                if (count >= utfSize) {
                    throw new UTFDataFormatException("bad second byte at " + count);
                }
                int b2 = in[count++];

                if ((b2 & 0xC0) != 0x80) {
                    throw new UTFDataFormatException("bad second byte at " + (count - 1));
                }

                buf[s - 1] = (char) (((buf[s - 1] & 0x1F) << 6) | (b2 & 0x3F));

            } else if ((buf[s - 1] & 0xF0) == 0xE0) {
                if (count + 1 >= utfSize) {
                    throw new UTFDataFormatException("bad third byte at " + (count + 1));
                }
                int b2 = in[count++];
                int b3 = in[count++];

                if (((b2 & 0xC0) != 0x80) || ((b3 & 0xC0) != 0x80)) {
                    throw new UTFDataFormatException("bad second or third byte at " + (count - 2));
                }

                buf[s - 1] = (char) (((buf[s - 1] & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F));

            } else {
                throw new UTFDataFormatException(count - 1 + "");
            }
        }

        return new String(buf, 0, s);
    }

    public static void writeShort(int v, byte[] to) {
        to[0] = (byte) ((v >> 8) & 0xff);
        to[1] = (byte) ((v >> 0) & 0xff);
    }

    /**
     * Encodes a common String as MUTF-8 into the supplied array.
     * 
     * @param s The Java String to encode.
     * @param utfOut The output buffer.
     * @param countOffset The offset in the output buffer to start writing at
     */
    public static void encodeUtf8(byte[] utfOut, int countOffset, String s) {
        int len = s.length();

        int pos = countOffset;
        for (int i = 0; i < len; i++) {

            char c = s.charAt(i);

            if (c > 0 && c <= 0x7f) {
                utfOut[pos++] = (byte) c;
            } else if (c <= 0x07ff) {
                utfOut[pos++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
                utfOut[pos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
            } else {
                utfOut[pos++] = (byte) (0xe0 | ((c >> 12) & 0xf));
                utfOut[pos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                utfOut[pos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
            }
        }
    }
}
