/*
 * Spring Data builds each query from its method name. The Pageable supplies the page, size and
 * sort. The two discardedAt finders select a half-open range: from inclusive, to exclusive.
 */
package com.bramefen.sales.internal;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/** {@link DiscardedOfflineSale}: looked up by the till's request key, paged by shift and by the date of the decision. */
public interface DiscardedOfflineSaleRepository extends JpaRepository<DiscardedOfflineSale, UUID> {

    /**
     * Used by discard to find an earlier record for the same request and return it instead of
     * writing a second one.
     */
    Optional<DiscardedOfflineSale> findByClientRequestId(UUID clientRequestId);

    boolean existsByClientRequestId(UUID clientRequestId);

    Page<DiscardedOfflineSale> findByShiftId(UUID shiftId, Pageable pageable);

    Page<DiscardedOfflineSale> findByShiftIdAndCashierId(UUID shiftId, UUID cashierId, Pageable pageable);

    /**
     * The range is from inclusive and to exclusive, which matches the start and end instants that
     * list takes from DateRange.
     */
    Page<DiscardedOfflineSale> findByDiscardedAtGreaterThanEqualAndDiscardedAtLessThan(
            Instant discardedAtFrom, Instant discardedAtTo, Pageable pageable);

    Page<DiscardedOfflineSale> findByCashierIdAndDiscardedAtGreaterThanEqualAndDiscardedAtLessThan(
            UUID cashierId, Instant discardedAtFrom, Instant discardedAtTo, Pageable pageable);
}
