package com.bramefen.inventory.internal;

import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.SerialTracking;
import com.bramefen.common.BusinessException;

import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Component;

/**
 * Keeps a serial number from being in stock twice. Checks on the same number
 * serialise on a transaction-scoped advisory lock.
 */
@Component
class SerialsOnHand {

    private final BatchRepository batches;
    private final StockMovementRepository movements;
    private final CatalogApi catalog;
    private final JdbcClient jdbc;

    SerialsOnHand(
            BatchRepository batches,
            StockMovementRepository movements,
            CatalogApi catalog,
            JdbcClient jdbc) {
        this.batches = batches;
        this.movements = movements;
        this.catalog = catalog;
        this.jdbc = jdbc;
    }

    /**
     * Refuses a serial number that already belongs to a batch with stock on hand.
     * Two checks of the same number serialise on the same advisory lock, so the
     * second one sees the first one's piece. A batch with no stock left no longer
     * counts, so its number may come in again.
     */
    void ensureNotOnHand(SerialTracking tracking, String serial, UUID productId) {
        jdbc.sql("SELECT pg_advisory_xact_lock(hashtext(:key))")
                .param("key", "serial:" + serial)
                .query((rs, row) -> 1)
                .single();
        boolean onHand = batches.findBySerialNumber(serial).stream()
                // An IMEI is unique across all products; other numbers only within their product.
                .filter(batch -> tracking == SerialTracking.IMEI || batch.getProductId().equals(productId))
                .anyMatch(batch -> movements.sumByBatch(batch.getId()) > 0);
        if (onHand) {
            throw BusinessException.conflict(
                    "SERIAL_IN_STOCK", tracking.name() + " " + serial + " is in stock already");
        }
    }

    /** The same guard for stock going back into an existing batch that carries a serial number. */
    void ensureNotOnHand(Batch batch) {
        if (batch.getSerialNumber() != null) {
            ensureNotOnHand(
                    catalog.getProduct(batch.getProductId()).serialTracking(),
                    batch.getSerialNumber(),
                    batch.getProductId());
        }
    }
}
