package com.bramefen.inventory.internal;

import com.bramefen.catalog.RecordedStock;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Exposes the stock ledger to the catalog: whether any movement was ever
 * recorded for a product, and its quantity on hand.
 */
@Component
class RecordedStockOfProducts implements RecordedStock {

    private final StockMovementRepository movements;

    RecordedStockOfProducts(StockMovementRepository movements) {
        this.movements = movements;
    }

    @Override
    public boolean existsFor(UUID productId) {
        return movements.existsByProductId(productId);
    }

    @Override
    public long onHand(UUID productId) {
        return movements.sumByProduct(productId);
    }
}
