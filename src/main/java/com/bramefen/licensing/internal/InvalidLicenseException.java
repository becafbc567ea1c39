package com.bramefen.licensing.internal;

/**
 * A license string or key that cannot be trusted. The message reaches a human,
 * so it only says what is invalid.
 */
public class InvalidLicenseException extends Exception {

    public InvalidLicenseException(String message) {
        super(message);
    }
}
