package com.bramefen.licensing;

import com.bramefen.licensing.internal.InvalidLicenseException;
import com.bramefen.licensing.internal.LicenseCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * The vendor's Ed25519 signature over key=value fields: the same mechanism as
 * a license. Verification needs only the public key.
 */
public final class VendorSignature {

    private VendorSignature() {
    }

    /** Signs {@code fields} with the private key at {@code privateKeyFile}, key=value fields only. */
    public static String sign(Map<String, String> fields, Path privateKeyFile) throws IOException {
        try {
            return LicenseCodec.sign(fields,
                    LicenseCodec.privateKey(Files.readString(privateKeyFile, StandardCharsets.US_ASCII)));
        } catch (InvalidLicenseException e) {
            throw new IllegalArgumentException(privateKeyFile + " holds no Ed25519 private key", e);
        }
    }

    /** The payload's fields when {@code text} is signed by {@code publicKey}, nothing otherwise. */
    public static Optional<Map<String, String>> verify(String text, String publicKey) {
        if (text == null || publicKey == null || publicKey.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(LicenseCodec.verify(text, LicenseCodec.publicKey(publicKey)));
        } catch (InvalidLicenseException e) {
            return Optional.empty();
        }
    }
}
