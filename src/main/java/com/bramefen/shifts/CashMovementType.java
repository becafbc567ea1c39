package com.bramefen.shifts;

/** What a cash movement in a shift's drawer was for. */
public enum CashMovementType {

    SALE,
    SALE_CHANGE,
    SALE_REFUND,
    CUSTOMER_PAYMENT,
    SUPPLIER_PAYMENT,
    PURCHASE_PAYMENT,
    EXPENSE,
    USED_PURCHASE
}
