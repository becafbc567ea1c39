package com.bramefen.sales.internal;

import com.bramefen.catalog.ProductHistory;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Tells the catalog whether a product appears on any sale line.
 */
@Component
class SalesOfProducts implements ProductHistory {

    private final SaleLineRepository lines;

    SalesOfProducts(SaleLineRepository lines) {
        this.lines = lines;
    }

    @Override
    public boolean existsFor(UUID productId) {
        return lines.existsByProductId(productId);
    }
}
