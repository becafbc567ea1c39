/*
 * Immutable snapshot of the licensing facts returned to callers, with allowsWrites deferring to
 * the state's own rule. The static factory builds a bare status from a state and a message. The
 * two copy methods rebuild the record with every component carried over except the ones they
 * replace: enforcement, or the installation code, checked-on day and clock flag together.
 */
package com.bramefen.licensing;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

/**
 * The licensing facts shown to users - never the license text itself; what is
 * installed is shown by its holder, its edition and its dates.
 */
public record LicenseStatus(
        LicenseState state,
        boolean enforced,
        String licenseId,
        String licensee,
        String edition,
        LocalDate issuedOn,
        LocalDate expiresOn,
        LocalDate graceEndsOn,
        Integer maxUsers,
        Long daysRemaining,
        String message,
        @Schema(description = "This installation's code, e.g. K7QM-2XHD-9PWN-C4TR: a license for it names it")
        String installation,
        @Schema(description = "The day the license and the trial are checked on: today, or a later day the computer already showed when its clock reads earlier")
        LocalDate checkedOn,
        @Schema(description = "The computer's clock reads earlier than a day a license check already saw: it was put back, or that day was a mistake (the date was once set too far ahead). The license is checked on that later day, checkedOn")
        boolean clockBehind
) {

    public boolean allowsWrites() {
        return state.allowsWrites();
    }

    /**
     * Every other component is null and both flags are false, so a caller adds enforcement and
     * installation details afterwards through the copy methods.
     */
    public static LicenseStatus of(LicenseState state, String message) {
        return new LicenseStatus(state, false, null, null, null,
                null, null, null, null, null, message, null, null, false);
    }

    public LicenseStatus withEnforced(boolean enforcedNow) {
        return new LicenseStatus(state, enforcedNow, licenseId, licensee, edition,
                issuedOn, expiresOn, graceEndsOn, maxUsers, daysRemaining, message, installation,
                checkedOn, clockBehind);
    }

    /**
     * The three values are replaced together, while enforcement and all license details stay as
     * they were.
     */
    public LicenseStatus withInstallation(String code, LocalDate checkedOnDay, boolean clockIsBehind) {
        return new LicenseStatus(state, enforced, licenseId, licensee, edition,
                issuedOn, expiresOn, graceEndsOn, maxUsers, daysRemaining, message, code,
                checkedOnDay, clockIsBehind);
    }
}
