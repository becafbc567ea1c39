/*
 * Spring Data repository for supplier returns, with a paged lookup by return time.
 */
package com.bramefen.purchasing.internal;

import java.time.Instant;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SupplierReturnRepository extends JpaRepository<SupplierReturn, UUID> {

    /**
     * Derived query over the half-open range from inclusive to exclusive: from midnight to the
     * next midnight covers exactly one day.
     */
    Page<SupplierReturn> findByReturnedAtGreaterThanEqualAndReturnedAtLessThan(
            Instant from, Instant to, Pageable pageable);
}
