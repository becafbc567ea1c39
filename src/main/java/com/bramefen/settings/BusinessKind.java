package com.bramefen.settings;

/**
 * The kind of shop the register runs in; chosen at setup. It decides the starting guide list and
 * the web app's manifest, and a pharmacy asks for prescriptions on controlled medicines.
 */
public enum BusinessKind {
    PHARMACY,
    SUPERMARKET,
    SWEETS,
    ROASTERY,
    STATIONERY,
    BARBER,
    ELECTRONICS,
    CLOTHES
}
