package com.zalnoren.mbs.impl.services.upnp.util;

import java.io.CharConversionException;

/**
 * This class encodes unicode text into UTF-8, and vice versa.
 * <p>
 * Applications of this class can be used for simple character replacements or
 * for full coversion between the two formats.
 * <p>
 * Characters are encoded in one, two or three octets.</p>
 */
public final class UTF8Converter {
    /**
     * Prevent Instantiation.
     */
    private UTF8Converter() {
    }

    /**
     * Encodes a Unicode string into a UTF-8 byte array and
     * returns the buffer.
     *
     * @param unicode The string to encode into UTF-8.
     * @return The string value in UTF-8 encoded format.
     */
    public static byte[] encode(char[] unicode) {
        // The buffer is sized by bytes(), whose branches must match these exactly or pos runs past
        // the end or leaves trailing zero bytes. A char is at most 0xFFFF, so the last branch is
        // always taken for 2048 and above; each surrogate of a pair is encoded on its own as three
        // octets.
        byte[] buf = new byte[bytes(unicode)];
        for (int i = 0, pos = 0;i < unicode.length;i++) {
            if (unicode[i] < 128)
                // Single octet
                buf[pos++] = (byte)unicode[i];
            else if (unicode[i] < 2048) {
                // Double octet
                buf[pos++] = (byte)(0xC0 | (unicode[i] >> 6));
                // Example: 0xE9 gives 0xC0|3 = 0xC3 and 0x80|0x29 = 0xA9.
                buf[pos++] = (byte)(0x80 | (unicode[i] & 0x3F));
            } else if (unicode[i] < 65536) {
                // Triple octet
                buf[pos++] = (byte)(0xE0 | (unicode[i] >> 12));
                // Example: 0x20AC gives 0xE2, 0x82, 0xAC.
                buf[pos++] = (byte)(0x80 | ((unicode[i] >> 6) & 0x3F));
                buf[pos++] = (byte)(0x80 | (unicode[i] & 0x3F));
            }
        }
        return buf;
    }
    
    /**
     * Determines the required byte size for a UTF-8 byte array which
     * would be needed to encode a string in UTF-8 format.
     *
     * @param unicode The string to calculate the encoded byte count of.
     * @return The byte count of the UTF-8 encoded array of the string's
     *         value.
     */
    private static int bytes(char[] unicode) {
        int length = 0;

        for (int i = 0;i < unicode.length;i++) {
            // Single octet
            if (unicode[i] < 128)
                length++;
            else if (unicode[i] < 2048)
                // Double octet
                length += 2;
            else if (unicode[i] < 65536)
                // Triple octet
                length += 3;
        }

        return length;
    }
    static final byte[] NULL = new byte[0];

    /**
     * Helper to take in a String and perform UTF-8 encoding on it.
     * 
     * @param unicode The string to encode.
     * @return The encoded value.
     */
    public static byte[] encode(String unicode) {
        // Null becomes the shared empty array, not null, unlike decode which returns null for
        // null.
        return unicode == null ? NULL : encode(unicode.toCharArray());
    }

    /**
     * Decodes the given byte array in UTF-8 back to the Unicode
     * format.
     * 
     * @param utf8 The utf-8 encoded buffer to decode.
     * @return The decoded characters, or null if utf8 is null.
     * @throws CharConversionException Occurs if a character code cannot
     *     be converted.
     */
    public static char[] decode(byte[] utf8) throws CharConversionException {
        if (utf8 == null)
            return null;

        // Every char consumes at least one byte, so the byte count is an upper bound; the array is
        // trimmed at the end.
        char[] cbuf = new char[utf8.length];
        int pos = 0;
        for (int i = 0;i < utf8.length;i++, pos++) {
            // The three octet test must come first: a 1110xxxx lead also matches the 110xxxxx
            // mask. A stray continuation byte 10xxxxxx matches neither and falls to the final
            // error.
            if ((utf8[i] & 0xE0) == 0xE0) {
                // Needs the lead plus two more bytes; with 4 bytes and a lead at index 2, 5 > 4
                // reports 1 missing octet.
                if (i + 3 > utf8.length)
                    throw new CharConversionException("Missing " + (i + 3 - utf8.length) + " octets");
                // Triple octet
                cbuf[pos] = (char)((utf8[i] & 0x0F)<<12);
                i++;
                if ((utf8[i] & 0x80) != 0x80)
                    throw new CharConversionException("Invalid second octet format");
                cbuf[pos] |= (char)((utf8[i] & 0x3F)<<6);
                i++;
                if ((utf8[i] & 0x80) != 0x80)
                    throw new CharConversionException("Invalid third octet format");
                cbuf[pos] |= (char)(utf8[i] & 0x3F);
            } else if ((utf8[i] & 0xC0) == 0xC0) {
                if (i + 2 > utf8.length)
                    throw new CharConversionException("Missing 1 octet.");
                // Double octet
                cbuf[pos] = (char)((utf8[i] & 0x1F)<<6);
                i++;
                if ((utf8[i] & 0x80) != 0x80)
                    throw new CharConversionException("Invalid second octet format");
                // The compound assignment narrows the int result back to char without a cast.
                cbuf[pos] |= (utf8[i] & 0x3F);
            } else if ((utf8[i] & 0x80) == 0)
                // Single octet
                cbuf[pos] = (char)utf8[i];
            else
                throw new CharConversionException("Invalid UTF-8 format");
        }

        // Example: C3 A9 41 is 3 bytes but 2 chars, so a 2 char copy is returned.
        if (pos != utf8.length) {
            char[] tmp = new char[pos];
            System.arraycopy(cbuf, 0, tmp, 0, pos);
            return tmp;
        }
        return cbuf;
    }
}
