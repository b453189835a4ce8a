package com.quavaren.media;

/**
 * Reads big-endian bit fields, most significant bit first, from a byte array.
 */
public class BitStreamReader {
    private final byte[] _data;
    private int _bitPosition = 0;

    public BitStreamReader(byte[] data) {
        _data = data;
    }

    /** Reads the next count bits (at most 32) as an unsigned value. */
    public int readbits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int bit = (_data[_bitPosition >> 3] >> (7 - (_bitPosition & 7))) & 1;
            value = (value << 1) | bit;
            _bitPosition++;
        }
        return value;
    }
}
