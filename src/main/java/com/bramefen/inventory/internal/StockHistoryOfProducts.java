/*
 * Answers the catalog's ProductHistory question from inventory data, reporting that a product has
 * history when a stock movement or a batch references its id.
 */
package com.bramefen.inventory.internal;

import com.bramefen.catalog.ProductHistory;

import java.util.UUID;

import org.springframework.stereotype.Component;

/** Inventory's part of "is this product in history?": any movement or batch counts. */
@Component
class StockHistoryOfProducts implements ProductHistory {

    private final StockMovementRepository movements;
    private final BatchRepository batches;

    StockHistoryOfProducts(StockMovementRepository movements, BatchRepository batches) {
        this.movements = movements;
        this.batches = batches;
    }

    @Override
    public boolean existsFor(UUID productId) {
        // The || short-circuits, so the batch repository is queried only when no movement matches
        // the id.
        return movements.existsByProductId(productId) || batches.existsByProductId(productId);
    }
}
