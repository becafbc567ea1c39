package com.bramefen.inventory;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The only way any other module may touch stock. All quantities are in base units.
 */
public interface InventoryApi {

    /** Receive stock into a new batch; returns the id of the batch. */
    UUID receive(StockReceipt receipt);

    /**
     * Allocate sellable stock in first-expired, first-out order and book the movements
     * with the given type.
     *
     * @throws com.bramefen.common.BusinessException {@code INSUFFICIENT_STOCK} when the
     *     sellable stock does not cover the quantity
     */
    List<StockAllocation> issueFefo(UUID productId, long baseQuantity, MovementType type,
            String referenceType, UUID referenceId);

    /** Return stock to a specific batch and book a movement with the given type. */
    void returnToBatch(UUID batchId, long baseQuantity, MovementType type,
            String referenceType, UUID referenceId);

    /** Issue the stock carrying one serial number of a product. */
    StockAllocation issueSerial(UUID productId, String serialNumber, MovementType type,
            String referenceType, UUID referenceId);

    /**
     * Issue stock from a specific batch and book a movement with the given type.
     *
     * @return the value of the stock taken, at cost
     */
    BigDecimal issueFromBatch(UUID batchId, long baseQuantity, MovementType type,
            String referenceType, UUID referenceId, String note);

    BatchInfo getBatch(UUID batchId);

    /** The subset of the given batches that has moved since it was received. */
    Set<UUID> movedSinceReceipt(Collection<UUID> batchIds);

    /** Take a received batch back entirely. */
    void takeBack(UUID batchId, MovementType type, String referenceType, UUID referenceId);

    /** The stock on hand of a product. */
    long onHand(UUID productId);

    /** A stock receipt into a new batch. */
    record StockReceipt(UUID productId, long baseQuantity, BigDecimal unitCost,
            String batchNumber, LocalDate expiryDate, MovementType type,
            String referenceType, UUID referenceId, UUID supplierId, String serialNumber) {}

    /** One batch's share of an issue. */
    record StockAllocation(UUID batchId, long baseQuantity, BigDecimal unitCost) {}

    /** A batch as seen by other modules. */
    record BatchInfo(UUID id, UUID productId, String batchNumber, LocalDate expiryDate,
            BigDecimal unitCost, long remainingQuantity, UUID supplierId, String serialNumber) {}
}
