/*
 * Checks that crc64Long gives the standard CRC-64/XZ check value for "123456789".
 */
package com.calvonor.norway.accesshelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CRC64OneTest {

    @Test
    void givesTheCatalogueCheckValue() {
        assertEquals(0x995DC9BBDF1939FAL, CRC64One.crc64Long("123456789"));
    }
}
