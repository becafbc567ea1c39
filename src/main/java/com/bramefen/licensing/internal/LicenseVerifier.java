package com.bramefen.licensing.internal;

import com.bramefen.licensing.LicenseState;
import com.bramefen.licensing.LicenseStatus;

import java.security.PublicKey;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * The decision behind every license answer: given the license, the key to check it against,
 * today's date and this installation, what is the status?
 *
 * <p>Free of Spring, the clock and the database: expiry is judged against a {@code today} the
 * caller has already resolved.
 */
public final class LicenseVerifier {

    private LicenseVerifier() {}

    /**
     * The status of {@code licenseText} as seen from {@code installation} on {@code today}.
     *
     * @param licenseText the stored license, or {@code null}/blank when none is installed
     * @param publicKeyBase64 this installation's verification key; blank reports
     *     {@link LicenseState#NOT_CONFIGURED} regardless of anything else
     * @param today the date to check against
     * @param graceDays days after expiry during which the license is in grace
     * @param installation this installation's code
     * @param trialEndsOn the last day of the trial, or {@code null} when no trial applies
     * @return the status; the caller adds the installation details and enforcement
     */
    public static LicenseStatus verify(
            String licenseText,
            String publicKeyBase64,
            LocalDate today,
            int graceDays,
            String installation,
            LocalDate trialEndsOn) {

        if (publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return LicenseStatus.of(LicenseState.NOT_CONFIGURED, "No license public key is configured");
        }
        if (licenseText == null || licenseText.isBlank()) {
            return fallback(trialEndsOn, today, "No license is installed");
        }

        Map<String, String> fields;
        try {
            PublicKey key = LicenseCodec.publicKey(publicKeyBase64);
            fields = LicenseCodec.verify(licenseText, key);
        } catch (InvalidLicenseException e) {
            return LicenseStatus.of(LicenseState.INVALID, e.getMessage());
        }

        // A correctly signed license that is missing a field is still not a license we can honour.
        String licenseId = fields.get("licenseId");
        String licensee = fields.get("licensee");
        if (licenseId == null || licenseId.isBlank() || licensee == null || licensee.isBlank()) {
            return LicenseStatus.of(LicenseState.INVALID, "The license has no licenseId or licensee");
        }

        // A license for a different installation is refused with the installation it names.
        String licensedFor = fields.get("installation");
        if (licensedFor == null || !licensedFor.equalsIgnoreCase(installation)) {
            return LicenseStatus.of(
                    LicenseState.INVALID,
                    "The license is for installation " + licensedFor + ", not this one (" + installation + ")");
        }

        LocalDate expiresOn;
        LocalDate issuedOn;
        Integer maxUsers;
        try {
            expiresOn = LocalDate.parse(required(fields, "expiresAt"));
            issuedOn =
                    fields.containsKey("issuedAt")
                            ? LocalDate.parse(fields.get("issuedAt"))
                            : null;
            maxUsers =
                    fields.containsKey("maxUsers")
                            ? Integer.valueOf(fields.get("maxUsers"))
                            : null;
        } catch (DateTimeParseException | NumberFormatException | InvalidLicenseException e) {
            return LicenseStatus.of(LicenseState.INVALID, "The license has an unreadable date or number");
        }

        LocalDate graceEndsOn = expiresOn.plusDays(Math.max(0, graceDays));
        long daysRemaining = ChronoUnit.DAYS.between(today, expiresOn);

        LicenseState state;
        String message;
        if (!today.isAfter(expiresOn)) {
            state = LicenseState.VALID;
            message = "License valid until " + expiresOn;
        } else if (!today.isAfter(graceEndsOn)) {
            state = LicenseState.GRACE;
            message = "License expired on " + expiresOn + "; renew before " + graceEndsOn;
        } else {
            state = LicenseState.EXPIRED;
            message = "License expired on " + expiresOn;
        }

        return new LicenseStatus(
                state,
                false,
                licenseId,
                licensee,
                fields.get("edition"),
                issuedOn,
                expiresOn,
                graceEndsOn,
                maxUsers,
                daysRemaining,
                message,
                null,
                null,
                false);
    }

    /** No license installed: report the trial while it runs, missing otherwise. */
    private static LicenseStatus fallback(LocalDate trialEndsOn, LocalDate today, String why) {
        if (trialEndsOn == null) {
            return LicenseStatus.of(LicenseState.MISSING, why);
        }
        if (!today.isAfter(trialEndsOn)) {
            return new LicenseStatus(
                    LicenseState.TRIAL,
                    false,
                    null,
                    null,
                    null,
                    null,
                    trialEndsOn,
                    null,
                    null,
                    ChronoUnit.DAYS.between(today, trialEndsOn),
                    "Trial until " + trialEndsOn,
                    null,
                    null,
                    false);
        }
        return LicenseStatus.of(LicenseState.MISSING, "The trial ended on " + trialEndsOn + "; no license is installed");
    }

    private static String required(Map<String, String> fields, String key) throws InvalidLicenseException {
        String value = fields.get(key);
        if (value == null || value.isBlank()) {
            throw new InvalidLicenseException("Missing " + key);
        }
        return value;
    }
}
