package com.bramefen.purchasing.internal;

import java.time.Instant;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UsedPurchaseRepository extends JpaRepository<UsedPurchase, UUID> {

    /** Used purchases in a time range, newest first, optionally narrowed to a serial number or a
     *  seller's ID number ({@code number}), or a free-text search ({@code pattern}). */
    @Query("""
            select u from UsedPurchase u
             where u.boughtAt >= :from and u.boughtAt < :to
               and (:number is null or u.serialNumber = :number or u.sellerIdNumber = :number
                    or u.searchText like :pattern)
             order by u.boughtAt desc, u.id desc
            """)
    Page<UsedPurchase> search(@Param("from") Instant from,
                              @Param("to") Instant to,
                              @Param("number") String number,
                              @Param("pattern") String pattern,
                              Pageable pageable);
}
