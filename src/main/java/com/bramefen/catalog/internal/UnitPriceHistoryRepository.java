package com.bramefen.catalog.internal;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Read access to the price history of packings. */
public interface UnitPriceHistoryRepository extends JpaRepository<UnitPriceHistoryEntry, Long> {

    /** The price of this packing in effect at the given instant. */
    Optional<UnitPriceHistoryEntry> findFirstByUnitIdAndEffectiveAtLessThanEqualOrderByEffectiveAtDescIdDesc(
            UUID unitId, Instant effectiveAt);

    /** Every price this packing has carried after the given instant, oldest first. */
    List<UnitPriceHistoryEntry> findByUnitIdAndEffectiveAtGreaterThanOrderByEffectiveAtAscIdAsc(
            UUID unitId, Instant after);
}
