package com.bramefen.licensing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * How the deployed system is licensed. The vendor's public key ships as a
 * classpath resource; when it is present, enforcement is switched on together
 * with the trial and grace periods.
 */
public final class InstalledLicensing {

    /** The vendor's public key: the only trust root this application carries. */
    public static final String VENDOR_KEY_RESOURCE = "license/vendor-public-key.txt";

    /** The trial: how long a system is usable before a first license is installed. */
    public static final int TRIAL_DAYS = 30;

    /** The grace period after expiry: writes still pass, with a warning. */
    public static final int GRACE_DAYS = 14;

    private InstalledLicensing() {
    }

    public static Map<String, Object> properties() {
        return vendorKey().map(InstalledLicensing::properties).orElse(Map.of());
    }

    public static Map<String, Object> properties(String vendorKey) {
        return Map.of(
                "pharmacy.license.public-key", vendorKey,
                "pharmacy.license.enforce", "true",
                "pharmacy.license.trial-days", String.valueOf(TRIAL_DAYS),
                "pharmacy.license.grace-days", String.valueOf(GRACE_DAYS)
        );
    }

    public static Optional<String> vendorKey() {
        try (InputStream in = InstalledLicensing.class.getClassLoader()
                .getResourceAsStream(VENDOR_KEY_RESOURCE)) {
            return in == null ? Optional.empty() : keyIn(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    static Optional<String> keyIn(String text) {
        String key = text.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .collect(Collectors.joining());
        return key.isEmpty() ? Optional.empty() : Optional.of(key);
    }
}
