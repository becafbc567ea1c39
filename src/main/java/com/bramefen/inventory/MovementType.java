package com.bramefen.inventory;

/**
 * Every reason a row enters the stock ledger.
 */
public enum MovementType {
    /**
     * Declaration order sets the ordinal() and compareTo() results of these constants.
     */
    OPENING_BALANCE,
    PURCHASE_RECEIPT,
    PURCHASE_CORRECTION,
    SALE,
    SALE_RETURN,
    SUPPLIER_RETURN,
    ADJUSTMENT,
    STOCK_COUNT,
    EXPIRED_WRITE_OFF
}
