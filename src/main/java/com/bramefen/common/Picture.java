package com.bramefen.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A PNG, JPEG or WebP picture, as it travels in a data URL. */
public record Picture(String contentType, byte[] bytes) {

    private static final Pattern DATA_URL =
            Pattern.compile("^data:(image/(?:png|jpeg|jpg|webp));base64,([A-Za-z0-9+/=\\s]+)$");

    /** The first bytes of each kind of picture. */
    private static final Map<String, byte[]> SIGNATURES = Map.of(
            "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'},
            "image/jpeg", new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF},
            "image/webp", new byte[] {'R', 'I', 'F', 'F'});

    /** The picture in a data URL; empty when it is none, or its bytes are not of its kind. */
    public static Optional<Picture> parse(String dataUrl) {
        if (dataUrl == null) {
            return Optional.empty();
        }
        Matcher m = DATA_URL.matcher(dataUrl.trim());
        if (!m.matches()) {
            return Optional.empty();
        }
        String type = m.group(1).equals("image/jpg") ? "image/jpeg" : m.group(1);
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(m.group(2));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        byte[] signature = SIGNATURES.get(type);
        if (bytes.length < signature.length) {
            return Optional.empty();
        }
        for (int i = 0; i < signature.length; i++) {
            if (bytes[i] != signature[i]) {
                return Optional.empty();
            }
        }
        return Optional.of(new Picture(type, bytes));
    }

    public String dataUrl() {
        return "data:" + contentType + ";base64," + Base64.getEncoder().encodeToString(bytes);
    }

    /** A fingerprint of the content: 16 hex digits of its SHA-256. */
    public String version() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
