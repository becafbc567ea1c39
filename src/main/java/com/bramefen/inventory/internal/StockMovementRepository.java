package com.bramefen.inventory.internal;

import com.bramefen.inventory.MovementType;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StockMovementRepository extends JpaRepository<StockMovement, UUID> {

    /** Quantity on hand of one batch, summed in the database. */
    @Query("select coalesce(sum(m.quantity), 0) from StockMovement m where m.batchId = :batchId")
    long sumByBatch(@Param("batchId") UUID batchId);

    @Query("select coalesce(sum(m.quantity), 0) from StockMovement m where m.productId = :productId")
    long sumByProduct(@Param("productId") UUID productId);

    /** Whether the product has any movement. */
    boolean existsByProductId(UUID productId);

    long countByBatchId(UUID batchId);

    /** Whether the batch has a movement of the given type. */
    boolean existsByBatchIdAndType(UUID batchId, MovementType type);

    /**
     * The batches among these that have more than one movement, i.e. anything
     * besides their receipt. Counted in the database.
     */
    @Query("""
            select m.batchId
              from StockMovement m
             where m.batchId in :batchIds
             group by m.batchId
            having count(m) > 1
            """)
    List<UUID> movedSinceReceipt(@Param("batchIds") Collection<UUID> batchIds);

    /** Per-batch sums of one product in one query. */
    @Query("""
            select m.batchId as batchId, sum(m.quantity) as quantity
              from StockMovement m
             where m.productId = :productId
             group by m.batchId
            """)
    List<BatchQuantity> quantitiesByBatch(@Param("productId") UUID productId);

    /** The same sums for a known set of batches. */
    @Query("""
            select m.batchId as batchId, sum(m.quantity) as quantity
              from StockMovement m
             where m.batchId in :batchIds
             group by m.batchId
            """)
    List<BatchQuantity> quantitiesForBatches(@Param("batchIds") Collection<UUID> batchIds);

    interface BatchQuantity {
        UUID getBatchId();
        Long getQuantity();
    }
}
