package com.bramefen.common;

/** How a sale was paid. */
public enum PaymentMethod {
    /**
     * Reordering these constants changes their ordinal() values and compareTo order.
     */
    CASH,
    CARD,
    MOBILE_WALLET
}
