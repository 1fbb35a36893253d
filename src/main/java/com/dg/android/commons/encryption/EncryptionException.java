package com.dg.android.commons.encryption;

/**
 * Thrown when a file cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
