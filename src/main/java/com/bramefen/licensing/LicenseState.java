package com.bramefen.licensing;

/**
 * Where the installed license stands. Reads always pass; the write guard lets
 * writes through only in the states that allow them.
 */
public enum LicenseState {
    /** A valid license is installed. */
    VALID(true),
    /** Past expiry but within the grace period: writes still pass, with a warning. */
    GRACE(true),
    /** No license installed yet, but within the trial period: writes still pass, with a warning. */
    TRIAL(true),
    /** Past expiry and the grace period. */
    EXPIRED(false),
    /** Installed but not signed by the configured vendor key. */
    INVALID(false),
    /** No license was installed. */
    MISSING(false),
    /** Licensing is not configured. */
    NOT_CONFIGURED(false);

    private final boolean allowsWrites;

    LicenseState(boolean allowsWrites) {
        this.allowsWrites = allowsWrites;
    }

    public boolean allowsWrites() {
        return allowsWrites;
    }
}
