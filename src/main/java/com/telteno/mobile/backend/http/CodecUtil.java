package com.telteno.mobile.backend.http;

/**
 * A utility class of various string functions.
 */
public abstract class CodecUtil {

    /**
     * Compares two strings for equality. If both are <code>null</code>,
     * <code>true</code> is returned.
     */
    public static boolean stringsEqual(String str1, String str2) {
        // Null-safe equality: two nulls are equal, and exactly one null is unequal.
        return (str1 == null && str2 == null ? true : (str1 == null || str2 == null ? false
                : str1.equals(str2)));
    }

    /**
     * Convert an integer to a hex character.
     *
     * @param value
     *            the integer to convert in the range <code>0 .. 15</code>.
     * @return an hex char, i.e. one of <code>0123456789abcdef</code>.
     */
    private static char toHexChar(int value) {
        // Valid only for 0..15, which callers ensure by masking with 0x0F. For example, 10 gives
        // 'a' and 15 gives 'f'.
        return (value <= 9 ? (char) (value + '0') : (char) (value + 'a' - 10));
    }

    /**
     * Converts the specified byte array into a hex string.
     *
     * @param array
     *            byte array
     * @return corresponding hex string
     */
    public static String toHexString(byte[] array) {
        final int len = array.length;
        int offset = 0;
        // Each byte becomes two chars. Presizing with setLength lets setCharAt write by index.
        StringBuffer buffer = new StringBuffer(len << 1);

        // initialize
        buffer.setLength(len << 1);

        // do the conversion
        for (int i = 0; i < len; i++) {
            // the first four bits
            int byteValue = (array[i] >> 4) & 0x0F;
            // Shifting a negative byte sign-extends, and the mask keeps only the high nibble. For
            // example, (byte)0xAB gives -6, masked to 0x0A, which is 'a'.
            buffer.setCharAt(offset, toHexChar(byteValue));
            offset++;

            // the second set of four bits
            byteValue = array[i] & 0x0F;
            buffer.setCharAt(offset, toHexChar(byteValue));
            offset++;
        }

        // Example: {0x0F, (byte)0xA0} gives "0fa0". An empty array gives "".
        return buffer.toString();
    }

    /**
     * Truncates a string to the specified maximum length. This operation does
     * nothing and returns the original string if the original string length is
     * below the specified maximum length.
     *
     * @param value
     *            value to truncate
     * @param maxLength
     *            maximum length
     * @return the truncated text
     */
    public static String truncate(String value, int maxLength) {
        // A null value is returned unchanged. maxLength must not be negative when value is longer,
        // or substring throws.
        if (value != null && value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        return value;
    }
}
