/*
 * Converts between field maps and signed license strings, and between Ed25519 keys and Base64
 * text. sign renders the fields as a canonical payload through formatPayload, signs its UTF-8
 * bytes, and joins URL-safe Base64 of the payload and the signature with a dot. verify splits at
 * that dot, checks the signature against the decoded payload bytes, and only then turns the lines
 * back into fields with parsePayload. Key decoding failures surface as InvalidLicenseException,
 * and a missing algorithm as IllegalStateException.
 */
package com.bramefen.licensing.internal;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * License strings: a signed, self-contained payload.
 *
 * <pre>
 *      license      := base64url(payload) "." base64url(signature)
 *      payload      := field { "\n" field } "\n"?      (one field per line)
 *      field        := key "=" value
 *      the signature is Ed25519 over the payload bytes, exactly as written
 * </pre>
 */
public final class LicenseCodec {

    private static final String ALGORITHM = "Ed25519";

    /**
     * Field names begin with a letter and continue with letters or digits: licenseId and maxUsers
     * pass, while max_users and 1x are rejected.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z][A-Za-z0-9]*");

    private LicenseCodec() {
    }

    public static KeyPair generateKeyPair() {
        try {
            return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Ed25519 is not available in this Java runtime", e);
        }
    }

    /** Standard Base64 of the X.509 / PKCS#8 DER encoding. */
    public static String encodeKey(Key key) {
        // Standard padded Base64, unlike the URL-safe license strings; publicKey and privateKey
        // decode it with the matching decoder after stripping whitespace such as a trailing
        // newline.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PublicKey publicKey(String base64) throws InvalidLicenseException {
        try {
            return KeyFactory.getInstance(ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64.strip())));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Any Base64 or key-spec failure becomes the same checked exception with a fixed
            // message.
            throw new InvalidLicenseException("The configured license public key is not a valid Ed25519 key");
        }
    }

    public static PrivateKey privateKey(String base64) throws InvalidLicenseException {
        try {
            return KeyFactory.getInstance(ALGORITHM)
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64.strip())));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidLicenseException("Not a valid Ed25519 private key");
        }
    }

    /** Signs {@code fields} and returns the encoded license string. */
    public static String sign(Map<String, String> fields, PrivateKey privateKey) {
        // These exact bytes are both signed and embedded, so verify checks the same bytes it will
        // parse.
        byte[] payload = formatPayload(fields).getBytes(StandardCharsets.UTF_8);
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(privateKey);
            signature.update(payload);
            // The URL-safe alphabet has no '.', so the single dot separator cannot occur inside
            // either part.
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            return encoder.encodeToString(payload) + "." + encoder.encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not sign the license", e);
        }
    }

    /** The payload fields of a license signed by {@code publicKey}; anything else is untrusted. */
    public static Map<String, String> verify(String licenseText, PublicKey publicKey)
            throws InvalidLicenseException {
        String text = licenseText.strip();
        int dot = text.indexOf('.');
        // Exactly one dot with text on both sides is required, so "abc.", ".abc" and "a.b.c" are
        // all rejected.
        if (dot <= 0 || dot != text.lastIndexOf('.') || dot == text.length() - 1) {
            throw new InvalidLicenseException("The license text is malformed");
        }
        byte[] payload;
        byte[] signature;
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            payload = decoder.decode(text.substring(0, dot));
            signature = decoder.decode(text.substring(dot + 1));
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException("The license text is malformed");
        }
        boolean valid;
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(payload);
            valid = verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            valid = false;
        }
        if (!valid) {
            throw new InvalidLicenseException("The license signature is not valid");
        }
        return parsePayload(new String(payload, StandardCharsets.UTF_8));
    }

    /** Deterministic: the same fields always produce the same bytes. */
    static String formatPayload(Map<String, String> fields) {
        StringBuilder payload = new StringBuilder();
        // TreeMap orders keys by string comparison, so insertion order does not change the bytes;
        // null values become empty strings and all values are stripped.
        for (var field : new TreeMap<>(fields).entrySet()) {
            String key = field.getKey();
            String value = field.getValue() == null ? "" : field.getValue().strip();
            if (!KEY.matcher(key).matches()) {
                throw new IllegalArgumentException("License field names may only contain letters and digits: " + key);
            }
            // isISOControl covers line feed, carriage return and tab, so a value cannot split into
            // a second line when parsed.
            if (value.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException(
                        "License field " + key + " contains a line break or control character");
            }
            // Every field, including the last, ends with a newline.
            payload.append(key).append('=').append(value).append('\n');
        }
        return payload.toString();
    }

    static Map<String, String> parsePayload(String payload) throws InvalidLicenseException {
        Map<String, String> fields = new LinkedHashMap<>();
        // split drops trailing empty strings, and blank or '#' lines are skipped. Each line is
        // split at its first '=', so values may contain '=', and a repeated key keeps its later
        // value.
        for (String line : payload.split("\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            int equals = line.indexOf('=');
            // A line with no '=', or one starting with '=', has no key and fails the whole
            // license.
            if (equals <= 0) {
                throw new InvalidLicenseException("The license payload is malformed");
            }
            fields.put(line.substring(0, equals).strip(), line.substring(equals + 1).strip());
        }
        return fields;
    }
}
