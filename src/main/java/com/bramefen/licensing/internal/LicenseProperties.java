package com.bramefen.licensing.internal;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "pharmacy.license")
public record LicenseProperties(
        /** Base64 X.509/DER Ed25519 public key. */
        String publicKey,
        /** Whether to enforce the license. */
        boolean enforce,
        /** Days of grace after expiry; 14 when unset or negative. */
        Integer graceDays,
        /** Days of trial on a fresh installation; 0 when unset or negative. */
        Integer trialDays,
        /** How often the license is checked; a minute when unset or negative. */
        java.time.Duration checkEvery) {

    public LicenseProperties {
        if (graceDays == null || graceDays < 0) {
            graceDays = 14;
        }
        if (trialDays == null || trialDays < 0) {
            trialDays = 0;
        }
        if (checkEvery == null || checkEvery.isNegative()) {
            checkEvery = java.time.Duration.ofMinutes(1);
        }
    }
}
