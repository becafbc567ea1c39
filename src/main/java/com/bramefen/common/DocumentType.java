/*
 * Each numbered document kind carries the short prefix that DocumentNumbers.format writes first,
 * so the first SALE number of a year reads "S-<year>-000001".
 */
package com.bramefen.common;

/** Documents that consume a sequential number (maps to {@code document_sequence.doc_type}). */
public enum DocumentType {
    SALE("S"),
    SALE_RETURN("R"),
    PURCHASE("P"),
    SUPPLIER_RETURN("SR"),
    JOURNAL("J"),
    EXPENSE("E"),
    CUSTOMER_PAYMENT("CP"),
    SUPPLIER_PAYMENT("SP"),
    STOCK_ADJUSTMENT("A"),
    USED_PURCHASE("U"),
    REPAIR("RP");

    /**
     * Counters in document_sequence are keyed by the constant's name, not by this prefix, so
     * renaming a constant starts its numbering again at 1.
     */
    private final String prefix;

    DocumentType(String prefix) {
        this.prefix = prefix;
    }

    public String prefix() {
        return prefix;
    }
}
