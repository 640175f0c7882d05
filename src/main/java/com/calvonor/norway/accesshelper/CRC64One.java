package com.calvonor.norway.accesshelper;

import java.nio.charset.StandardCharsets;

/**
 * CRC-64/XZ over the UTF-8 bytes of a string: reflected polynomial 0xC96C5795D7870F42, initial
 * value and final xor all ones. The check value for "123456789" is 0x995DC9BBDF1939FA.
 */
public final class CRC64One {
    private static final long POLY = 0xC96C5795D7870F42L;
    private static final long[] TABLE = new long[256];

    static {
        for (int n = 0; n < 256; n++) {
            long crc = n;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ POLY : crc >>> 1;
            }
            TABLE[n] = crc;
        }
    }

    private CRC64One() {}

    public static long crc64Long(String data) {
        long crc = -1L;
        for (byte b : data.getBytes(StandardCharsets.UTF_8)) {
            crc = TABLE[(int) ((crc ^ b) & 0xff)] ^ (crc >>> 8);
        }
        return ~crc;
    }
}
