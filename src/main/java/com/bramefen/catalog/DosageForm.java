package com.bramefen.catalog;

/** The form a product comes in; OTHER for anything that is not a medicine. */
public enum DosageForm {
    TABLET,
    CAPSULE,
    SYRUP,
    SUSPENSION,
    INJECTION,
    CREAM,
    OINTMENT,
    GEL,
    DROPS,
    SPRAY,
    SUPPOSITORY,
    POWDER,
    SACHET,
    PATCH,
    SOLUTION,
    INHALER,
    DEVICE,
    OTHER;

    /** Whether its stock comes in with an expiry date: true for the forms of medicines. */
    public boolean needsExpiryDate() {
        return this != DEVICE && this != OTHER;
    }
}
