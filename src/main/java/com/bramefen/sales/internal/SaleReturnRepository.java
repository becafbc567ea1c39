package com.bramefen.sales.internal;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data derives the queries from the method names. Register periods include from and exclude
 * to, so back-to-back periods never count a return twice.
 */
public interface SaleReturnRepository extends JpaRepository<SaleReturn, UUID> {

    /** Everything ever returned against the sale, oldest first. */
    List<SaleReturn> findBySaleIdOrderByReturnedAtAsc(UUID saleId);

    /** The return register — period over returnedAt. */
    Page<SaleReturn> findByReturnedAtGreaterThanEqualAndReturnedAtLessThan(Instant from, Instant to, Pageable pageable);
}
