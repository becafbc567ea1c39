/*
 * Stores stock adjustments keyed by UUID and pages through them by creation-time window.
 */
package com.bramefen.inventory.internal;

import java.time.Instant;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface StockAdjustmentRepository extends JpaRepository<StockAdjustment, UUID> {

    /**
     * The range is half-open, including createdFrom but excluding createdBefore, so consecutive
     * windows that share a boundary don't return the same row twice.
     */
    Page<StockAdjustment> findByCreatedAtGreaterThanEqualAndCreatedAtLessThan(
            Instant createdFrom, Instant createdBefore, Pageable pageable);
}
