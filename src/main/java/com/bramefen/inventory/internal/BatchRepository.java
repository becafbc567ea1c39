/*
 * Spring Data repository for Batch rows. The PESSIMISTIC_WRITE queries hold their rows until the
 * surrounding transaction ends, so they must run inside one. The multi-row locking queries order
 * by id, so concurrent callers lock rows in the same sequence. The expiry query counts a batch as
 * holding stock when the summed quantities of its StockMovement rows exceed zero. It compares
 * against the day with a strict <, the same rule as Batch.isExpiredOn.
 */
package com.bramefen.inventory.internal;

import jakarta.persistence.LockModeType;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BatchRepository extends JpaRepository<Batch, UUID> {

    /**
     * Derived query that is true when any batch exists for the product.
     */
    boolean existsByProductId(UUID productId);

    /** All of a product's batches, locked. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select b from Batch b where b.productId = :productId order by b.id")
    List<Batch> lockByProduct(@Param("productId") UUID productId);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select b from Batch b where b.id = :id")
    Optional<Batch> lockById(@Param("id") UUID id);

    /** Batches past expiry that still hold stock. */
    @Query("""
            select b.id from Batch b
             where b.expiryDate is not null and b.expiryDate < :day
               and (select coalesce(sum(m.quantity), 0) from StockMovement m where m.batchId = b.id) > 0
             order by b.id""")
    List<UUID> findExpiredWithStockBefore(@Param("day") LocalDate day);

    /** The batches carrying one serial number, newest first. */
    @Query("select b from Batch b where b.serialNumber = :serial "
            + "order by b.receivedAt desc, b.id desc")
    List<Batch> findBySerialNumber(@Param("serial") String serial);

    /** A serial's batches of one product, locked. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select b from Batch b where b.productId = :productId and b.serialNumber = :serial order by b.id")
    List<Batch> lockByProductAndSerial(@Param("productId") UUID productId, @Param("serial") String serial);
}
