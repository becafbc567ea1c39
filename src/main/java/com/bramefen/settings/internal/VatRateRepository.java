package com.bramefen.settings.internal;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VatRateRepository extends JpaRepository<VatRate, UUID> {

    Optional<VatRate> findFirstByOrderByEffectiveAtDescIdDesc();

    /** The rate standing at a moment of the past. */
    Optional<VatRate> findFirstByEffectiveAtLessThanEqualOrderByEffectiveAtDescIdDesc(Instant at);

    /** Rates set after a moment of the past, in the order they came to apply. */
    List<VatRate> findByEffectiveAtGreaterThanOrderByEffectiveAtAscIdAsc(Instant after);
}
