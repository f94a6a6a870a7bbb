package net.misator.util;

/**
 * Holds decode output. Only the first length bytes of buffer are valid.
 */
abstract class DecodeBuffer {
    /**
     * Output buffer.
     */
    public byte[] buffer;

    /**
     * Current bytes read or written.
     */
    public int length;
}
