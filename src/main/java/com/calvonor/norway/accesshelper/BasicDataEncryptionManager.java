package com.calvonor.norway.accesshelper;

import java.nio.charset.StandardCharsets;

/**
 * The default DataEncryptionManager: data is kept as plain UTF-8 text, nothing is encrypted.
 */
public class BasicDataEncryptionManager implements DataEncryptionManager {

    @Override
    public byte[] encryptData(final String data) {
        return data.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String decryptData(final byte[] encryptedData) {
        return new String(encryptedData, StandardCharsets.UTF_8);
    }
}
