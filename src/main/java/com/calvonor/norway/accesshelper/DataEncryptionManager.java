/*
 * Declares a conversion from a String to bytes and back, where either direction may throw any
 * exception.
 */
package com.calvonor.norway.accesshelper;

public interface DataEncryptionManager {

    byte[] encryptData(final String data)
        throws Exception;

    String decryptData(final byte[] encryptedData)
        throws Exception;

}
