package com.bramefen.purchasing.internal;

import com.bramefen.catalog.ProductHistory;

import java.util.UUID;

import org.springframework.stereotype.Component;

/** Tells the catalog whether a product appears on any purchase line. */
@Component
class PurchasesOfProducts implements ProductHistory {

    private final PurchaseInvoiceLineRepository lines;

    PurchasesOfProducts(PurchaseInvoiceLineRepository lines) {
        this.lines = lines;
    }

    @Override
    public boolean existsFor(UUID productId) {
        return lines.existsByProductId(productId);
    }
}
